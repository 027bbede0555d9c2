package org.linphone;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One personal (address book) or company (PBX phone book) contact. TODO(skeleton)
 */
public class LinphoneContact implements Serializable, Comparable<LinphoneContact> {
    public LinphoneContact() { }

    public static LinphoneContact createContact() { return new LinphoneContact(); } // TODO(skeleton)
    public String getFullName() { return null; } // TODO(skeleton)
    public void setFullName(String name) { } // TODO(skeleton)
    public String getFirstName() { return null; } // TODO(skeleton)
    public String getLastName() { return null; } // TODO(skeleton)
    public void setFirstNameAndLastName(String fn, String ln) { } // TODO(skeleton)
    public String getOrganization() { return null; } // TODO(skeleton)
    public void setOrganization(String org) { } // TODO(skeleton)
    public boolean hasPhoto() { return false; } // TODO(skeleton)
    public Bitmap getPhoto() { return null; } // TODO(skeleton)
    public void setPhoto(byte[] photo) { } // TODO(skeleton)
    public Uri getPhotoUri() { return null; } // TODO(skeleton)
    public Uri getThumbnailUri() { return null; } // TODO(skeleton)
    public boolean isStarred() { return false; } // TODO(skeleton)
    public void setStarred(boolean starred) { } // TODO(skeleton)
    public String getAndroidId() { return null; } // TODO(skeleton)
    public boolean isCompanyContacts() { return false; } // TODO(skeleton)
    public void setCompanyContacts(boolean company) { } // TODO(skeleton)
    public String getCompanyExtension() { return null; } // TODO(skeleton)
    public void setCompanyExtension(String ext) { } // TODO(skeleton)
    public String getCompanyPhoneNumber() { return null; } // TODO(skeleton)
    public void setCompanyPhoneNumber(String number) { } // TODO(skeleton)
    public String getCompanyWorkNumber() { return null; } // TODO(skeleton)
    public void setCompanyWorkNumber(String number) { } // TODO(skeleton)
    public String getCompanyOrganization() { return null; } // TODO(skeleton)
    public void setCompanyOrganization(String org) { } // TODO(skeleton)
    public String getCompanyDepartment() { return ""; } // TODO(skeleton)
    public boolean equalsToCompanyPhoneNumber(String number) { return false; } // TODO(skeleton)
    public String containsToCompanyPhoneNumber(String query) { return ""; } // TODO(skeleton)
    public List<LinphoneNumberOrAddress> getNumbersOrAddresses() { return new ArrayList<>(); } // TODO(skeleton)
    public void addOrUpdateNumberOrAddress(LinphoneNumberOrAddress noa) { } // TODO(skeleton)
    public void removeNumberOrAddress(LinphoneNumberOrAddress noa) { } // TODO(skeleton)
    public void refresh() { } // TODO(skeleton)
    public boolean isRefreshed() { return false; } // TODO(skeleton)
    public void save() { } // TODO(skeleton)
    public void delete() { } // TODO(skeleton)

    @Override
    public int compareTo(LinphoneContact other) { return 0; } // TODO(skeleton)
}
