/*
 * Completes the login-done step, then immediately returns USER_ACCESS_OK and closes. On create it
 * sends an analytics screen view tagged with the logged-in username and starts an asynchronous SMS
 * verification check for that user and this app. When a usable response arrives it is parsed on a
 * background task, and the parsed boolean is saved to storage.
 */
package it.smart21.android.gootta.activities;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.activities.AccessAppDoneActivity;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_sms_verification.service.OnHttpGETListener;
import it.smart21.android.gootta.service_sms_verification.tasks.IsVerifiedJSONParserTask;
import it.smart21.android.gootta.service_sms_verification.tasks.OnJSONParsedCallback;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

public class GoottaAccessAppDoneActivity extends AccessAppDoneActivity {

    private static final String TAG = GoottaAccessAppDoneActivity.class.getName();

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported to Google Analytics to match the activity's visible
        // lifetime.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void googleAnalyticsInit() {
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);

        // Set screen name.
        if (t != null) {
            String screenName = "AccessToApp - Login done";
            t.setScreenName(screenName);

            // User logged
            String s = null;
            // With no user logged in, the uid stays null.
            if (FUtils.getUserLogged(this) != null)
                s = FUtils.getUserLogged(this).getUsername();

            t.send(new HitBuilders.ScreenViewBuilder()
                    .set("&uid", s)
                    .build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The screen view is sent explicitly here, before the check and finish.
        googleAnalyticsInit();

        // The check only starts the request; the result is set and the activity finished without
        // waiting for the reply.
        checkSMSVerification();
        setResult(FUtils.USER_ACCESS_OK);
        finish();
    }

    private void checkSMSVerification() {
        String userId = FUtils.getUserLogged(getApplicationContext()).getUsername();
        String appId = getString(R.string.app_name);
        try {
            MyApp.getInstance().getSMSVerificationService().isVerified(new OnHttpGETListener() {
                @Override
                public void onHttpGETDone(String response, int requestCode) {
                    // A null response, or one containing "404" anywhere, is skipped and nothing is
                    // saved.
                    if (response != null && !response.contains("404")) {
                        IsVerifiedJSONParserTask task = new IsVerifiedJSONParserTask(getBaseContext(), onIsVerifiedJSONParsedCallback);
                        task.execute(new String[]{response});
                    }
                }
            }, userId, appId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the parsed verification flag and persists it through Utils.
     */
    private OnJSONParsedCallback onIsVerifiedJSONParsedCallback = new OnJSONParsedCallback<Boolean>() {
        @Override
        public void onJSONParsed(Boolean isVerified) {
            Utils.saveSMSVerificationOnStorage(GoottaAccessAppDoneActivity.this, isVerified);
        }
    };
}
