/*
 * One shared instance holds four lists: personal contacts, company contacts and the starred subset
 * of each. Each list is replaced whole on the main thread when a background load finishes.
 * fetchContactsAsync reads the address book through LinphoneContact.load and keeps only contacts
 * with a name. downloadCompanyContactAsync checks the phone book version over HTTPS, refills
 * CompanyContactsStorage when needed and rebuilds the company contacts from the stored rows. After
 * each load the matching favourites are recomputed from their storage, and every registered
 * listener is called. A number from a call address is looked up in the personal list first, then
 * in the company list.
 */
package org.linphone;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneAddress;
import org.linphone.manager.UCConfig;
import org.linphone.manager.http.HttpDef;
import org.linphone.newstyle.database.CompanyContactProvider;
import org.linphone.newstyle.database.CompanyContactsStorage;
import org.linphone.newstyle.database.FavoriteCompanyContactsStorage;
import org.linphone.newstyle.database.FavoriteContactsStorage;
import org.linphone.newstyle.util.APIs;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The personal contacts, read from the address book, and the company contacts, downloaded from
 * the PBX phone book into CompanyContactsStorage, each with its favourites. Both load in the
 * background and tell the listeners on the main thread. Once it has read the address book it
 * observes it, so saved and deleted contacts are read again.
 */
public class ContactsManager extends ContentObserver {
    /**
     * Each callback runs on the main thread from onPostExecute, after the matching list has been
     * replaced.
     */
    public interface ContactsUpdatedListener {
        void onContactsPostExecute();

        void onContactsProgressUpdate();

        void onCompanyContactsPostExecute();
    }

    private static final String TAG = "[ContactsManager]";
    private static ContactsManager instance;
    /**
     * Notification iterates over a copy, so a listener may remove itself from inside its callback
     * without a ConcurrentModificationException.
     */
    private static final List<ContactsUpdatedListener> sListeners = new ArrayList<>();

    private ContentResolver mResolver;
    /**
     * Makes sure the observer is registered only once, on the first fetch.
     */
    private boolean mObserving;
    /**
     * Set when the first load of each kind finishes, and cleared only by logoutToClearData.
     */
    private boolean mContactsDone;
    private boolean mCompanyContactsDone;
    /**
     * This class replaces these lists rather than changing them in place, so a list a caller got
     * earlier keeps its contents.
     */
    private List<LinphoneContact> mContacts = new ArrayList<>();
    private List<LinphoneContact> mFavoriteContacts = new ArrayList<>();
    private List<LinphoneContact> mCompanyContacts = new ArrayList<>();
    private List<LinphoneContact> mFavoriteCompanyContacts = new ArrayList<>();

