/*
 * create stores the licence flag in the fragment's arguments, and onCreateView reads it to pick
 * the page: the licence HTML read from a raw resource, or a close button above a WebView loading
 * the help address with the locale's language tag appended. In both cases the WebView gets weight
 * 1 and fills the height left under anything added before it.
 */
package org.linphone.newstyle.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

import org.linphone.R;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

/**
 * The help page (the online help for the device's locale, with its own close button, since the
 * host hides the action bar for it) or the licence page (R.raw.eula).
 */
public class HelpFragment extends Fragment {

    private static final String KEY_EULA = "EULA";

    public interface OnButtonClickListener {
        void onCancelBtnClicked();
    }

    public static HelpFragment newInstance() {
        return create(false);
    }

    public static HelpFragment newEULAInstance() {
        return create(true);
    }

    /**
     * The flag goes into arguments rather than a field so it survives the system re-creating the
     * fragment.
     */
    private static HelpFragment create(boolean eula) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_EULA, eula);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        WebView webView = new WebView(getActivity());
        // getArguments is set by both factories; a fragment built another way would have none
        // here.
        if (getArguments().getBoolean(KEY_EULA)) {
            webView.loadDataWithBaseURL(null, readEula(), "text/html", "utf-8", null);
        } else {
            Button close = new Button(getActivity());
            close.setText(R.string.cancel);
            // The host activity must implement OnButtonClickListener, or the cast throws when the
            // button is tapped.
            close.setOnClickListener(v -> ((OnButtonClickListener) getActivity()).onCancelBtnClicked());
            layout.addView(close);
            // The tag is appended as is: for an English-US locale the address ends in "en-US".
            webView.loadUrl(Utility.HELP_PAGE_URL + Locale.getDefault().toLanguageTag());
        }
        // Zero height with weight 1 lets the WebView take all space left under the button.
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    private String readEula() {
        try (InputStream in = getResources().openRawResource(R.raw.eula)) {
            // The "\\A" delimiter matches only the start of input, so next returns the whole
            // resource as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            Logger.e("HelpFragment", "read eula failed", e);
            // On failure an empty string is loaded, leaving the page blank.
            return "";
        }
    }
}
