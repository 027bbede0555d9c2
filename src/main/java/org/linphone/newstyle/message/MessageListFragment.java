/*
 * Shows a fixed list of twenty placeholder rows, each labelled only with its position, and opens
 * MessageActivity when a row is tapped. onCreateView keeps the inflater that the adapter later
 * uses to build rows, so the adapter can only produce views after onCreateView has run.
 */
package org.linphone.newstyle.message;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.linphone.R;

public class MessageListFragment extends Fragment {
    private ListView mListView;

    private LayoutInflater mLayoutInflater;

    /**
     * Each item and each id is simply its position, so row 5 yields item 5 and id 5. Only the name
     * text is filled; the time, last and unread views are looked up but never set.
     */
    private BaseAdapter mBaseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return 20;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.message_list_item, null);
            }
            // A recycled row already carries its ViewHolder in the view tag, so findViewById runs
            // once for each inflated row. A null tag marks a freshly inflated view.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.name.setText(String.valueOf(position));

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView time;
            TextView last;
            ImageView unread;

            ViewHolder(View convertView) {
                this.name = convertView.findViewById(R.id.message_item_name);
                this.time = convertView.findViewById(R.id.message_item_time);
                this.last = convertView.findViewById(R.id.message_item_last);
                this.unread = convertView.findViewById(R.id.message_item_unread);
            }
        }
    };


    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            // The tapped row's position travels under the key "index", so tapping the fourth row
            // sends 3.
            intent.putExtra("index", position);
            getActivity().startActivity(intent);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored so that getView can inflate rows with it.
        mLayoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        mListView = view.findViewById(R.id.message_listview);
        mListView.setAdapter(mBaseAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        return view;
    }


}
