/*
 * Shows the bundled end-user license as HTML and records the user's answer under legal_terms_agree
 * in the shared preferences file. Agreeing stores true and opens the main activity with the data
 * URI of the intent that started this screen. Disagreeing stores false and only closes the screen.
 */
package org.linphone.newstyle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.linphone.R;

public class LegalTermsActivity extends BaseActivity {

    TextView mAgree;
    TextView mDisagree;

    private ActionBar mActionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal_terms);

        mAgree = findViewById(R.id.legal_terms_agree);
        // Clicks are dropped while another window covers the view, so an overlay cannot get an
        // agreement the user did not see.
        mAgree.setFilterTouchesWhenObscured(true);
        mAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE).edit();
                spe.putBoolean("legal_terms_agree", true);
                // commit() writes synchronously, so the answer is saved before this screen
                // finishes.
                spe.commit();
                // Only the data URI is forwarded; the action and extras of the starting intent are
                // not passed on.
                startActivity(new Intent().setClass(LegalTermsActivity.this, LinphoneMainActivity.class).setData(getIntent().getData()));
                finish();
            }
        });

        mDisagree = findViewById(R.id.legal_terms_disagree);
        mDisagree.setFilterTouchesWhenObscured(true);
        mDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor spe = getApplicationContext().getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE).edit();
                spe.putBoolean("legal_terms_agree", false);
                spe.commit();
                finish();
            }
        });

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setTitle(R.string.pref_enduser_license_title);

        WebView webView = findViewById(R.id.legal_terms_view);
        applyStatusBarMargin(webView);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        // The raw resource is copied byte by byte into memory. toString then decodes it with the
        // platform default charset, which on Android is UTF-8.
        InputStream inputStream = this.getResources().openRawResource(R.raw.eula);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            int i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed again here in case reading failed before the close in the try;
            // errors from this close are ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // This is loaded after reading ends, so if reading failed partway, the part read so far is
        // shown.
        webView.loadDataWithBaseURL(null, byteArrayOutputStream.toString(), "text/html", "utf-8", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the stored one, so Agree forwards the latest data URI.
        if (intent != null) {
            setIntent(intent);
        }
    }

    // Back is ignored; the user has to agree or disagree
    @Override
    public void onBackPressed() {
    }

}
