package org.linphone;

import java.io.Serializable;

/**
 * One phone number or SIP address of a contact. The old value names the entry that a save
 * replaces or removes.
 */
public class LinphoneNumberOrAddress implements Serializable {
    private final String mValue;
    private final String mOldValue;
    private final boolean mIsSIPAddress;
    private final boolean mIsCompanyNumber;

    public LinphoneNumberOrAddress(String value, boolean isSIP, boolean isCompanyNumber) {
        this(value, isSIP, isCompanyNumber, null);
    }

    public LinphoneNumberOrAddress(String value, boolean isSIP, boolean isCompanyNumber, String oldValue) {
        mValue = value;
        mIsSIPAddress = isSIP;
        mIsCompanyNumber = isCompanyNumber;
        mOldValue = oldValue;
    }

    public String getValue() {
        return mValue;
    }

    public String getOldValue() {
        return mOldValue;
    }

    public boolean isSIPAddress() {
        return mIsSIPAddress;
    }

    public boolean isCompanyNumber() {
        return mIsCompanyNumber;
    }
}
