package org.linphone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import contacts.AddressBookProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): Robolectric creates the application from the manifest, and AppHost
 * launches LaunchActivity with the launcher intent, its data from -Dapp.data (a tel:, sip: or
 * https link), and runs the app until it waits for the user. Each screen that opens is printed
 * with its visible texts and saved as target/screens/N-Screen.png. The name does not end in Test,
 * so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final File SCREENS = new File("target/screens");
    private int screens;

    @Test
    public void start() {
        File[] earlier = SCREENS.listFiles();
        for (File file : earlier == null ? new File[0] : earlier) file.delete();
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        Activity waiting = AppHost.launch(System.getProperty("app.data"), this::show);
        System.out.println("Waiting for the user: " + (waiting == null ? "no screen" : waiting.getClass().getName()));
    }

    private void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("  screenshot " + file);
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
