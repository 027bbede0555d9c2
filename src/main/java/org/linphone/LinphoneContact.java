/*
 * load runs one query over the Data table for five data types and passes each row through read
 * into the contact with that row's contact id, so one contact gathers its name, organisation,
 * photo and numbers from several rows. Name, organisation and photo edits go straight into fields,
 * while number edits wait in mChanges. save writes each field to its data row through saveRow,
 * which updates the row or else inserts it, then applies the waiting number changes and reads the
 * contact back with refresh. Company contacts never touch the address book: ContactsManager sets
 * their company fields from the stored phone book rows, and the personal fields stay empty.
 */
package org.linphone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One personal (address book) or company (PBX phone book) contact. A personal contact is read
 * from the address book's data rows of its contact id and written to those of its raw contact;
 * number changes wait in a list until save(). A company contact holds what the phone book gives.
 */
public class LinphoneContact implements Serializable, Comparable<LinphoneContact> {
    /**
     * load and read use columns by index: 0 contact id, 1 raw contact id, 2 mimetype, 3 DATA1, 4
     * DATA2, 5 DATA3, 6 DATA15.
     */
    private static final String[] PROJECTION = {Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.MIMETYPE,
            Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA15};
    /**
     * Five types, matching the five placeholders in load's selection.
     */
    private static final String[] MIMETYPES = {StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
            Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE};
    /**
     * Writes address a data row by its raw contact id and mimetype; the contact id is only used
     * for reading.
     */
    private static final String ROW = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";

    private String mAndroidId;
    private String mRawId;
    private String mFullName;
    private String mFirstName;
    private String mLastName;
    private String mOrganization;
    private byte[] mPhoto;
    /**
     * Set only by setPhoto, so that a photo read from the address book is not written back by
     * save.
     */
    private boolean mPhotoChanged;
    /**
     * transient, so the decoded bitmap is not serialized; getPhoto rebuilds it from mPhoto when
     * needed.
     */
    private transient Bitmap mBitmap;
    private boolean mStarred;
    /**
     * Set once load has filled this contact from at least one row.
     */
    private boolean mRefreshed;
    private List<LinphoneNumberOrAddress> mNumbers = new ArrayList<>();
    /**
     * Pending number edits, applied in order by save and then cleared.
     */
    private final List<LinphoneNumberOrAddress> mChanges = new ArrayList<>();

    private boolean mCompany;
    private String mCompanyExtension;
    private String mCompanyPhoneNumber;
    private String mCompanyWorkNumber;
    private String mCompanyOrganization;

    public LinphoneContact() { }

    /** A new personal contact, added to the address book by save(). */
    public static LinphoneContact createContact() {
        return new LinphoneContact();
    }

