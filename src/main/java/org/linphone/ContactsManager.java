package org.linphone;

import android.content.ContentResolver;
import android.content.Context;

import org.linphone.core.LinphoneAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The personal and company contacts. TODO(skeleton)
 */
public class ContactsManager {
    public interface ContactsUpdatedListener {
        void onContactsPostExecute();

        void onContactsProgressUpdate();

        void onCompanyContactsPostExecute();
    }

    private static ContactsManager instance;
    private static final List<ContactsUpdatedListener> sListeners = new ArrayList<>();

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager();
        }
        return instance;
    }

    public static void addContactsListener(ContactsUpdatedListener listener) {
        sListeners.add(listener); // TODO(skeleton)
    }

    public static void removeContactsListener(ContactsUpdatedListener listener) {
        sListeners.remove(listener); // TODO(skeleton)
    }

    public void initializeContactManager(Context context, ContentResolver contentResolver) { } // TODO(skeleton)
    public void fetchContactsAsync() { } // TODO(skeleton)
    public void downloadCompanyContactAsync(boolean force) { } // TODO(skeleton)
    public boolean isGetContactsDone() { return false; } // TODO(skeleton)
    public boolean isGetCompanyContactsDone() { return false; } // TODO(skeleton)
    public List<LinphoneContact> getContacts() { return new ArrayList<>(); } // TODO(skeleton)
    public List<LinphoneContact> getCompanyContacts() { return new ArrayList<>(); } // TODO(skeleton)
    public List<LinphoneContact> getFavoriteContacts() { return new ArrayList<>(); } // TODO(skeleton)
    public List<LinphoneContact> getFavoriteCompanyContacts() { return new ArrayList<>(); } // TODO(skeleton)
    public void refreshFavorites() { } // TODO(skeleton)
    public void refreshCompanyFavorites() { } // TODO(skeleton)
    public LinphoneContact findContactFromAddress(LinphoneAddress address) { return null; } // TODO(skeleton)
    public String getDisplayNameForAndroidContact(String number) { return null; } // TODO(skeleton)
    public void logoutToClearData() { } // TODO(skeleton)
}
