/*
 * Shows one settings screen chosen by the SettingsContainerState passed in the "state" intent
 * extra. onCreate sets the action bar title for that state, builds the matching fragment and adds
 * it to R.id.frame, and closes the activity if no state was passed. The home arrow and the help
 * fragment's cancel button both go back. displayAccountSettings puts an account preferences
 * fragment into the same frame. onActivityResult calls logout on the shown SettingsNestedFragment
 * when a result for CHANGE_PWD_REQUEST_CODE comes back with RESULT_OK.
 */
package org.linphone.newstyle.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import org.linphone.AccountPreferencesFragment;
import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.SettingsFragment;
import org.linphone.newstyle.BaseActivity;
import org.linphone.newstyle.util.Utility;

public class SettingsContainerActivity extends BaseActivity implements HelpFragment.OnButtonClickListener {

    private SettingsContainerState mState;

    /**
     * onActivityResult matches this request code to detect that a password change finished.
     */
    public static final int CHANGE_PWD_REQUEST_CODE = 3333;

    private int mMenuKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        applyStatusBarMargin(findViewById(R.id.container));

        getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

        // getSerializableExtra gives null when the extra is absent, which leaves fragment null
        // below and finishes the activity.
        mState = (SettingsContainerState) getIntent().getSerializableExtra("state");
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        Fragment fragment = null;

        if (mState != null) {
            Bundle args = new Bundle();
            switch (mState) {
                case ABOUT_SELECT:
                    getSupportActionBar().setTitle(R.string.about);
                    fragment = new SettingsNestedFragment();
                    args.putInt("NESTED_KEY", SettingsNestedFragment.PREF_ABOUT);// pass about menu key 4 to SettingsNestedFragment
                    fragment.setArguments(args);
                    break;

                case HELP_SELECT:
                    fragment = HelpFragment.newInstance();
                    getSupportActionBar().setTitle(R.string.pref_help_title);
                    // The help screen hides the action bar, so the title set just above is not
                    // visible there.
                    getSupportActionBar().hide();
                    LogEvents.logEvent(this, LogEvents.EVENT_CLICK_HELP, LogEvents.KEY_NULL, -1);
                    break;

                case EULA_SELECT:
                    fragment = HelpFragment.newEULAInstance();
                    getSupportActionBar().setTitle(R.string.pref_enduser_license_title);
                    break;

                case LINPHONE_SETTINGS_SELECT:
                    fragment = new SettingsFragment();
                    break;

                case CHANGE_PASSWORD_FRAGMENT:
                    getSupportActionBar().setTitle(R.string.pref_change_your_password);
                    fragment = new SettingsChangePwFragment();
                    break;

                case CREDITS_SELECT:
                    getSupportActionBar().setTitle(R.string.pref_credits_title);
                    fragment = CreditsFragment.newInstance();
                    break;
                case VOICE_SELECT:
                    getSupportActionBar().setTitle(getString(R.string.change_voice_mode));
                    fragment = VoiceFragment.newInstance();
                    break;
            }

        }
        // Every enum branch assigns a fragment, so this case is reached when no state was passed.
        // The return keeps the transaction and the action bar setup from running on a finishing
        // activity.
        if (fragment == null) {
            finish();
            return;
        }
        // add, not replace, so a fragment added later by displayAccountSettings stacks on top of
        // this one in the same frame.
        tran.add(R.id.frame, fragment).commit();

        // Turns on the home arrow, which onOptionsItemSelected maps to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The account index goes to the fragment through the "Account" argument. The fragment is added
     * into R.id.frame, so the fragment already there stays underneath it.
     */
    public void displayAccountSettings(int nbAccount) {
        Bundle args = new Bundle();
        args.putInt("Account", nbAccount);
        AccountPreferencesFragment settingsFragment = new AccountPreferencesFragment();
        settingsFragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.frame, settingsFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHANGE_PWD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Fragment f = getFragmentManager().findFragmentById(R.id.frame);
            // Uses an exact class comparison, so a subclass of SettingsNestedFragment would not be
            // logged out.
            if (f.getClass().equals(SettingsNestedFragment.class)) {
                ((SettingsNestedFragment) f).logout();
            }
        }
    }

    @Override
    public void onCancelBtnClicked() {
        onBackPressed();
    }

    /**
     * Each constant selects one branch of the switch in onCreate and so one fragment and title.
     */
    public enum SettingsContainerState {
        ABOUT_SELECT,
        HELP_SELECT,
        EULA_SELECT,
        LINPHONE_SETTINGS_SELECT,
        CHANGE_PASSWORD_FRAGMENT,
        CREDITS_SELECT,
        VOICE_SELECT
    }

}
