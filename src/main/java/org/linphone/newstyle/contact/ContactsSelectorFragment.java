/*
 * Shows a searchable list of contacts in a fragment and either returns the user's choice to the
 * hosting activity or stores it as favorites. onCreateView reads the MODE extra from the activity
 * intent and the bundle, isMultiMode and isCompanyFavorites arguments, then loads company or
 * regular contacts and, for favorites, the stored keys. The click handler, adapter and comparator
 * share mSelectedKeys and build each contact's key the same way:
 * FavoriteCompanyContactsStorage.getDBSaveString for company favorites, the Android id otherwise.
 * The text watcher swaps mContactList between the full list and a filtered copy, and the action
 * bar's cancel and done buttons finish the activity with a result or rewrite the stored favorites.
 */
package org.linphone.newstyle.contact;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.newstyle.database.FavoriteCompanyContactsStorage;
import org.linphone.newstyle.database.FavoriteContactsStorage;
import org.linphone.newstyle.util.ContactDataAlert;

/**
 * Must be hosted by an AppCompatActivity that has a support action bar and created with non-null
 * arguments, since onCreateView casts and dereferences both without checks.
 */
public class ContactsSelectorFragment extends Fragment {
    private Context mContext;
    private EditText mSearchView;
    private ImageView mClearView;
    /**
     * Every contact loaded in onCreateView; the search filter always reads from this list, not
     * from mContactList.
     */
    private List<LinphoneContact> mAllContactList = new ArrayList<LinphoneContact>();
    /**
     * Rows the adapter shows. It is either the very same object as mAllContactList when the query
     * is empty or a new filtered list, so sorting it with no search active also reorders
     * mAllContactList.
     */
    private List<LinphoneContact> mContactList = new ArrayList<LinphoneContact>();
    /**
     * Keys of the checked rows, toggled in onItemClick and read by getView and the comparator. On
     * done they are returned as the contacts extra or written to storage.
     */
    private List<String> mSelectedKeys = new ArrayList<String>();
    private ListView mListView;
    private boolean isMultiMode;
    private boolean isCompanyFavorites;
    private LayoutInflater mLayoutInflater;
    /**
     * Taken from the activity intent's MODE extra, -1 when absent. The value 100 turns a tap into
     * an immediate single pick from company contacts.
     */
    private int mMode = -1;
    /**
     * Read only when a row is tapped outside multi mode and outside MODE 100, for its
     * LinphoneAddress string.
     */
    private Bundle mExtras;

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // position indexes mContactList, the list the adapter draws, so a tap during a search
            // picks from the filtered rows.
            LinphoneContact contact = mContactList.get(position);
            // A tap in MODE 100 finishes at once, putting this one contact's company key into a
            // single-element contacts array on the activity's own intent.
            if (mMode == 100) {
                String groupCallContactString = FavoriteCompanyContactsStorage.getDBSaveString(contact);
                Intent intent = getActivity().getIntent();
                intent.putExtra("contacts",new String[]{groupCallContactString});
                getActivity().setResult(Activity.RESULT_OK,intent);
                getActivity().finish();
            } else if (isMultiMode) {
                String favoriteString = null;
                if (isCompanyFavorites) {
                    favoriteString = FavoriteCompanyContactsStorage.getDBSaveString(contact);
                } else {
                    favoriteString = contact.getAndroidId();
                }
                // isContain holds the state before the toggle, so a key that was present is
                // removed and its row gets the normal radio icon, while an absent key is added and
                // gets the highlighted one.
                boolean isContain = mSelectedKeys.contains(favoriteString);
                if (isContain) {
                    mSelectedKeys.remove(favoriteString);
                } else {
                    mSelectedKeys.add(favoriteString); 
                }
                ((ViewHolder) view.getTag()).selector.setImageResource(
                        isContain ? R.drawable.icon_addppl_radio_normal :
                        R.drawable.icon_addppl_radio_highlighted);
                // Re-sorting after each toggle moves the tapped contact into or out of the
                // selected group at the top, and notifyDataSetChanged redraws every row with icons
                // taken from mSelectedKeys.
                Collections.sort(mContactList, mFavoriteComparator);
                mListAdapter.notifyDataSetChanged();
            } else {
                // Single mode opens the edit dialog for the contact together with the address from
                // the arguments bundle.
                ContactDataAlert.showEditContactDataDialog(mContext,
                        contact, mExtras.getString("LinphoneAddress"),false);
            }
        }
    };

    /**
     * getItemId returns the position, so an id names a row slot, not a contact, and changes after
     * sorting or filtering.
     */
    private BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mContactList.size();
        }

        @Override
        public Object getItem(int position) {
            return mContactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh view is inflated only when none is recycled; the holder stored as its tag
            // lets later binds skip findViewById.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.favorite_selector_item_view, null);
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            // Fallback picture depends on the list kind: the company icon for company favorites,
            // the personal icon otherwise.
            int defaultImage = R.drawable.icon_personal_profile;
            if (isCompanyFavorites) {
                defaultImage = R.drawable.icon_company_profile;
            }
            LinphoneContact contact = mContactList.get(position);
            holder.name.setText(contact.getFullName());
            // An in-memory bitmap is used when present; otherwise LinphoneUtils loads from the
            // photo or thumbnail URI with defaultImage as fallback. Each branch sets an image, so
            // a recycled row never keeps an earlier contact's photo.
            if (contact.hasPhoto()) {
                Bitmap image = contact.getPhoto();
                if (image != null) {
                    holder.photo.setImageBitmap(image);
                } else {
                    LinphoneUtils.setImagePictureFromUri(mContext, 
                            holder.photo, contact.getPhotoUri(), 
                            contact.getThumbnailUri(), defaultImage);
                }
            } else {
                holder.photo.setImageResource(defaultImage);
            }
            // Same key rule as onItemClick's multi branch and the comparator, so the radio icon
            // matches mSelectedKeys.
            String favoriteString = null;
                 if (isCompanyFavorites) {
                     favoriteString = FavoriteCompanyContactsStorage.getDBSaveString(contact);
                 } else {
                         favoriteString = contact.getAndroidId();
                 }
                 if (mSelectedKeys.contains(favoriteString)) {
                     holder.selector.setImageResource(R.drawable.icon_addppl_radio_highlighted);
                 } else {
                        holder.selector.setImageResource(R.drawable.icon_addppl_radio_normal);
                }
                 // The radio icon is only shown in multi mode; in single mode the row is just a
                 // photo and name.
                 holder.selector.setVisibility(isMultiMode ? View.VISIBLE : View.GONE);
                 if (mMode == 100) {
                }
                 return view;
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Query and names are lower-cased with the default locale, so matching is a
            // case-insensitive substring test; for example "ann" matches "Joanna".
            String searchString = s.toString().toLowerCase(Locale.getDefault());
            if (TextUtils.isEmpty(searchString)) {
                mClearView.setVisibility(View.GONE);
                // An empty query restores the full list object itself, keeping whatever order
                // sorting gave it, and hides the clear button.
                mContactList = mAllContactList;
            } else {
                mClearView.setVisibility(View.VISIBLE);
                // A non-empty query builds a new list in mAllContactList's current order; toggles
                // made while filtering re-sort only this list.
                List<LinphoneContact> searchList = new ArrayList<LinphoneContact>();
                for (LinphoneContact contact : mAllContactList) {
                    if (contact.getFullName().toLowerCase(Locale.getDefault()).contains(searchString)) {
                        searchList.add(contact);
                    }
                }
                mContactList = searchList;
            }
            mListAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
            public void onClick(View view) {
                int viewId = view.getId();
                if (viewId == R.id.cancel_btn) {
                    // Cancel ends the activity with RESULT_CANCELED and no data.
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                } else if (viewId == R.id.done_btn) {
                    // The intent action decides outside MODE 100 whether the keys go back to the
                    // caller or into storage.
                    String action = getActivity().getIntent().getAction();
                    if (mMode == 100) {
                        Intent intent = getActivity().getIntent();
                        // Copies mSelectedKeys into an array in selection order for the contacts
                        // extra.
                        String[] selected = new String[mSelectedKeys.size()];
                        for (int i = 0; i < mSelectedKeys.size(); i++) {
                            selected[i] = mSelectedKeys.get(i);
                        }
                        intent.putExtra("contacts", selected);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                    } else {
                        // Any action other than android.intent.action.selectImContacts, including
                        // no action, saves the selection as favorites; that action instead returns
                        // the keys as a String array under contacts.
                        if (action == null || !action.equals("android.intent.action.selectImContacts")) {
                            saveFavoriteData();
                        } else {
                            Intent intent = getActivity().getIntent();
                            String[] selected = new String[mSelectedKeys.size()];
                                for (int i = 0; i < mSelectedKeys.size(); i++) {
                                    selected[i] = mSelectedKeys.get(i);
                                }
                            intent.putExtra("contacts", selected);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                        }
                    }
                    // Reached on every done path, after the result is set or the storage is
                    // written.
                    getActivity().finish();
                } else if (viewId == R.id.selector_clear) {
                    // Emptying the text runs afterTextChanged, which restores the full list and
                    // hides this button.
                    mSearchView.setText("");
                }
            }
    };
    
    /**
     * Caches a row's name, photo and radio views so getView can rebind recycled rows without
     * searching the view tree.
     */
    private static class ViewHolder {
        TextView name;
        ImageView photo;
        ImageView selector;

        public ViewHolder(View view) {
            name = view.findViewById(R.id.favorite_item_name);
            photo = view.findViewById(R.id.favorite_item_image);
            selector = view.findViewById(R.id.favorite_item_selector);
        }
    }

    /**
     * Replaces the stored favorites with mSelectedKeys: every row of the matching table is deleted
     * first, each key is inserted in list order, then ContactsManager refreshes the matching
     * favorites. Because of the delete step, any contact not in mSelectedKeys stops being a
     * favorite.
     */
    private void saveFavoriteData() {
        if (isCompanyFavorites) {
            FavoriteCompanyContactsStorage.getInstance().deleteAllCompanyFavoriteContacts();
            for (String key : mSelectedKeys) {
                FavoriteCompanyContactsStorage.getInstance().insertCompanyFavoriteContacts(key);
            }
            ContactsManager.getInstance().refreshCompanyFavorites();
        } else {
            FavoriteContactsStorage.getInstance().deleteAllFavoriteContacts();
            for (String key : mSelectedKeys) {
                FavoriteContactsStorage.getInstance().insertFavoriteContacts(key);
            }
            ContactsManager.getInstance().refreshFavorites();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_contacts_selector, container, false);
            mContext = getActivity();
			mLayoutInflater = inflater;
        	mSearchView = view.findViewById(R.id.selector_searchview);
            mClearView = view.findViewById(R.id.selector_clear);
            mListView = view.findViewById(R.id.selector_listview);
    		Intent intent = getActivity().getIntent();
            if (intent != null) {
                // MODE stays -1 when the intent lacks it; later checks compare only against 100.
                mMode = intent.getIntExtra("MODE", -1);
            }
    		// getArguments() must be non-null here; a missing "bundle" entry leaves mExtras null.
    		mExtras = getArguments().getBundle("bundle");
            isMultiMode = getArguments().getBoolean("isMultiMode", false);
            isCompanyFavorites = getArguments().getBoolean("isCompanyFavorites", false);
            // In mode 100 mSelectedKeys is not loaded from storage and starts empty. In the
            // favorites modes it is replaced by the stored list.
            if (mMode == 100) {
                // MODE 100 loads company contacts whatever isCompanyFavorites says.
                mAllContactList.addAll(ContactsManager.getInstance().getCompanyContacts());
            } else if (isCompanyFavorites) {
                mAllContactList.addAll(ContactsManager.getInstance().getCompanyContacts());
                mSelectedKeys = FavoriteCompanyContactsStorage.getInstance().queryAllFavoriteCompanyContacts();
            } else { 
                mAllContactList.addAll(ContactsManager.getInstance().getContacts());
                mSelectedKeys = FavoriteContactsStorage.getInstance().queryAllFavoriteContacts();
            }
            // The displayed list starts as the same object as the full list.
            mContactList = mAllContactList;
            // Only multi mode sorts, putting stored favorites first; in single mode rows keep
            // ContactsManager's order.
            if (isMultiMode) {
                Collections.sort(mContactList, mFavoriteComparator);
            }
            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(mOnItemClickListener);

            // The custom action bar view replaces the title and up arrow with the cancel and done
            // buttons.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            View customView = inflater.inflate(R.layout.actionbar_favorites, null);
            actionBar.setCustomView(customView);
            actionBar.setDisplayHomeAsUpEnabled(false);
			        actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            ImageView cancelButton = customView.findViewById(R.id.cancel_btn);
            ImageView doneButton = customView.findViewById(R.id.done_btn);
            cancelButton.setOnClickListener(mOnClickListener);
            doneButton.setOnClickListener(mOnClickListener);
            // Done is hidden in MODE 100, where a tap already returns, and in single mode; only
            // multi mode outside MODE 100 shows it.
            if (mMode == 100) {
                doneButton.setVisibility(View.GONE);
            } else {
                doneButton.setVisibility(isMultiMode ? View.VISIBLE : View.GONE);
            }
            mSearchView.addTextChangedListener(mTextWatcher);
            mClearView.setOnClickListener(mOnClickListener);
            // Focus starts in the search box so typing filters right away.
            mSearchView.requestFocus();
            return view;
    }

    /**
     * Reads isCompanyFavorites and mSelectedKeys at each compare, so order follows the current
     * selection. For example, with A selected and B not, compare(A, B) is -1 and compare(B, A) is
     * 1.
     */
    private Comparator mFavoriteComparator = new Comparator<LinphoneContact>() {
        @Override
        public int compare(LinphoneContact lhs, LinphoneContact rhs) {
            String lhsKey = null;
            String rhsKey = null;
            // Each side's key is derived with the same rule getView uses for the radio icon.
            if (isCompanyFavorites) {
                lhsKey = FavoriteCompanyContactsStorage.getDBSaveString(lhs);
            } else {
                lhsKey = lhs.getAndroidId();
            }
            if (isCompanyFavorites) {
                rhsKey = FavoriteCompanyContactsStorage.getDBSaveString(rhs);
            } else {
                rhsKey = rhs.getAndroidId();
            }
            // Contacts whose key is in mSelectedKeys come first. Within each group the contacts'
            // own compareTo decides the order. The keys must be built exactly as in onItemClick
            // and getView, or selected rows will not float to the top.
            if (mSelectedKeys.contains(lhsKey) && !mSelectedKeys.contains(rhsKey)) {
                return -1;
            } else if (!mSelectedKeys.contains(lhsKey) && mSelectedKeys.contains(rhsKey)) {
                return 1;
            } else {
                return lhs.compareTo(rhs);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }
}