    private ContactsManager() {
        // With a null Handler, onChange is delivered on a binder thread; it only starts a
        // background task.
        super(null);
    }

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager();
        }
        return instance;
    }

    public static void addContactsListener(ContactsUpdatedListener listener) {
        sListeners.add(listener);
    }

    public static void removeContactsListener(ContactsUpdatedListener listener) {
        sListeners.remove(listener);
    }

    /** Reads the address book when the app may. */
    public void initializeContactManager(Context context, ContentResolver contentResolver) {
        mResolver = contentResolver;
        // Without READ_CONTACTS nothing is read and no observer is registered, so
        // fetchContactsAsync must be called again once the permission is granted.
        if (Utility.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            fetchContactsAsync();
        }
    }

    ContentResolver getContentResolver() {
        // Falls back to the service's resolver when initializeContactManager has not run yet,
        // which needs the LinphoneService instance.
        return mResolver != null ? mResolver : LinphoneService.instance().getContentResolver();
    }

    @Override
    public void onChange(boolean selfChange) {
        // Every change under the contacts URI triggers a full reload of the address book.
        fetchContactsAsync();
    }

    public void fetchContactsAsync() {
        if (!mObserving) {
            // notifyForDescendants is true, so a change to any single contact's URI also calls
            // onChange.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
            mObserving = true;
        }
        new AsyncTask<Void, Void, List<LinphoneContact>>() {
            @Override
            protected List<LinphoneContact> doInBackground(Void... params) {
                Map<String, LinphoneContact> contacts = new LinkedHashMap<>();
                // A null id reads every contact; the LinkedHashMap keeps contacts in the order
                // their first row came back from the query.
                LinphoneContact.load(getContentResolver(), contacts, null);
                List<LinphoneContact> named = new ArrayList<>();
                for (LinphoneContact contact : contacts.values()) {
                    // Contacts whose full name is null or empty, for example one stored with only
                    // a number, are left out.
                    if (!TextUtils.isEmpty(contact.getFullName())) {
                        named.add(contact);
                    }
                }
                return named;
            }

            @Override
            protected void onPostExecute(List<LinphoneContact> contacts) {
                mContacts = contacts;
                mContactsDone = true;
                // Runs after mContacts has been replaced, because refreshFavorites stars contacts
                // from that field.
                refreshFavorites();
                for (ContactsUpdatedListener listener : new ArrayList<>(sListeners)) {
                    listener.onContactsPostExecute();
                }
            }
        }.execute();
    }

    /**
     * Downloads the phone book when forced or when its version has changed, then reads the stored
     * one (the previous one if the server cannot be reached).
     */
    public void downloadCompanyContactAsync(final boolean force) {
        // Read on the calling thread, before the task starts, from the running service.
        final Context context = LinphoneService.instance().getApplicationContext();
        new AsyncTask<Void, Void, List<LinphoneContact>>() {
            @Override
            protected List<LinphoneContact> doInBackground(Void... params) {
                // Runs whether or not anything was downloaded, so the list built below always
                // reflects what is stored: the new book, or the previous one.
                downloadCompanyContacts(context, force);
                List<LinphoneContact> contacts = new ArrayList<>();
                // Each stored row becomes a new company contact, so any earlier starred flags are
                // lost until refreshCompanyFavorites sets them again.
                for (ContentValues row : CompanyContactsStorage.getInstance().queryAllCompanyContacts()) {
                    LinphoneContact contact = new LinphoneContact();
                    contact.setCompanyContacts(true);
                    contact.setFullName(row.getAsString(CompanyContactProvider.KEY_NAME));
                    contact.setCompanyExtension(row.getAsString(CompanyContactProvider.KEY_EXT));
                    contact.setCompanyPhoneNumber(row.getAsString(CompanyContactProvider.KEY_MOBILE));
                    contact.setCompanyWorkNumber(row.getAsString(CompanyContactProvider.KEY_WORK));
                    contact.setCompanyOrganization(row.getAsString(CompanyContactProvider.KEY_ORG));
                    contacts.add(contact);
                }
                return contacts;
            }

            @Override
            protected void onPostExecute(List<LinphoneContact> contacts) {
                mCompanyContacts = contacts;
                mCompanyContactsDone = true;
                // Runs after mCompanyContacts has been replaced, because refreshCompanyFavorites
                // reads that field.
                refreshCompanyFavorites();
                for (ContactsUpdatedListener listener : new ArrayList<>(sListeners)) {
                    listener.onCompanyContactsPostExecute();
                }
            }
        }.execute();
    }

    private static void downloadCompanyContacts(Context context, boolean force) {
        SharedPreferences prefs = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Two requests: a small version document first, then the full phone book only when it is
        // needed.
        String version = request(context, APIs.API_PHONE_BOOK_VERSION, APIs.TAG_PHONE_BOOK_VERSION);
        try {
            // The body must be a JSON object with a "version" key; toString makes a numeric
            // version comparable with the stored string. A body without that key throws
            // JSONException, and the download is abandoned.
            version = version == null ? null : new JSONObject(version).get("version").toString();
        } catch (JSONException e) {
            Logger.e(TAG, APIs.TAG_PHONE_BOOK_VERSION + " " + e.getMessage());
            return;
        }
        // && binds tighter than ||, so this returns when the version request failed, or when there
        // is no force, no pending forced update and the versions are equal. For example, with "12"
        // stored, a server "12" returns here unless forced, while a server "13" goes on to
        // download.
        if (version == null || !force && !prefs.getBoolean(Utility.PREF_KEY_FORCE_UPDATE_COMPANY_CONTACT, false)
                && version.equals(prefs.getString(Utility.PREF_KEY_VCARD_VERSION, null))) {
            return;
        }
        String book = request(context, APIs.API_PHONE_BOOK, APIs.TAG_PHONE_BOOK);
        if (book == null) {
            return;
        }
        CompanyContactsStorage storage = CompanyContactsStorage.getInstance();
        // The old rows are deleted only after the new book has been fetched, so a failed request
        // leaves the previous book in place.
        storage.deleteAllCompanyContacts();
        // Splitting on the end marker gives one chunk per card plus any text after the last one;
        // chunks for which the parser returns null are skipped.
        for (String vCard : book.split("END:VCARD")) {
            LinphoneContact contact = Utility.parseCompanyContact(vCard);
            if (contact != null) {
                storage.insertCompanyContacts(contact.getFullName(), contact.getCompanyExtension(),
                        contact.getCompanyPhoneNumber(), contact.getCompanyWorkNumber(), contact.getCompanyOrganization());
            }
        }
        // The version is stored and the pending force flag cleared only after a full rewrite, so a
        // later unforced call with an unchanged version skips the download.
        prefs.edit().putString(Utility.PREF_KEY_VCARD_VERSION, version)
                .putBoolean(Utility.PREF_KEY_FORCE_UPDATE_COMPANY_CONTACT, false).apply();
        Logger.i(TAG, APIs.TAG_PHONE_BOOK + " version " + version + " stored");
    }

    /** GET of a PBX API with the access token; the body on 200, else null. */
    private static String request(Context context, String api, final String tag) {
        UCConfig.Info info = UCConfig.Companion.getInfo(context);
        // A one-element array lets the anonymous callback set a value; the method returns whatever
        // the callback set before fetch returned, and null otherwise.
        final String[] body = new String[1];
        HttpDef.init(info, "https://" + info.getDomain() + ":" + Utility.PBX_SERVER_API_PORT + api).get()
                .setDefaultRequestProperty().fetch(new HttpDef.OnHttpResponse() {
                    @Override
                    public void response(int code, String message, String resBody) {
                        Logger.i(TAG, tag + " " + code + " " + message);
                        // Any other status code, and any onError, leave the body null.
                        if (code == 200) {
                            body[0] = resBody;
                        }
                    }

                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, tag + " " + error);
                    }
                });
        return body[0];
    }

    public boolean isGetContactsDone() {
        return mContactsDone;
    }

    public boolean isGetCompanyContactsDone() {
        return mCompanyContactsDone;
    }

    public List<LinphoneContact> getContacts() {
        return mContacts;
    }

    public List<LinphoneContact> getCompanyContacts() {
        return mCompanyContacts;
    }

    public List<LinphoneContact> getFavoriteContacts() {
        return mFavoriteContacts;
    }

    public List<LinphoneContact> getFavoriteCompanyContacts() {
        return mFavoriteCompanyContacts;
    }

    public void refreshFavorites() {
        // Personal favourites are keyed by the address book's contact id.
        mFavoriteContacts = star(mContacts, FavoriteContactsStorage.getInstance().queryAllFavoriteContacts());
    }

    public void refreshCompanyFavorites() {
        mFavoriteCompanyContacts = star(mCompanyContacts,
                FavoriteCompanyContactsStorage.getInstance().queryAllFavoriteCompanyContacts());
    }

    /** Stars the contacts whose favourite key is listed and returns them. */
    private static List<LinphoneContact> star(List<LinphoneContact> contacts, List<String> keys) {
        List<LinphoneContact> favorites = new ArrayList<>();
        for (LinphoneContact contact : contacts) {
            // Company contacts have no address book id, so their key is built by getDBSaveString.
            // The flag is set on every contact, which also clears it when the key is no longer
            // stored.
            contact.setStarred(keys.contains(contact.isCompanyContacts()
                    ? FavoriteCompanyContactsStorage.getDBSaveString(contact) : contact.getAndroidId()));
            if (contact.isStarred()) {
                favorites.add(contact);
            }
        }
        return favorites;
    }

    /** The personal contact with the address's number, else the company contact with it as extension, mobile or work number. */
    public LinphoneContact findContactFromAddress(LinphoneAddress address) {
        if (address == null) {
            return null;
        }
        // Stored numbers pass through the same getSipNumber call, so both sides compare in the
        // same form.
        String number = Utility.getSipNumber(address.asStringUriOnly());
        LinphoneContact contact = findAndroidContact(number);
        if (contact != null) {
            return contact;
        }
        for (LinphoneContact company : mCompanyContacts) {
            // Mobile numbers are compared one by one after splitting the ";" list; the extension
            // and the work number are compared whole.
            if (number.equals(company.getCompanyExtension()) || company.equalsToCompanyPhoneNumber(number)
                    || number.equals(company.getCompanyWorkNumber())) {
                return company;
            }
        }
        return null;
    }

    /** The name of the personal contact with this number, or null. */
    public String getDisplayNameForAndroidContact(String number) {
        LinphoneContact contact = findAndroidContact(number);
        return contact == null ? null : contact.getFullName();
    }

    /**
     * Returns the first contact in list order with a matching number or address.
     */
    private LinphoneContact findAndroidContact(String number) {
        for (LinphoneContact contact : mContacts) {
            for (LinphoneNumberOrAddress noa : contact.getNumbersOrAddresses()) {
                // Each stored value is normalised again on every lookup, so the work grows with
                // contacts times numbers.
                if (Utility.getSipNumber(noa.getValue()).equals(number)) {
                    return contact;
                }
            }
        }
        return null;
    }

    /** Forgets the contacts and empties the company tables. */
    public void logoutToClearData() {
        // New lists are assigned, so lists handed out earlier keep their contents; personal
        // favourites in their own storage are not touched here.
        mContacts = new ArrayList<>();
        mFavoriteContacts = new ArrayList<>();
        mCompanyContacts = new ArrayList<>();
        mFavoriteCompanyContacts = new ArrayList<>();
        // Until the next load finishes, isGetContactsDone and isGetCompanyContactsDone report
        // false.
        mContactsDone = false;
        mCompanyContactsDone = false;
        CompanyContactsStorage.getInstance().deleteAllCompanyContacts();
        FavoriteCompanyContactsStorage.getInstance().deleteAllCompanyFavoriteContacts();
    }
}