    /**
     * Reads the address book's contacts into the map, by contact id: all of them when contactId is
     * null, else that one. Contacts already in the map are filled, the others added.
     */
    static void load(ContentResolver resolver, Map<String, LinphoneContact> contacts, String contactId) {
        // The five placeholders take the five MIMETYPES; a sixth argument, the contact id, is
        // appended only when one is given.
        String selection = Data.MIMETYPE + " IN (?,?,?,?,?)";
        List<String> args = new ArrayList<>(Arrays.asList(MIMETYPES));
        if (contactId != null) {
            selection += " AND " + Data.CONTACT_ID + "=?";
            args.add(contactId);
        }
        Cursor c = resolver.query(Data.CONTENT_URI, PROJECTION, selection, args.toArray(new String[0]), null);
        // A null cursor leaves the map as it was.
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            // Rows come one per data item, so a contact id repeats: its first row creates the
            // contact and later rows add to it.
            LinphoneContact contact = contacts.get(c.getString(0));
            if (contact == null) {
                contact = new LinphoneContact();
                contact.mAndroidId = c.getString(0);
                contacts.put(contact.mAndroidId, contact);
            }
            // When one contact joins several raw contacts, the last row's raw id is kept, and save
            // writes to that raw contact.
            contact.mRawId = c.getString(1);
            contact.mRefreshed = true;
            contact.read(c);
        }
        c.close();
    }

    private void read(Cursor c) {
        String mimetype = c.getString(2);
        String value = c.getString(3);
        // For a name row, DATA1 is the display name, DATA2 the given name and DATA3 the family
        // name.
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            mFullName = value;
            mFirstName = c.getString(4);
            mLastName = c.getString(5);
        } else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
            mOrganization = value;
        } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
            mPhoto = c.getBlob(6);
        } else if (!TextUtils.isEmpty(value)) {
            boolean isSip = SipAddress.CONTENT_ITEM_TYPE.equals(mimetype);
            // For a phone row, DATA2 holds its type; a row of type TYPE_WORK is flagged as a
            // company number, and SIP rows never are.
            mNumbers.add(new LinphoneNumberOrAddress(value, isSip, !isSip && c.getInt(4) == Phone.TYPE_WORK));
        }
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String name) {
        mFullName = name;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setFirstNameAndLastName(String fn, String ln) {
        mFirstName = fn;
        mLastName = ln;
        // For example, "Ann" and "" give "Ann"; trim drops the space left by an empty part.
        mFullName = (fn + " " + ln).trim();
    }

    public String getOrganization() {
        return mOrganization;
    }

    public void setOrganization(String org) {
        mOrganization = org;
    }

    public boolean hasPhoto() {
        return mPhoto != null;
    }

    public Bitmap getPhoto() {
        // Decoded once and cached; setPhoto and refresh clear the cache so the next call decodes
        // again.
        if (mBitmap == null && mPhoto != null) {
            mBitmap = BitmapFactory.decodeByteArray(mPhoto, 0, mPhoto.length);
        }
        return mBitmap;
    }

    public void setPhoto(byte[] photo) {
        mPhoto = photo;
        mBitmap = null;
        mPhotoChanged = true;
    }

    public Uri getPhotoUri() {
        // Null for a contact not in the address book; otherwise the display photo under the
        // contact's URI.
        return mAndroidId == null ? null : Uri.withAppendedPath(getContactUri(), Contacts.Photo.DISPLAY_PHOTO);
    }

    public Uri getThumbnailUri() {
        return mAndroidId == null ? null : Uri.withAppendedPath(getContactUri(), Contacts.Photo.CONTENT_DIRECTORY);
    }

    private Uri getContactUri() {
        // Long.parseLong needs mAndroidId to be numeric; the public callers check first that it is
        // not null.
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(mAndroidId));
    }

    public boolean isStarred() {
        return mStarred;
    }

    public void setStarred(boolean starred) {
        mStarred = starred;
    }

    /** The address book's contact id, the key of the personal favourites; null for a new or company contact. */
    public String getAndroidId() {
        return mAndroidId;
    }

    public boolean isCompanyContacts() {
        return mCompany;
    }

    public void setCompanyContacts(boolean company) {
        mCompany = company;
    }

    public String getCompanyExtension() {
        return mCompanyExtension;
    }

    public void setCompanyExtension(String ext) {
        mCompanyExtension = ext;
    }

    /** The mobile numbers, ";"-separated. */
    public String getCompanyPhoneNumber() {
        return mCompanyPhoneNumber;
    }

    public void setCompanyPhoneNumber(String number) {
        mCompanyPhoneNumber = number;
    }

    public String getCompanyWorkNumber() {
        return mCompanyWorkNumber;
    }

    public void setCompanyWorkNumber(String number) {
        mCompanyWorkNumber = number;
    }

    /** "company;department" */
    public String getCompanyOrganization() {
        return mCompanyOrganization;
    }

    public void setCompanyOrganization(String org) {
        mCompanyOrganization = org;
    }

    /** The part of the organisation after ";", or "" when there is none. */
    public String getCompanyDepartment() {
        // For example, "X;Sales" gives "Sales", while "X" or a null organisation gives "".
        String[] parts = mCompanyOrganization == null ? new String[0] : mCompanyOrganization.split(";");
        return parts.length > 1 ? parts[1] : "";
    }

    public boolean equalsToCompanyPhoneNumber(String number) {
        for (String phone : getCompanyPhoneNumbers()) {
            // Each entry must match exactly: "111;222" matches "222" but not "22".
            if (phone.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /** The first mobile number containing the query, or "". */
    public String containsToCompanyPhoneNumber(String query) {
        for (String phone : getCompanyPhoneNumbers()) {
            // Only the stored number is lowercased, so the query must already be lowercase. For
            // example, "111;222" with the query "22" gives "222".
            if (phone.toLowerCase(Locale.getDefault()).contains(query)) {
                return phone;
            }
        }
        return "";
    }

    private String[] getCompanyPhoneNumbers() {
        // String.split drops trailing empty strings, so "111;" yields the single number "111".
        return mCompanyPhoneNumber == null ? new String[0] : mCompanyPhoneNumber.split(";");
    }

    public List<LinphoneNumberOrAddress> getNumbersOrAddresses() {
        return mNumbers;
    }

    /** Adds the number at save(), or with an old value, puts it in that number's place. */
    public void addOrUpdateNumberOrAddress(LinphoneNumberOrAddress noa) {
        // Adding, updating and removing share one list; save tells them apart by the old value and
        // the value.
        mChanges.add(noa);
    }

    /** Removes the number named by the old value at save(); the value is empty. */
    public void removeNumberOrAddress(LinphoneNumberOrAddress noa) {
        mChanges.add(noa);
    }

    /** Reads a personal contact again from the address book. */
    public void refresh() {
        // A company contact or an unsaved one has no id and is left as it is.
        if (mAndroidId == null) {
            return;
        }
        // Numbers and photo are reset because load only sets or adds. Names and organisation keep
        // their old values unless their rows come back.
        mNumbers = new ArrayList<>();
        mPhoto = null;
        mBitmap = null;
        Map<String, LinphoneContact> contacts = new HashMap<>();
        // Because this object is already in the map under its own id, load fills it in place
        // instead of creating a new contact.
        contacts.put(mAndroidId, this);
        load(ContactsManager.getInstance().getContentResolver(), contacts, mAndroidId);
    }

    public boolean isRefreshed() {
        return mRefreshed;
    }

    /** Writes the names, organisation, photo and number changes to the address book. */
    public void save() {
        ContentResolver resolver = ContactsManager.getInstance().getContentResolver();
        // A new contact first gets an empty raw contact; its contact id is then read back, so that
        // refresh, getAndroidId and the favourites can find it.
        if (mRawId == null) {
            mRawId = String.valueOf(ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues())));
            Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID},
                    RawContacts._ID + "=?", new String[]{mRawId}, null);
            if (c.moveToFirst()) {
                mAndroidId = c.getString(0);
            }
            c.close();
        }
        ContentValues name = new ContentValues();
        name.put(StructuredName.DISPLAY_NAME, mFullName);
        name.put(StructuredName.GIVEN_NAME, mFirstName);
        name.put(StructuredName.FAMILY_NAME, mLastName);
        saveRow(resolver, StructuredName.CONTENT_ITEM_TYPE, name, null);
        ContentValues organization = new ContentValues();
        organization.put(Organization.COMPANY, mOrganization);
        saveRow(resolver, Organization.CONTENT_ITEM_TYPE, organization, null);
        // Only a new photo: the one read back is the address book's small copy of its own.
        if (mPhotoChanged && mPhoto != null) {
            ContentValues photo = new ContentValues();
            photo.put(Photo.PHOTO, mPhoto);
            saveRow(resolver, Photo.CONTENT_ITEM_TYPE, photo, null);
            mPhotoChanged = false;
        }
        for (LinphoneNumberOrAddress noa : mChanges) {
            String mimetype = noa.isSIPAddress() ? SipAddress.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE;
            ContentValues number = new ContentValues();
            number.put(Data.DATA1, noa.getValue());
            if (!noa.isSIPAddress()) {
                number.put(Phone.TYPE, noa.isCompanyNumber() ? Phone.TYPE_WORK : Phone.TYPE_MOBILE);
            }
            // No old value means a new number, which is inserted. An empty new value means a
            // removal, so the row holding the old value is deleted. Otherwise the row holding the
            // old value is updated, or a new row is inserted if none matches.
            if (noa.getOldValue() == null) {
                insertRow(resolver, mimetype, number);
            } else if (TextUtils.isEmpty(noa.getValue())) {
                resolver.delete(Data.CONTENT_URI, ROW + " AND " + Data.DATA1 + "=?",
                        new String[]{mRawId, mimetype, noa.getOldValue()});
            } else {
                saveRow(resolver, mimetype, number, noa.getOldValue());
            }
        }
        mChanges.clear();
        // Reads back from the address book what was just written, including the number list.
        refresh();
    }

    /** Updates the row of this type (the one holding oldValue, when given), or adds it when there is none. */
    private void saveRow(ContentResolver resolver, String mimetype, ContentValues values, String oldValue) {
        String selection = oldValue == null ? ROW : ROW + " AND " + Data.DATA1 + "=?";
        String[] args = oldValue == null ? new String[]{mRawId, mimetype} : new String[]{mRawId, mimetype, oldValue};
        // update returns the number of rows changed; 0 means there is no such row yet, so it is
        // inserted.
        if (resolver.update(Data.CONTENT_URI, values, selection, args) == 0) {
            insertRow(resolver, mimetype, values);
        }
    }

    private void insertRow(ContentResolver resolver, String mimetype, ContentValues values) {
        // Adds the raw id and mimetype to the caller's ContentValues before inserting them.
        values.put(Data.RAW_CONTACT_ID, mRawId);
        values.put(Data.MIMETYPE, mimetype);
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** Removes the personal contact from the address book. */
    public void delete() {
        if (mAndroidId != null) {
            // A contact without an id is not in the address book, and nothing is deleted.
            ContactsManager.getInstance().getContentResolver().delete(getContactUri(), null, null);
        }
    }

    /** By name, ignoring case. */
    @Override
    public int compareTo(LinphoneContact other) {
        // Ignores case, so "bob" and "Bob" compare as equal.
        return getFullName().compareToIgnoreCase(other.getFullName());
    }
}
