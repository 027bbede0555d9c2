/*
 * Shows an editable list of phone numbers for an audio conference and starts a background task
 * when the start button is pressed. onCreateView reads the "ConfNumber" argument, wires the
 * buttons, input field and list to this fragment as listener, and binds numberList to a
 * ConfNumberListAdapter. The add button appends non-empty text; a long press asks for confirmation
 * and then removes that row. numberList is shared by the adapter and the handlers, so the list
 * shows whatever the handlers leave in it.
 */
package org.linphone;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ConferenceNumberFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemLongClickListener{

    private Button startConference, addNumber;
    private EditText inputNumber;
    private ListView attendeesList;
    private ConfNumberListAdapter confNumberAdapter;
    private LayoutInflater mInflater;
    /**
     * Initialized once per fragment instance, and the adapter keeps this same list reference
     * rather than a copy.
     */
    private ArrayList<String> numberList = new ArrayList<>();
    private String audioConferenceNumber = null;
    private String accountUsername = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // getArguments() must return a bundle here, or this line throws.
        audioConferenceNumber = (String) getArguments().getSerializable("ConfNumber");

        View view = inflater.inflate(R.layout.conference_number, container, false);
        accountUsername = LinphonePreferences.instance().getAccountUsername(0);

        startConference = view.findViewById(R.id.start_conference);
        startConference.setOnClickListener(this);

        inputNumber = view.findViewById(R.id.audio_conference_number);
        // Clicks on the input field reach onClick but match neither button id, so they do nothing.
        inputNumber.setOnClickListener(this);

        addNumber = view.findViewById(R.id.add_conference_number_button);
        addNumber.setOnClickListener(this);

        attendeesList = view.findViewById(R.id.conference_number_list);
        attendeesList.setOnItemLongClickListener(this);

        // The number passed in the arguments becomes the first row, once: the list outlives a
        // view created again. If the argument is absent, a null entry is added.
        if (numberList.isEmpty()) {
            numberList.add(audioConferenceNumber);
        }
        confNumberAdapter = new ConfNumberListAdapter(numberList);
        attendeesList.setAdapter(confNumberAdapter);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.add_conference_number_button){
            String str = inputNumber.getText().toString();
            // Only the exact empty string is rejected; text made only of spaces is still added.
            if (!"".equals(str)) {
                numberList.add(str);
                // The new adapter wraps the same numberList; setting it makes the ListView rebuild
                // every row from that list.
                confNumberAdapter = new ConfNumberListAdapter(numberList);
                attendeesList.setAdapter(confNumberAdapter);
                inputNumber.setText("");
            }
        }else if (id == R.id.start_conference) {
            // A new task is made on each press because one AsyncTask instance can only be executed
            // once.
            AudioConferenceCallTask conferenceCallTask = new AudioConferenceCallTask();
            conferenceCallTask.execute();
        }
    }

    class ConfNumberListAdapter extends BaseAdapter {

        private ArrayList<String> numbers;

        ConfNumberListAdapter(ArrayList<String> numberList) {
            numbers = numberList;
        }

        @Override
        public int getCount() {
            return numbers.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end return null instead of throwing IndexOutOfBoundsException.
            if(position >= getCount())
                return null;
            return numbers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = (String) getItem(position);
            if (item == null)
                return null;
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so the TextView lookup is
            // skipped.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                // Uses the inflater saved in onCreateView, so rows can only be built after that
                // call.
                convertView = mInflater.inflate(R.layout.conference_number_cell, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            holder.confNumber.setText(item);
            return convertView;
        }

        private class ViewHolder {
            public TextView confNumber;

            public ViewHolder(View view) {
                confNumber = view.findViewById(R.id.number);
            }
        }
    }

    public void connectionToCS210ConfCall() {

    }

    private class AudioConferenceCallTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on a worker thread; the task returns null and neither callback reads its
            // argument.
            connectionToCS210ConfCall();
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {}

        @Override
        protected void onProgressUpdate(Integer... values) {}
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The current adapter shares numberList, so position indexes numberList directly.
        String number = (String)attendeesList.getAdapter().getItem(position);
        String title = "Delete:"+number;
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(getString(R.string.delete_number_dialog));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the position captured when the dialog opened. Example: with [A, B, C], a
                // long press on B gives position 1, and OK leaves [A, C].
                numberList.remove(position);
                confNumberAdapter.notifyDataSetChanged();
            }
        });
        // Cancel closes the dialog and leaves the list unchanged.
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
