/*
 * Shows either the personal or the company contacts from ContactsManager in a fast-scroll list
 * with sticky headers, using action-bar tabs, a search icon and an action icon. updateList is the
 * single rebuild path: it picks the source for the current tab and sorts it with the department,
 * stroke-count or alphabet comparator. It then emits a favorites block followed by grouped header
 * and contact rows into AllContactsAdapter, and toggles the empty hint. It runs on view creation,
 * on resume, on tab or sort taps, and when ContactsManager reports a finished load. onAttach must
 * set mContext, mPinyinStrokeUtils and mIsChinese before onCreateView, and the contacts listener
 * is registered only between onResume and onPause.
 */
package org.linphone.newstyle.contact;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.linphone.ContactsManager;
import org.linphone.LinphoneContact;
import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.newstyle.util.ContactDataAlert;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.PinyinStrokeUtils;
import org.linphone.newstyle.util.Utility;

public class AllContactsFragment extends Fragment
        implements ContactsManager.ContactsUpdatedListener {

    public static final String TAG = "[AllContactsFragment]";
    private static final String CHINESE_LOCALE = "zh";

    /**
     * Values of mListStatus that select which contact source the list shows.
     */
    private static final int LIST_SHOW_PERSONAL = 0;
    private static final int LIST_SHOW_COMPANY = 1;

    /**
     * Header labels: the first for the favorites block, the second for contacts whose name starts
     * with a digit or whose department is empty.
     */
    private static final String FAVORITE_HEADER = "★";
    private static final String OTHER_HEADER = "#";

    /**
     * Stored in preferences and flipped with XOR 1, so these values must stay 0 and 1.
     */
    private static final int SORT_BY_DEPARTMENT = 0;
    private static final int SORT_BY_ALPHABET = 1;

    private View mActionCustomView;
    private View mPersonalButton;
    private View mCompanyButton;
    private ImageView mSearch;
    private ImageView mAction;

    private Context mContext;
    private LayoutInflater mInflater;
    private ProgressBar mProgressBar;
    private TextView mHintTextView;

    private AllContactsAdapter mAllContactsAdapter;

    private IndexFastScrollRecyclerView mContactList;
    private PinyinStrokeUtils mPinyinStrokeUtils;

    private boolean onlyDisplayChatAddress = false;

    /**
     * The company tab is shown first until a tab is tapped.
     */
    private int mListStatus = LIST_SHOW_COMPANY;
    /**
     * Loaded from preferences in onCreateView before the first updateList; it defaults to
     * alphabet.
     */
    private int mSortType;
    private SharedPreferences mSp;

    /**
     * True when the UI language is "zh"; it selects stroke-count sorting and stroke-count headers
     * for Chinese names.
     */
    private boolean mIsChinese;

    /**
     * Record whether the personal and company loads have finished; they are set from
     * ContactsManager in updateList and by the load callbacks.
     */
    private boolean isLocalDone;
    private boolean isCompanyDone;

    private View.OnClickListener mOnClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    // Tab taps only change mListStatus; updateList then re-reads, re-sorts and
                    // re-groups the matching list.
                    if (id == R.id.personal_tab) {

                        mListStatus = LIST_SHOW_PERSONAL;
                        updateList();

                    } else if (id == R.id.company_tab) {

                        mListStatus = LIST_SHOW_COMPANY;
                        updateList();

                    } else if (id == R.id.search_icon) {

                        Intent intent = new Intent(getActivity(), ContactContainerActivity.class);
                        intent.putExtra(
                                "state", ContactContainerActivity.ContactContainerState.SEARCH_CONTACT);
                        startActivity(intent);

                    } else if (id == R.id.action_icon) {

                        // The action icon means adding a contact on the personal tab and switching
                        // the grouping on the company tab, which matches the icon updateList sets.
                        if (mListStatus == LIST_SHOW_PERSONAL) {

                            ContactDataAlert.showEditContactDataDialog(
                                    getActivity(), null, null, false);

                        } else {

                            LogEvents.logEvent(
                                    mContext,
                                    LogEvents.EVENT_CLICK_GROUPING_STYLE,
                                    LogEvents.KEY_NULL,
                                    -1);
                            // Toggle between department and alphabet sorting
                            mSortType ^= 1;
                            // Example: 1 ^ 1 = 0 switches from alphabet to department grouping;
                            // the choice is saved so the next onCreateView reads it back, and the
                            // icon changes before the rebuild.
                            mSp.edit()
                                    .putInt(Utility.PREF_KEY_CONTACT_SORT_TYPE, mSortType)
                                    .apply();
                            mAction.setImageResource(
                                    mSortType == SORT_BY_ALPHABET
                                            ? R.drawable.icon_sort_contact_by_alpha
                                            : R.drawable.icon_sort_contact_by_department);
                            updateList();

                        }
                    }
                }
            };

    /**
     * Orders names by their lower-cased pinyin or English form; a first character that is a digit
     * gives rank 2, so those names sort after all others, and equal ranks use plain string order.
     * Example: "alice" vs "3com" gives 1 - 2 = -1, so alice comes first. Names must be non-empty,
     * because substring(0, 1) throws on an empty string.
     */
    private Comparator mAlphabetComparator =
            new Comparator<LinphoneContact>() {
                @Override
                public int compare(LinphoneContact o1, LinphoneContact o2) {

                    String name1 =
                            mPinyinStrokeUtils
                                    .getPinyinOrEnglish(o1.getFullName())
                                    .toLowerCase();

                    String name2 =
                            mPinyinStrokeUtils
                                    .getPinyinOrEnglish(o2.getFullName())
                                    .toLowerCase();

                    String[] alpha = {name1.substring(0, 1), name2.substring(0, 1)};

                    int[] type = {1, 1};

                    for (int i = 0; i < 2; i++) {
                        if (Utility.isNumber(alpha[i])) type[i] = 2;
                    }

                    if (type[0] == type[1]) return name1.compareTo(name2);
                    else return type[0] - type[1];
                }
            };

    /**
     * Ranks each name by its first character: digits 3, characters Utility.isAlphabetic accepts 2,
     * anything else 1, so the other characters come first, then alphabetic ones, then digits. Two
     * rank-1 names compare only by the stroke count of their first character; equal counts return
     * 0, and because Collections.sort is stable their prior order is kept. Same-rank names
     * otherwise compare as whole lower-cased strings.
     */
    private Comparator mZhComparator =
            new Comparator<LinphoneContact>() {
                @Override
                public int compare(LinphoneContact o1, LinphoneContact o2) {

                    String name1 = o1.getFullName().toLowerCase();
                    String name2 = o2.getFullName().toLowerCase();
                    String[] alpha = {name1.substring(0, 1), name2.substring(0, 1)};
                    int[] type = {1, 1};

                    for (int i = 0; i < 2; i++) {
                        if (Utility.isNumber(alpha[i])) {
                            type[i] = 3;
                        } else if (Utility.isAlphabetic(alpha[i])) {
                            type[i] = 2;
                        }
                    }

                    if (type[0] == 1 && type[1] == 1) {
                        return mPinyinStrokeUtils.getStrokeCount(alpha[0])
                                - mPinyinStrokeUtils.getStrokeCount(alpha[1]);
                    } else if (type[0] == type[1]) {
                        return name1.compareTo(name2);
                    } else {
                        return type[0] - type[1];
                    }
                }
            };

    /**
     * Groups by lower-cased department, then by name within a department; getCompanyDepartment and
     * getFullName must not return null. An empty department compares smallest, so it sorts first
     * even though updateList labels it "#".
     */
    private Comparator mDepartmentComparator =
            new Comparator<LinphoneContact>() {
                @Override
                public int compare(LinphoneContact o1, LinphoneContact o2) {

                    String name1 = o1.getFullName().toLowerCase();
                    String name2 = o2.getFullName().toLowerCase();
                    String dep1 = o1.getCompanyDepartment().toLowerCase();
                    String dep2 = o2.getCompanyDepartment().toLowerCase();
                    if (dep1.equalsIgnoreCase(dep2)) {
                        return name1.compareTo(name2);
                    } else {
                        return dep1.compareTo(dep2);
                    }
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        // The action-bar view is inflated without a parent and installed only when the fragment is
        // user-visible; setActionCustomView can install it later.
        mActionCustomView = inflater.inflate(R.layout.actionbar_contacts, null);
        setActionCustomView(false);

        mPersonalButton = mActionCustomView.findViewById(R.id.personal_tab);
        mCompanyButton = mActionCustomView.findViewById(R.id.company_tab);
        mSearch = mActionCustomView.findViewById(R.id.search_icon);
        mAction = mActionCustomView.findViewById(R.id.action_icon);

        mPersonalButton.setOnClickListener(mOnClickListener);
        mCompanyButton.setOnClickListener(mOnClickListener);
        mSearch.setOnClickListener(mOnClickListener);
        mAction.setOnClickListener(mOnClickListener);

        mProgressBar = view.findViewById(R.id.contacts_loading);

        mHintTextView = view.findViewById(R.id.contact_list_text);

        // Relies on onAttach having already set mContext, which the fragment lifecycle does before
        // onCreateView.
        mAllContactsAdapter = new AllContactsAdapter(mContext);
        mContactList = view.findViewById(R.id.contactsList);

        mContactList.setIndexTextSize(10);
        mContactList.setIndexBarTextColor(R.color.list_header_text_color);
        mContactList.setIndexBarTransparentValue(0f);
        mContactList.setIndexbarMargin(0);
        mContactList.setIndexBarStrokeVisibility(false);
        mContactList.setPreviewVisibility(false);
        mContactList.setHasFixedSize(true);
        mContactList.setAdapter(mAllContactsAdapter);
        mContactList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The adapter also serves as the sticky-header source, so the headers built by updateList
        // also pin at the top while scrolling.
        mContactList.addItemDecoration(new StickyHeaderItemDecoration(mAllContactsAdapter));

        mSp = mContext.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Must be read before updateList, which picks the comparator and the action icon from it.
        mSortType =
                mSp.getInt(Utility.PREF_KEY_CONTACT_SORT_TYPE, SORT_BY_ALPHABET);

        updateList();

        if (getArguments() != null) {
            // Read only after the first updateList has already run.
            onlyDisplayChatAddress = getArguments().getBoolean("ChatAddressOnly");
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework calls onAttach(Context), which itself invokes this overload,
        // so the version check keeps onAttachContext from running twice; older versions call only
        // this one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && activity != null) {
            onAttachContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachContext(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; the rebuild picks up contact changes made while paused.
        ContactsManager.addContactsListener(this);
        updateList();
    }

    @Override
    public void onPause() {
        ContactsManager.removeContactsListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped here and fetched again by the next onAttachContext.
        mPinyinStrokeUtils = null;
    }

    private void onAttachContext(Context context) {

        mContext = context;
        mPinyinStrokeUtils = PinyinStrokeUtils.getInstance(context);

        // From Android N the configuration holds a locale list whose first entry is the primary
        // locale; earlier versions expose a single locale field.
        Locale currentLocale =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? getResources().getConfiguration().getLocales().get(0)
                        : getResources().getConfiguration().locale;

        mIsChinese = currentLocale.getLanguage().equalsIgnoreCase(CHINESE_LOCALE);
    }

    private void updateList() {

        // Any sort type other than department, including an unexpected stored value, counts as
        // alphabetic.
        boolean isSortByAlphabet = mSortType != SORT_BY_DEPARTMENT;

        List<LinphoneContact> list = new ArrayList<>();
        List<LinphoneContact> favoriteList = new ArrayList<>();
        List<ContactItem> items = new ArrayList<>();

        boolean isCompany = false;

        if (mListStatus == LIST_SHOW_PERSONAL) {

            isLocalDone = ContactsManager.getInstance().isGetContactsDone();

            // The spinner shows while the selected source is still loading; the load callbacks
            // call updateList again when loading ends.
            mProgressBar.setVisibility(isLocalDone ? View.GONE : View.VISIBLE);

            // The active tab's button is disabled so it cannot be selected again, and the other
            // one is enabled.
            mCompanyButton.setEnabled(true);
            mPersonalButton.setEnabled(false);

            mAction.setImageResource(R.drawable.abuc_icon_add_contacts);

            list.addAll(ContactsManager.getInstance().getContacts());
            favoriteList.addAll(ContactsManager.getInstance().getFavoriteContacts());

            isCompany = false;

        } else if (mListStatus == LIST_SHOW_COMPANY) {

            isCompanyDone = ContactsManager.getInstance().isGetCompanyContactsDone();

            mProgressBar.setVisibility(isCompanyDone ? View.GONE : View.VISIBLE);

            mCompanyButton.setEnabled(false);
            mPersonalButton.setEnabled(true);

            mAction.setImageResource(
                    isSortByAlphabet
                            ? R.drawable.icon_sort_contact_by_alpha
                            : R.drawable.icon_sort_contact_by_department);

            list.addAll(ContactsManager.getInstance().getCompanyContacts());
            favoriteList.addAll(ContactsManager.getInstance().getFavoriteCompanyContacts());

            isCompany = true;
        }

        // Department order applies only to the company tab; the personal tab always sorts by name,
        // stroke-based when mIsChinese. Favorites use the same comparator, so both sections share
        // one order.
        Collections.sort(list, isCompany && !isSortByAlphabet ?
                        mDepartmentComparator : mIsChinese ? mZhComparator : mAlphabetComparator);

        Collections.sort(favoriteList, isCompany && !isSortByAlphabet ?
                mDepartmentComparator: mIsChinese ? mZhComparator : mAlphabetComparator);

        // headerText starts empty, so the first contact always opens a header; after that, a
        // header is added each time the label computed for a contact differs from the previous
        // one, ignoring case.
        boolean needHeader = false;
        String headerText = "";

        // Favorites come first under a single "★" header with no sub-headers, independent of the
        // grouping loop below.
        if (favoriteList.size() > 0) {
            items.add(new ContactItem(ContactItem.Type.HEADER, FAVORITE_HEADER));
            for (LinphoneContact contact : favoriteList) {
                items.add(
                        new ContactItem(ContactItem.Type.ITEM, contact.getFullName(), contact));
            }
        }

        for (LinphoneContact contact : list) {

            if (isCompany && !isSortByAlphabet) {

                String department = contact.getCompanyDepartment();
                // An empty department is labelled "#".
                if (department.length() == 0) {
                    department = OTHER_HEADER;
                }
                if (!headerText.equalsIgnoreCase(department)) {
                    headerText = department;
                    needHeader = true;
                }

            } else {

                String name = contact.getFullName();
                String title = name.substring(0, 1);

                // For a Chinese first character, a Chinese UI uses the stroke count followed by
                // the stroke_text string, matching mZhComparator; otherwise the label is the first
                // letter of that character's pinyin.
                if (Utility.isChinese(title)) {

                    if (mIsChinese) {
                        title = mPinyinStrokeUtils.getStrokeCount(title) + getString(R.string.stroke_text);
                        if (!headerText.equalsIgnoreCase(title)) {
                            headerText = title;
                            needHeader = true;
                        }
                    } else {
                        title = mPinyinStrokeUtils.getPinyinOrEnglish(title).substring(0, 1);
                        if (!headerText.equalsIgnoreCase(title)) {
                            headerText = title;
                            needHeader = true;
                        }
                    }

                } else if (!Utility.isNumber(title)) {
                    if (!headerText.equalsIgnoreCase(title)) {
                        headerText = title;
                        needHeader = true;
                    }
                } else {
                    title = OTHER_HEADER;
                    if (!headerText.equalsIgnoreCase(title)) {
                        headerText = title;
                        needHeader = true;
                    }
                }
            }

            if (needHeader) {
                // Upper-casing here lets contacts starting with "a" and "A" share one header, in
                // line with the case-insensitive comparisons above.
                items.add(new ContactItem(ContactItem.Type.HEADER, headerText.toUpperCase()));
                needHeader = false;
            }
            items.add(new ContactItem(ContactItem.Type.ITEM, contact.getFullName(), contact));
        }

        mAllContactsAdapter.setItems(items);
        logAllContacts();

        // Emptiness is judged on the main list only, so the hint replaces the whole list even when
        // favorites exist.
        if (list.size() == 0) {
            mHintTextView.setVisibility(View.VISIBLE);
            mContactList.setVisibility(View.GONE);
        } else {
            mHintTextView.setVisibility(View.GONE);
            mContactList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onContactsPostExecute() {
        isLocalDone = true;
        // Rebuilds only when the personal tab is showing; the company tab rebuilds from its own
        // callback.
        if (mListStatus == LIST_SHOW_PERSONAL) {
            updateList();
        }
    }

    @Override
    public void onContactsProgressUpdate() {}

    @Override
    public void onCompanyContactsPostExecute() {
        isCompanyDone = true;
        if (mListStatus == LIST_SHOW_COMPANY) {
            // updateList touches views, so it is posted to the UI thread; when the fragment has no
            // activity, the refresh is skipped and logged.
            Activity parentActivity = getActivity();
            if (parentActivity != null) {
                parentActivity.runOnUiThread(() -> updateList());
            } else {
                Logger.e(TAG, "parentActivity get failed, maybe is Fragment State Loss!");
            }
        }
    }

    public void setActionCustomView(boolean resume) {
        // Installs the custom view when resume is true or the fragment is user-visible; the host
        // must be an AppCompatActivity with a support action bar.
        if (resume || getUserVisibleHint()) {
            ((AppCompatActivity) getActivity())
                    .getSupportActionBar()
                    .setCustomView(mActionCustomView);
        }
    }

    public View getActionCustomView() {
        return mActionCustomView;
    }

    public void logAllContacts() {

        // RuntimeExceptions from ContactsManager or the adapter are only logged, so logging cannot
        // abort updateList.
        try {
            Logger.i(TAG, "[logAllContacts], Contacts Tab at: " + (mListStatus == LIST_SHOW_PERSONAL ? "Personal" : "Company"));
            Logger.i(TAG, "[logAllContacts], Local Display Contacts Size: " + getDisplayContactsSize());
            Logger.i(TAG, "[logAllContacts], Local Company Contacts Size: " + ContactsManager.getInstance().getCompanyContacts().size());
            Logger.i(TAG, "[logAllContacts], Local Favorite Contact Size: " + ContactsManager.getInstance().getFavoriteCompanyContacts().size());
        } catch (RuntimeException e) {
            Logger.e(TAG, "[logAllContacts], Error: " + e.getMessage());
        }
    }

    private synchronized int getDisplayContactsSize() {
        // Returns -1 before onCreateView creates the adapter; otherwise it counts only contact
        // rows, favorites included and headers excluded.
        return mAllContactsAdapter == null
                ? -1
                : mAllContactsAdapter.getContactsCount();
    }
}
