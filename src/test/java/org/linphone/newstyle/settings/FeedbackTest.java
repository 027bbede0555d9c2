/*
 * Fills the feedback form and follows it to the mail the app starts, then opens the zipped logs it
 * attached. A fake mail app is registered for ACTION_SEND so that the send intent has a target.
 * The app's log file is emptied first, so that the issue text found in the zip can only have been
 * logged by this run. The zip is built and the mail is started asynchronously, which is why the
 * test waits for the started activity.
 */
package org.linphone.newstyle.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.R;
import org.linphone.Screens;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Feedback: the form needs the company and the issue; the mail to support carries it and the zipped logs. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void feedbackNeedsItsRequiredFieldsAndOpensAMailWithTheZippedLogs() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Activity main = app.logIn();
        // The app's own log, emptied of earlier runs: it goes on with what the app logs from here.
        new FileOutputStream(new File(Environment.getDataDirectory(), "data/" + ctx.getPackageName() + "/files/logs/app.log")).close();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Without an activity that resolves ACTION_SEND, the app would have no mail client to
        // start.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), mailApp);

        Screens.tap(app.openSettings(main), R.string.pref_about_key);
        // The feedback entry sits on the page opened from the about entry, so the second
        // openSettings works on that screen.
        Screens.tap(app.openSettings(app.run()), R.string.pref_feedback_key);
        Dialog form = ShadowDialog.getLatestDialog();
        Button submit = form.findViewById(R.id.dialog_feed_back_submit_button);
        ((EditText) form.findViewById(R.id.dialog_feed_back_company_name_edit)).setText("Example Co");
        // With only the company filled in, the form is not yet complete.
        assertFalse(submit.isEnabled());
        ((EditText) form.findViewById(R.id.dialog_feed_back_content_edit)).setText("No ring tone");
        // Filling in the issue as well enables submit.
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The mail is started only after the logs are zipped, off the main thread, so the test
        // polls until an activity is queued.
        Screens.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@uc-support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("No ring tone"));
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is shared as a content URI from the app's file provider, and it points at
        // logs.zip in the cache directory.
        assertEquals("content://com.acer.abuc.fileprovider/cache/logs.zip", attachment.toString());
        // The file behind that URI, read straight from the app's cache directory.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(ctx.getCacheDir(), "logs.zip")))) {
            // Beside the log files rolled over before.
            String appLog = null;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // On a ZipInputStream, readAllBytes stops at the end of the current entry, so this
                // reads app.log alone.
                if (entry.getName().equals("app.log")) appLog = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
            // If no app.log entry exists, appLog stays null and the test fails here.
            assertTrue(appLog.contains("No ring tone"));
        }
    }
}
