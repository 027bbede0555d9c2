/*
 * Stand-in for Branch's BranchApp (io.branch.sdk.android:library): the Application base class that
 * starts Branch. The real client resolves links on Branch's servers, which no run here may reach.
 */
package io.branch.referral;

import android.app.Application;

public class BranchApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
    }
}
