/*
 * Holds one row of a contact list: either a header with text only, or an item with text and its
 * LinphoneContact.
 */
package org.linphone.newstyle.contact;

import org.linphone.LinphoneContact;

public class ContactItem {

    public enum Type {HEADER, ITEM}

    public Type type;
    public String text;
    public LinphoneContact contact;

    public ContactItem(Type type, String text) {
        this.type = type;
        this.text = text;
        this.contact = null;
    }

    public ContactItem(Type type, String text, LinphoneContact contact) {
        this.type = type;
        this.text = text;
        this.contact = contact;
    }
}
