/*
 * Stand-in for Branch's deep-link client (io.branch.sdk.android:library). The real client resolves
 * a link's data on Branch's servers, which no run here may reach. This one reads it from the link
 * itself: the query parameters of the data URI of the intent that started the current activity,
 * with "+clicked_branch_link" true. Each intent hands over its link once, as a link click starts
 * one session; without a link the data holds only "+clicked_branch_link" false.
 */
package io.branch.referral;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch implements Application.ActivityLifecycleCallbacks {
    private static Branch instance;

    private Activity currentActivity;
    private Intent handledIntent;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    /** Made by BranchApp when the app starts; null before that, as in the real client. */
    public static Branch getInstance() {
        return instance;
    }

    static Branch getAutoInstance(Application app) {
        instance = new Branch();
        app.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public void initSession(BranchReferralInitListener listener) {
        Activity activity = currentActivity;
        initSession(listener, activity != null ? activity.getIntent().getData() : null, activity);
    }

    public void initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
        Intent intent = activity != null ? activity.getIntent() : null;
        String query = data != null ? data.getEncodedQuery() : null;
        boolean clicked = query != null && !query.isEmpty() && (intent == null || intent != handledIntent);
        JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", clicked);
            if (clicked) {
                handledIntent = intent;
                // Read raw: Uri.getQueryParameter encodes the "$" of the names and misses them.
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(Uri.decode(eq < 0 ? pair : pair.substring(0, eq)),
                            eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        listener.onInitFinished(params, null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
