/*
 * Shows one contact screen, chosen by the "state" extra of the starting intent. onCreate maps each
 * ContactContainerState to a fragment and its arguments, then adds that fragment to the frame
 * container. With no state, a company favorites selector is shown. A RESULT_OK from any activity
 * started here closes the container. If the service is not ready when the activity returns to the
 * foreground after being stopped, the container also closes.
 */
package org.linphone.newstyle.contact;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.newstyle.BaseActivity;

/**
 * Container of the new contact UI. 
 *
 */
public class ContactContainerActivity extends BaseActivity {
    public final static String TAG = "[ContactContainerActivity]";

    /**
     * These are the screens this container can show. The caller passes one as the serializable
     * "state" extra.
     */
    public enum ContactContainerState {
        PERSONAL_FAVORITE_SELECT, COMPANY_FAVORITE_SELECT,
        CONTACT_DETAIL, ADD_CONTACT, EDIT_CONTACT, SEARCH_CONTACT,
        SELECT_CONTACT_TO_EDIT
    }

    private ContactContainerState mState;
    /**
     * Only onStop sets this flag, so the service check in onStart runs when the activity returns
     * from the background but not on its first start.
     */
    private boolean mCheckLinphoneService = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        applyStatusBarMargin(findViewById(R.id.container));

        // This is null when the caller passed no "state" extra, which selects the default branch
        // below.
        mState = (ContactContainerState) getIntent().getSerializableExtra("state");

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment fragment = null;

        // The default is company favorites with no "isMultiMode" key, so the selector uses
        // whatever mode it assumes when that key is absent.
        if(mState == null){
            fragment = new ContactsSelectorFragment();
            Bundle extras = new Bundle();
            extras.putBoolean("isCompanyFavorites", true);
            fragment.setArguments(extras);
        }else{
            switch (mState){
                case PERSONAL_FAVORITE_SELECT:{
                    fragment = new ContactsSelectorFragment();
                    Bundle extras = new Bundle();
                    extras.putBoolean("isCompanyFavorites", false);
                    extras.putBoolean("isMultiMode", true);
                    fragment.setArguments(extras);
                    break;
                }

                case COMPANY_FAVORITE_SELECT:{
                    fragment = new ContactsSelectorFragment();

                    Bundle extras = new Bundle();
                    extras.putBoolean("isCompanyFavorites", true);
                    extras.putBoolean("isMultiMode", true);
                    fragment.setArguments(extras);
                    break;
                }

                // Detail and edit screens get the caller's "bundle" extra unchanged as their
                // arguments, so the caller puts the contact data there.
                case CONTACT_DETAIL:{
                    fragment = new ContactsDetailFragment();
                    fragment.setArguments(getIntent().getBundleExtra("bundle"));
                    break;
                }

                case ADD_CONTACT:{
                    fragment = new AddContactFragment();
                    break;
                }

                case EDIT_CONTACT:{
                    fragment = new AddContactFragment();
                    fragment.setArguments(getIntent().getBundleExtra("bundle"));
                    break;
                }

                case SEARCH_CONTACT:{
                    fragment = new SearchContactFragment();
                    break;
                }
                
                // Here the caller's bundle is nested under "bundle" instead of being used
                // directly, because the selector's own flags fill the top-level arguments.
                case SELECT_CONTACT_TO_EDIT: {
                    fragment = new ContactsSelectorFragment();
                    Bundle extras = new Bundle();
                    extras.putBoolean("isCompanyFavorites", false);
                    extras.putBoolean("isMultiMode", false);
                    extras.putBundle("bundle", getIntent().getBundleExtra("bundle"));
                    fragment.setArguments(extras);
                    break;
                }
            }
        }

        if(fragment == null){
            finish();
        }

        // A recreated activity (after a rotation) gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            transaction.add(R.id.frame, fragment).commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contacts_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back key. The event is still passed on to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any successful result ends this container and returns to its caller, whatever the
        // request code was.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCheckLinphoneService = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Example: the activity is stopped, then started while the service is not ready. The flag
        // is reset and the activity finishes, so no screen stays open without a working service.
        if (mCheckLinphoneService && !LinphoneService.isReady()) {
            mCheckLinphoneService = false;
            finish();
        }
    }
}
