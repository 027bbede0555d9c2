/*
 * Robolectric tests of the contacts screens, driven as a user would from the main screen: taps,
 * text entry, dialog buttons and menu items. After each action, app.run() lets the app carry on
 * and returns the activity now in front. Results are read back through ContactsManager, the
 * company contact storages and provider, the clipboard, toasts and the fixture's PBX state.
 * addToAddressBook seeds the device address book before login. actionBar and fragment reach the
 * custom action-bar view and the fragment in R.id.frame. numbers() turns a contact's numbers into
 * "value work|mobile" strings for comparison.
 */
package org.linphone.newstyle.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.ContactsManager;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneNumberOrAddress;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.database.CompanyContactProvider;
import org.linphone.newstyle.database.CompanyContactsStorage;
import org.linphone.newstyle.database.FavoriteCompanyContactsStorage;
import org.linphone.newstyle.util.Utility;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contacts jobs, each run as the user would from the logged-in main screen (ext 201). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ContactsJobsTest {
    /**
     * Provides logIn, run and pbxState used by every test here.
     */
    @Rule public final AppFixture app = new AppFixture();

    @Test
    public void contactListShowsCompanyByNameOrDepartmentFavouritesFirstAndPersonal() {
        addToAddressBook("Dana", "Kim", "0955000111");
        LinphoneMainActivity main = openContactsTab();
        RecyclerView list = main.findViewById(R.id.contactsList);
        assertEquals(Arrays.asList("A", "Alice Chen", "B", "Bob Lin", "C", "Carol Wu", "R", "Reception"), Screens.texts(list));
        assertEquals(Arrays.asList("A", "B", "C", "R"), Arrays.asList(((AllContactsAdapter) list.getAdapter()).getSections()));

        // Opens Bob's detail, stars him, finishes the detail and returns to the list, which then
        // leads with a ★ section.
        Screens.tapRow(list, "Bob Lin");
        app.run().findViewById(R.id.star).performClick();
        app.run().finish();
        app.run();
        list = main.findViewById(R.id.contactsList);
        assertEquals(Arrays.asList("★", "Bob Lin", "A", "Alice Chen"), Screens.texts(list).subList(0, 4));

        // The action icon switches grouping to department: "#" holds Reception, which has no
        // department, and Bob shows twice, under ★ and under SUPPORT.
        actionBar(main).findViewById(R.id.action_icon).performClick();
        app.run();
        assertEquals(Arrays.asList("★", "Bob Lin", "#", "Reception", "SALES", "Alice Chen", "Carol Wu", "SUPPORT", "Bob Lin"),
                Screens.texts(list));

        actionBar(main).findViewById(R.id.personal_tab).performClick();
        app.run();
        assertEquals(Arrays.asList("D", "Dana Kim"), Screens.texts(list));
    }

    @Test
    @Config(qualifiers = "+zh-rTW")
    public void chineseNamesGroupAndSortByTheStrokesOfTheirFirstCharacter() {
        addToAddressBook("林", "明", "0955000111");
        addToAddressBook("王", "大", "0955000222");
        LinphoneMainActivity main = openContactsTab();
        actionBar(main).findViewById(R.id.personal_tab).performClick();
        app.run();
        assertEquals(Arrays.asList("4劃", "王 大", "8劃", "林 明"), Screens.texts(main.findViewById(R.id.contactsList)));
    }

    @Test
    public void searchMatchesNameExtensionMobileAndWorkNumber() {
        addToAddressBook("Dana", "Kim", "0955000111");
        actionBar(openContactsTab()).findViewById(R.id.search_icon).performClick();
        Activity search = app.run();
        EditText query = actionBar(search).findViewById(R.id.search_view);
        ViewGroup results = search.findViewById(R.id.search_listview);
        assertEquals(5, ((AdapterView<?>) results).getAdapter().getCount());
        assertFalse(Screens.texts(results).contains("0955000111"));

        // Each case is a query followed by the expected rows. A name match lists the name alone,
        // while a number match adds that number. The match is a substring: "345201" lies inside
        // Alice's work number 0212345201, and "203" is Carol's extension.
        String[][] cases = {{"dana", "Dana Kim"}, {"0955", "Dana Kim", "0955000111"}, {"203", "Carol Wu", "203"},
                {"0922", "Bob Lin", "0922000202"}, {"345201", "Alice Chen", "0212345201"}};
        for (String[] c : cases) {
            query.setText(c[0]);
            app.run();
            assertEquals(Arrays.asList(c).subList(1, c.length), Screens.texts(results));
        }
    }

    @Test
    public void detailCallsFavouritesAndCopiesNumber() {
        Screens.tapRow(openContactsTab().findViewById(R.id.contactsList), "Bob Lin");
        Activity detail = app.run();
        ViewGroup numbers = detail.findViewById(R.id.contact);
        assertEquals(Arrays.asList("Bob Lin", "Example Co/Support"), Arrays.asList(
                Screens.text(detail, R.id.contact_name), Screens.text(detail, R.id.contactOrganization)));
        assertEquals(3, numbers.getChildCount());
        assertEquals("202", Screens.text(numbers.getChildAt(0), R.id.number));

        // The favourite is stored under the name without its space, joined to the extension by
        // "_", giving "BobLin_202". A second tap removes it.
        detail.findViewById(R.id.star).performClick();
        assertTrue(FavoriteCompanyContactsStorage.getInstance().queryAllFavoriteCompanyContacts().contains("BobLin_202"));
        assertEquals("Bob Lin", ContactsManager.getInstance().getFavoriteCompanyContacts().get(0).getFullName());
        detail.findViewById(R.id.star).performClick();
        assertTrue(ContactsManager.getInstance().getFavoriteCompanyContacts().isEmpty());

        // A long press on the third number opens a popup whose copy action puts 0922000202 on the
        // clipboard.
        numbers.getChildAt(2).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.contact_action_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0922000202", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The call button on the first row places a call to extension 202.
        numbers.getChildAt(0).findViewById(R.id.call).performClick();
        app.run();
        assertEquals("202", LinphoneManager.getLc().getCalls()[0].getRemoteAddress().getUserName());
    }

    @Test
    public void detailSendsCustomisedMessageToCompanyContact() throws Exception {
        Screens.tapRow(openContactsTab().findViewById(R.id.contactsList), "Carol Wu");
        Activity detail = app.run();
        shadowOf(detail).clickMenuItem(R.id.action_editContact);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("Call me back");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        app.run();
        assertEquals(detail.getString(R.string.text_send_msg_success), ShadowToast.getTextOfLatestToast());
        JSONObject sent = AppFixture.pbxState().getJSONArray("messages").getJSONObject(0);
        assertEquals("203", sent.getString("to"));
        assertEquals("Call me back", sent.getString("content"));
    }

    @Test
    public void personalContactAddedWithTwoNumbersAndPhotoEditedAndDeleted() {
        LinphoneMainActivity main = openContactsTab();
        actionBar(main).findViewById(R.id.personal_tab).performClick();
        actionBar(main).findViewById(R.id.action_icon).performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Activity edit = app.run();
        ((EditText) edit.findViewById(R.id.first_name_edit)).setText("Dana");
        ((EditText) edit.findViewById(R.id.last_name_edit)).setText("Kim");
        ((EditText) edit.findViewById(R.id.org_edit)).setText("Acme");
        ((EditText) edit.findViewById(R.id.edittext)).setText("0212340000");
        // Adds a second phone row. Spinner position 1 on it yields a number that numbers() reports
        // as "mobile", while the first row's number is reported as "work".
        edit.findViewById(R.id.add_phone_layout).performClick();
        ViewGroup phones = edit.findViewById(R.id.phone_layout);
        ((Spinner) phones.getChildAt(1).findViewById(R.id.spinner)).setSelection(1);
        ((EditText) phones.getChildAt(1).findViewById(R.id.edittext)).setText("0955000111");
        // The camera's picture comes back; the app crops it (CropImage) and takes the result.
        fragment(edit).onActivityResult(1338, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        app.run();
        actionBar(edit).findViewById(R.id.done_btn).performClick();
        app.run();
        // The new contact is the only device contact, so it is at index 0.
        LinphoneContact dana = ContactsManager.getInstance().getContacts().get(0);
        assertEquals(Arrays.asList("Dana Kim", "Acme"), Arrays.asList(dana.getFullName(), dana.getOrganization()));
        assertEquals(Arrays.asList("0212340000 work", "0955000111 mobile"), numbers(dana));
        assertTrue(dana.hasPhoto());

        Screens.tapRow(main.findViewById(R.id.contactsList), "Dana Kim");
        Activity detail = app.run();
        Drawable picture = ((ImageView) detail.findViewById(R.id.contact_picture)).getDrawable();
        // The saved photo is shown at 720x720 even though the camera picture was 64x48.
        assertEquals(Arrays.asList(720, 720), Arrays.asList(picture.getIntrinsicWidth(), picture.getIntrinsicHeight()));
        shadowOf(detail).clickMenuItem(R.id.action_editContact);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        edit = app.run();
        ((EditText) edit.findViewById(R.id.last_name_edit)).setText("Kimura");
        ((ViewGroup) edit.findViewById(R.id.phone_layout)).getChildAt(0).findViewById(R.id.delete).performClick();
        actionBar(edit).findViewById(R.id.done_btn).performClick();
        assertTrue(app.run() instanceof LinphoneMainActivity);
        dana = ContactsManager.getInstance().getContacts().get(0);
        assertEquals("Dana Kimura", dana.getFullName());
        assertEquals(Arrays.asList("0955000111 mobile"), numbers(dana));

        Screens.tapRow(main.findViewById(R.id.contactsList), "Dana Kimura");
        detail = app.run();
        shadowOf(detail).clickMenuItem(R.id.action_editContact);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // Deleting from the edit screen needs the dialog's confirmation before the main screen
        // returns with no contacts.
        app.run().findViewById(R.id.delete_view).performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.run() instanceof LinphoneMainActivity);
        assertTrue(ContactsManager.getInstance().getContacts().isEmpty());
    }

    @Test
    public void contactPhotoPickedFromGalleryWithoutRowAndFromCameraAtFullSize() {
        LinphoneMainActivity main = openContactsTab();
        actionBar(main).findViewById(R.id.personal_tab).performClick();
        actionBar(main).findViewById(R.id.action_icon).performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Activity edit = app.run();
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        RoboCursor noRow = new RoboCursor();
        noRow.setColumnNames(Arrays.asList("document_id"));
        noRow.setResults(new Object[0][]);
        shadowOf(edit.getContentResolver()).setCursor(picked, noRow);
        fragment(edit).onActivityResult(1338, Activity.RESULT_OK, new Intent().setData(picked));
        assertSame(edit, app.run());
        assertTrue(noRow.isClosed());

        fragment(edit).onActivityResult(1338, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888)));
        app.run();
        // A device can neither draw nor compress a recycled picture.
        Drawable picture = ((ImageView) edit.findViewById(R.id.contact_picture)).getDrawable();
        assertFalse(((BitmapDrawable) picture).getBitmap().isRecycled());
        ((EditText) edit.findViewById(R.id.first_name_edit)).setText("Dana");
        actionBar(edit).findViewById(R.id.done_btn).performClick();
        app.run();
        assertTrue(ContactsManager.getInstance().getContacts().get(0).hasPhoto());
    }

    @Test
    public void detailRecreatedShowsOneContactAlsoWithoutAccount() {
        Screens.tapRow(openContactsTab().findViewById(R.id.contactsList), "Bob Lin");
        Activity detail = app.run();
        detail.recreate();
        detail = app.run();
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.frame)).getChildCount());
        LinphoneManager.getLc().clearProxyConfigs();
        detail.recreate();
        assertEquals("Bob Lin", Screens.text(app.run(), R.id.contact_name));
    }

    @Test
    public void existingContactPickedToReceiveNumber() {
        addToAddressBook("Dana", "Kim", "0955000111");
        LinphoneMainActivity main = app.logIn();
        Screens.typeOnDialpad(main, "0212349999");
        main.findViewById(R.id.addButton).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Activity picker = app.run();
        Screens.tapRow(picker.findViewById(R.id.selector_listview), "Dana Kim");
        Activity edit = app.run();
        actionBar(edit).findViewById(R.id.done_btn).performClick();
        assertTrue(app.run() instanceof LinphoneMainActivity);
        assertEquals(Arrays.asList("0955000111 mobile", "0212349999 work"),
                numbers(ContactsManager.getInstance().getContacts().get(0)));
    }

    @Test
    public void companyDirectoryDownloadedAndRefreshedWhenItsVersionChanges() {
        LinphoneMainActivity main = openContactsTab();
        assertEquals(4, ContactsManager.getInstance().getCompanyContacts().size());
        // Back on the main screen the app asks for the book's version: the same one keeps what is stored.
        CompanyContactsStorage.getInstance().deleteAllCompanyContacts();
        // After the stored contacts are deleted, the store stays empty on reopening, which shows
        // an unchanged version brings nothing down.
        reopen(main);
        assertTrue(ContactsManager.getInstance().getCompanyContacts().isEmpty());
        // A version the app has not seen brings the book again.
        main.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(Utility.PREF_KEY_VCARD_VERSION, "0").commit();
        reopen(main);
        assertEquals(4, ContactsManager.getInstance().getCompanyContacts().size());
        assertEquals(Arrays.asList("A", "Alice Chen", "B", "Bob Lin", "C", "Carol Wu", "R", "Reception"),
                Screens.texts(main.findViewById(R.id.contactsList)));
    }

    @Test
    public void companyTablesSharedByProviderAndStorages() {
        openContactsTab();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String tables = "content://" + CompanyContactProvider.AUTHORITY + "/";
        List<String> names = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse(tables + CompanyContactProvider.COMPANY_TABLE_NAME),
                new String[]{CompanyContactProvider.KEY_NAME}, null, null, CompanyContactProvider.KEY_NAME + " DESC")) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        assertEquals(Arrays.asList("Reception", "Carol Wu", "Bob Lin", "Alice Chen"), names);

        // A storage in use while the provider writes, then one storage closed.
        CompanyContactsStorage storage = CompanyContactsStorage.getInstance();
        ContentValues favourite = new ContentValues();
        favourite.put(CompanyContactProvider.KEY_NAME_AND_EXT, "BobLin_202");
        // The insert goes through the provider while the storage instance is open. The storage
        // still reads four rows, and after close getInstance() again reads four. The favourites
        // storage sees the provider's row, so provider and storages read the same tables.
        resolver.insert(Uri.parse(tables + CompanyContactProvider.FAVO_COMPANY_TABLE_NAME), favourite);
        assertEquals(4, storage.queryAllCompanyContacts().size());
        storage.close();
        assertEquals(4, CompanyContactsStorage.getInstance().queryAllCompanyContacts().size());
        assertEquals(Arrays.asList("BobLin_202"), FavoriteCompanyContactsStorage.getInstance().queryAllFavoriteCompanyContacts());
    }

    /**
     * Logs in (ext 201, per the class comment) and selects tab 0, the contacts list.
     */
    private LinphoneMainActivity openContactsTab() {
        LinphoneMainActivity main = app.logIn();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        app.run();
        return main;
    }

    /** The user opens the search screen and comes back to the main screen. */
    private void reopen(LinphoneMainActivity main) {
        // Finishing the search screen returns to main, where the version check happens.
        actionBar(main).findViewById(R.id.search_icon).performClick();
        app.run().finish();
        app.run();
    }

    /** Adds a contact to the device's address book, as its contacts app would. */
    private static void addToAddressBook(String first, String last, String mobile) {
        // Inserting an empty raw contact yields its id. The name and phone data rows attach to it
        // through RAW_CONTACT_ID. Each test calls this before logging in.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, raw);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, first + " " + last);
        name.put(StructuredName.GIVEN_NAME, first);
        name.put(StructuredName.FAMILY_NAME, last);
        resolver.insert(Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, raw);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, mobile);
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(Data.CONTENT_URI, phone);
    }

    private static List<String> numbers(LinphoneContact contact) {
        List<String> numbers = new ArrayList<>();
        for (LinphoneNumberOrAddress noa : contact.getNumbersOrAddresses()) {
            // Any number not flagged as a company number is labelled "mobile", whatever its phone
            // type.
            numbers.add(noa.getValue() + (noa.isCompanyNumber() ? " work" : " mobile"));
        }
        return numbers;
    }

    private static View actionBar(Activity activity) {
        // Only AppCompatActivity screens work here, since the cast fails otherwise. The result is
        // the custom view holding the tab, action, search and done icons.
        return ((AppCompatActivity) activity).getSupportActionBar().getCustomView();
    }

    private static Fragment fragment(Activity activity) {
        // Uses the platform fragment manager. Tests call onActivityResult on this fragment
        // directly to hand it camera and gallery results.
        return activity.getFragmentManager().findFragmentById(R.id.frame);
    }

}
