/*
 * Builds its view in code with no layout file: a padded TextView holding the credits string inside
 * a ScrollView, so text longer than the screen scrolls.
 */
package org.linphone.newstyle.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.linphone.R;

/**
 * The credits page: the open-source software the app is built on (R.string.credits_text).
 */
public class CreditsFragment extends Fragment {
    public static CreditsFragment newInstance() {
        return new CreditsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        // setPadding takes pixels, so the margin is 32 raw pixels on every side whatever the
        // screen density.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.credits_text);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(text);
        return scroll;
    }
}
