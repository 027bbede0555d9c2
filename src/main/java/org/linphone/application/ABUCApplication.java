/*
 * Runs the Branch base class's onCreate first, then initializes ManagerFacade with the application
 * context.
 */
package org.linphone.application;

import io.branch.referral.BranchApp;

import org.linphone.manager.ManagerFacade;

public class ABUCApplication extends BranchApp {

    @Override
    public void onCreate() {
        super.onCreate();
        //early initialization of the manager facade.
        ManagerFacade.init(getApplicationContext());
    }
}
