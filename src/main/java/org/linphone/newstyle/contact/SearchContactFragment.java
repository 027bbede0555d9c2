/*
 * Shows a contact search screen: the query box sits in the action bar and the list below shows the
 * contacts whose full name, or one of whose numbers, contains the query. Each text change
 * lowercases the query into mSearchText and calls search(). search() rebuilds mSearchContactList
 * from the ContactsManager's ordinary contacts and company contacts, sorts starred contacts first
 * and then tells the adapter to refresh. The adapter draws each result with the matched part shown
 * in blue. Tapping a row opens ContactContainerActivity in its contact-detail state for that
 * contact.
 */
package org.linphone.newstyle.contact;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.linphone.ContactsManager;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneNumberOrAddress;
import org.linphone.LinphoneUtils;
import org.linphone.R;

public class SearchContactFragment extends Fragment implements View.OnClickListener {

    private EditText mSearchView;
    private ImageView mClearView;
    private ListView mListView;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    /**
     * Holds the results of the latest search. search() clears and refills it, and the adapter and
     * the click listener both index into it by list position.
     */
    private List<SearchResult> mSearchContactList = new ArrayList<>();
    /**
     * Starts empty. contains("") is true for any string, so an empty query matches every contact
     * and the first search lists them all.
     */
    private String mSearchText = "";
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Both the query and the compared names and numbers are lowercased with the default
            // locale, so matching ignores case.
            mSearchText = s.toString().toLowerCase(Locale.getDefault());
            if (mSearchText == null) {
                mClearView.setVisibility(View.GONE);
                mSearchContactList.clear();
                mListAdapter.notifyDataSetChanged();
            } else if (mSearchText.equals("")) {
                mClearView.setVisibility(View.GONE);
                search();
            } else {
                mClearView.setVisibility(View.VISIBLE);
                search();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    private BaseAdapter mListAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mSearchContactList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSearchContactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView supplies one. Otherwise it inflates a new
            // row without a parent.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.search_list_item_view, null);
            }
            // The ViewHolder is cached in the row's tag, so the four child views are looked up
            // only once per inflated row.
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            SearchResult searchResult = mSearchContactList.get(position);
            // Placeholder image: company contacts get the company icon and others the personal
            // icon. It is also passed as the fallback when loading from a URI.
            int errorId = R.drawable.icon_personal_profile;
            if (searchResult.contact.isCompanyContacts() == true) {
                errorId = R.drawable.icon_company_profile;
            }

            // Photo priority: the in-memory bitmap first, then the photo or thumbnail URI, then
            // the placeholder when the contact has no photo.
            if (searchResult.contact.hasPhoto()) {
                Bitmap decodedBitmap = searchResult.contact.getPhoto();
                if (decodedBitmap != null) {
                    viewHolder.photo.setImageBitmap(decodedBitmap);
                }
                else {
                    LinphoneUtils.setImagePictureFromUri(mContext, viewHolder.photo,searchResult.contact.getPhotoUri(), searchResult.contact.getThumbnailUri(), errorId);
                }
            } else {
                viewHolder.photo.setImageResource(errorId);
            }

