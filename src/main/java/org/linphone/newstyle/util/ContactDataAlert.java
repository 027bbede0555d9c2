/*
 * Decides how to open ContactContainerActivity to add or edit a contact, optionally showing a
 * confirmation dialog first. showEditContactDataDialog checks the READ_CONTACTS permission. It
 * then either goes straight to addNewContact or shows a dialog with a checkbox; once the checkbox
 * is saved, later calls skip the dialog. addNewContact picks the activity state, the bundle key
 * for the number and the request code, then starts the activity for a result. The caller's
 * activity receives that result under one of the three REQUEST_ codes.
 */
package org.linphone.newstyle.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import org.linphone.LinphoneContact;
import org.linphone.R;
import org.linphone.newstyle.contact.ContactContainerActivity;

/**
 * Add / Edit contact
 */
public class ContactDataAlert {
    public static final int REQUEST_ADD_CONTACT = 3001;
    public static final int REQUEST_EDIT_CONTACT = 3002;
    public static final int REQUEST_SELECT_CONTACT_TO_EDIT = 3003;

    public static void showEditContactDataDialog(final Context context, final LinphoneContact contact,
                                            final String number, final boolean clearSessionLogsAfterAddingContact) {
        if (!Utility.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            Utility.showPermissionDialog(context, Manifest.permission.READ_CONTACTS);
            return;
        }

        final SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final boolean disabled = pref.getBoolean(Utility.PREF_KEY_ADD_CONTACT_ALERT, false);

        // Parsed as disabled || (contact != null && number not empty). The dialog is skipped when
        // the user opted out, or when both an existing contact and a number are given.
        if (disabled || contact != null && !TextUtils.isEmpty(number)) {
            addNewContact(context, contact, number, clearSessionLogsAfterAddingContact);
            return;
        }

        int title = contact == null ? R.string.add_contact_dialog_title : R.string.edit_contact_dialog_title;
        int message = contact == null ? R.string.add_contact_dialog_message : R.string.edit_contact_dialog_message;
        // When this flag is set, it overrides the add or edit texts chosen above.
        if (clearSessionLogsAfterAddingContact) {
            title = R.string.add_contact_to_exist_dialog_title;
            message = R.string.add_contact_to_exist_dialog_message;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_checkbox, null);
        final CheckBox cb = layout.findViewById(R.id.skip);

        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(layout)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel also saves the checkbox state. Checking the box and then
                        // cancelling makes later calls open the activity directly, but this cancel
                        // starts nothing.
                        pref.edit().putBoolean(Utility.PREF_KEY_ADD_CONTACT_ALERT, cb.isChecked()).commit();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
                pref.edit().putBoolean(Utility.PREF_KEY_ADD_CONTACT_ALERT, cb.isChecked()).commit();
                addNewContact(context, contact, number, clearSessionLogsAfterAddingContact);
            }
        }).create().show();
    }

    /**
     * The context is cast to Activity, so it must be one. With a contact, the state is
     * EDIT_CONTACT, any number goes under "LinphoneAddress", the code is REQUEST_EDIT_CONTACT, and
     * the flag is ignored. With only a number and the flag, the state is SELECT_CONTACT_TO_EDIT,
     * the key is "LinphoneAddress" and the code is REQUEST_SELECT_CONTACT_TO_EDIT. With only a
     * number and no flag, the state is EDIT_CONTACT, the key is "Address" and the code is
     * REQUEST_EDIT_CONTACT. With neither, the state is ADD_CONTACT, there is no bundle and the
     * code is REQUEST_ADD_CONTACT.
     */
    public static void addNewContact(Context context, LinphoneContact contact, String number, boolean clearSessionLogsAfterAddingContact) {
        Intent contactIntent = new Intent(context, ContactContainerActivity.class);
        int reqCode = REQUEST_EDIT_CONTACT;

        if (contact != null) {
            contactIntent.putExtra("state", ContactContainerActivity.ContactContainerState.EDIT_CONTACT);
            Bundle bundle = new Bundle();
            // The contact travels to the activity as a Serializable extra inside the bundle.
            bundle.putSerializable("Contact", contact);
            if (!TextUtils.isEmpty(number)) {
                bundle.putString("LinphoneAddress", number);
            }
            contactIntent.putExtra("bundle", bundle);
        } else if (!TextUtils.isEmpty(number)) {
            Bundle bundle = new Bundle();
            if (clearSessionLogsAfterAddingContact) {
                contactIntent.putExtra("state", ContactContainerActivity.ContactContainerState.SELECT_CONTACT_TO_EDIT);
                bundle.putString("LinphoneAddress", number);
                contactIntent.putExtra("bundle", bundle);
                reqCode = REQUEST_SELECT_CONTACT_TO_EDIT;
            } else {
                contactIntent.putExtra("state", ContactContainerActivity.ContactContainerState.EDIT_CONTACT);
                bundle.putString("Address", number);
                contactIntent.putExtra("bundle", bundle);
            }
        } else {
            contactIntent.putExtra("state", ContactContainerActivity.ContactContainerState.ADD_CONTACT);
            reqCode = REQUEST_ADD_CONTACT;
        }
        ((Activity) context).startActivityForResult(contactIntent, reqCode);
    }
}