            // search() sets matchNumber only when the name did not match. So an empty matchNumber
            // means the hit is in the name, and the highlight goes there.
            if (TextUtils.isEmpty(searchResult.matchNumber)) {
                viewHolder.number.setVisibility(View.GONE);

                // Example: a name "Front Desk" and a query "desk" give start 6 and end 10, so
                // "Desk" turns blue.
                int start = searchResult.contact.getFullName().toLowerCase().indexOf(mSearchText);
                Spannable spannable = new SpannableString(searchResult.contact.getFullName());
                // The upper bound skips an empty name, where indexOf("") would return 0 and leave
                // nothing to color.
                if (start > -1 && start < searchResult.contact.getFullName().length() ) {
                    int end = start + mSearchText.length();
                    spannable.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                viewHolder.name.setText(spannable);
            } else {
                // On a number hit the name is shown plain, and the matching number appears on the
                // second line with the query part in blue.
                viewHolder.name.setText(searchResult.contact.getFullName());

                viewHolder.number.setVisibility(View.VISIBLE);

                int start = searchResult.matchNumber.toLowerCase().indexOf(mSearchText);
                Spannable spannable = new SpannableString(searchResult.matchNumber);
                if (start > -1 && start < searchResult.matchNumber.length() ) {
                    int end = start + mSearchText.length();
                    spannable.setSpan(new ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                viewHolder.number.setText(spannable);
            }

            viewHolder.star.setVisibility(searchResult.contact.isStarred() ? View.VISIBLE : View.GONE);

            return convertView;
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes straight into mSearchContactList because the adapter serves
            // rows from the same list.
            SearchResult result = mSearchContactList.get(position);
            LinphoneContact contact = result.contact;
            Intent contactIntent = new Intent(mContext, ContactContainerActivity.class);
            // The contact travels as a Serializable inside a nested Bundle stored under "bundle",
            // next to the CONTACT_DETAIL state.
            contactIntent.putExtra("state", ContactContainerActivity.ContactContainerState.CONTACT_DETAIL);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Contact", contact);
            contactIntent.putExtra("bundle", bundle);
            mContext.startActivity(contactIntent);
        }
    };

    /**
     * Puts starred contacts before unstarred ones, and orders within each group by the contact's
     * own compareTo. For example, a starred "Zoo" comes before an unstarred "Ace".
     */
    private Comparator mFavoriteComparator = new Comparator<SearchResult>() {

        @Override
        public int compare(SearchResult lhs, SearchResult rhs) {
            if (lhs.contact.isStarred() == true && rhs.contact.isStarred() == false) {
                return -1;
            } else if (lhs.contact.isStarred() == false && rhs.contact.isStarred() == true ) {
                return 1;
            } else {
                return lhs.contact.compareTo(rhs.contact);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_contact, container, false);
        mContext = getActivity();
        mLayoutInflater = inflater;

        // Requires the host activity to be an AppCompatActivity with a support action bar.
        // Otherwise the cast or the actionBar calls fail.
        ActionBar actionBar = ((AppCompatActivity)mContext).getSupportActionBar();
        // The search box, clear button and cancel button live in this custom action bar view, so
        // they are looked up there and not in the fragment layout.
        View actionBarView = inflater.inflate(R.layout.actionbar_search, null);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        ImageView cancelBtn = actionBarView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        mSearchView = actionBarView.findViewById(R.id.search_view);
        mClearView = actionBarView.findViewById(R.id.search_clear);
        mListView = view.findViewById(R.id.search_listview);

        mSearchView.addTextChangedListener(mTextWatcher);
        mClearView.setOnClickListener(this);
        mClearView.setVisibility(View.GONE);

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mSearchView.requestFocus();
        // No text change has happened yet, so this explicit call fills the list with every contact
        // for the empty query.
        search();

        return view;
    }

    //OnClickListener
    @Override
    public void onClick(View v) {
        // Setting empty text fires the watcher, which hides the clear button and searches again.
        if (v.getId() == R.id.search_clear) {
            mSearchView.setText("");
        }
    }

    /**
     * Steps run in this order: clear, collect, sort, notify. The adapter must only be notified
     * after the list is final.
     */
    private void search() {
        mSearchContactList.clear();

        // Iterates over a copy of the manager's contact list and not over that list itself.
        List<LinphoneContact> contacts = new ArrayList<>();
        contacts.addAll(ContactsManager.getInstance().getContacts());

        for(LinphoneContact contact : contacts) {
            boolean isValid = false;

            SearchResult result = new SearchResult();
            result.contact = contact;

            // A name match takes precedence. Numbers are scanned only when the name misses, and
            // the first matching number is kept as matchNumber (the loop breaks).
            if (contact.getFullName().toLowerCase(Locale.getDefault()).contains(mSearchText) == false) {
                for (LinphoneNumberOrAddress number : contact.getNumbersOrAddresses()) {
                    if (number.getValue().toLowerCase(Locale.getDefault()).contains(mSearchText)) {
                        result.matchNumber = number.getValue();
                        isValid = true;
                        break;
                    }
                }
            } else {
                isValid = true;
            }

            if (isValid) {
                mSearchContactList.add(result);
            }
        }

        // For company contacts the checks run in a fixed order: extension, then company phone
        // number, then work number. The first hit is stored as matchNumber. For the phone number,
        // the string returned by containsToCompanyPhoneNumber is used, and it counts as a hit when
        // non-empty.
        for (LinphoneContact contact : ContactsManager.getInstance().getCompanyContacts()) {
            boolean isValid = false;

            SearchResult result = new SearchResult();
            result.contact = contact;

            if (contact.getFullName().toLowerCase(Locale.getDefault()).contains(mSearchText) == false) {
                if (contact.getCompanyExtension() != null &&
                        contact.getCompanyExtension().toLowerCase(Locale.getDefault()).contains(mSearchText)) {
                    result.matchNumber = contact.getCompanyExtension();
                    isValid = true;
                } else if (contact.getCompanyPhoneNumber() != null &&
                        contact.containsToCompanyPhoneNumber(mSearchText).length() > 0) {
                    result.matchNumber = contact.containsToCompanyPhoneNumber(mSearchText);
                    isValid = true;
                } else if (contact.getCompanyWorkNumber() != null &&
                        contact.getCompanyWorkNumber().toLowerCase(Locale.getDefault()).contains(mSearchText)) {
                    result.matchNumber = contact.getCompanyWorkNumber();
                    isValid = true;
                }
            } else {
                isValid = true;
            }

            if (isValid) {
                mSearchContactList.add(result);
            }
        }

        // Sorting happens after both loops, so starred ordinary and starred company contacts end
        // up mixed together at the top.
        Collections.sort(mSearchContactList, mFavoriteComparator);

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Caches one row's child views so that getView does not look them up again.
     */
    private class ViewHolder {
        ImageView photo;
        ImageView star;
        TextView name;
        TextView number;

        ViewHolder(View view) {
            photo = view.findViewById(R.id.search_item_image);
            star = view.findViewById(R.id.search_item_star);
            name = view.findViewById(R.id.search_item_name);
            number = view.findViewById(R.id.search_item_number);
        }
    }

    /**
     * One list row. matchNumber stays null when the name itself matched.
     */
    private class SearchResult {
        LinphoneContact contact;
        String matchNumber;
    }
}
