package it.smart21.android.gootta.service_notification.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.service_notification.models.Subscription;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the answer of get_subscriptions_for_subscriber, a JSON array of envelopes
 * [{"code":"200","message":[{"app_id","subscriber","lat","lon","radius","channel","enabled"}]}],
 * into Subscription objects off the UI thread, then hands the list to the callback on the UI
 * thread.
 */
public class SubscriptionsBySubscriberJSONParserTask extends AsyncTask<String, List<Subscription>, List<Subscription>> {

    /**
     * Variables
     */
    private static final String TAG = SubscriptionsBySubscriberJSONParserTask.class.getName();
    private Context context;
    private OnJSONParsedCallback<List<Subscription>> callback;

    /**
     * Constructor
     * @param context context
     * @param passedCallback passed callback
     */
    public SubscriptionsBySubscriberJSONParserTask(Context context, OnJSONParsedCallback<List<Subscription>> passedCallback) {
        super();

        this.context = context;
        callback = passedCallback;
    }

    /**
     * Do in background
     * @param params array parameters
     * @return List<Subscription>, empty when nothing could be parsed
     */
    @Override
    protected List<Subscription> doInBackground(String... params) {
        List<Subscription> mSubscriptionsList = new ArrayList<>();
        try {
            JSONArray rootJSON = new JSONArray(params[0]);
            Log.i(TAG, "rootJSON == " + rootJSON.toString());

            for (int i = 0; i < rootJSON.length(); i++) {
                JSONObject currentJSONObject = rootJSON.getJSONObject(i);
                // Only envelopes whose "code" reads as "200" add items.
                if (!"200".equals(currentJSONObject.optString("code"))) {
                    continue;
                }
                JSONArray jsonObjectMessage = currentJSONObject.optJSONArray("message");
                if (jsonObjectMessage == null) {
                    Log.e(TAG, "cannot retrieve jsonMessage.");
                    continue;
                }
                for (int j = 0; j < jsonObjectMessage.length(); j++) {
                    JSONObject jsonSubscription = jsonObjectMessage.optJSONObject(j);
                    if (jsonSubscription == null) {
                        continue;
                    }
                    Subscription subscription = new Subscription(context);
                    subscription.setAppId(jsonSubscription.optString("app_id", ""));
                    subscription.setSubscriber(getUsername(jsonSubscription.optString("subscriber", "")));
                    subscription.setLat(jsonSubscription.optDouble("lat", 0));
                    subscription.setLon(jsonSubscription.optDouble("lon", 0));
                    subscription.setRadius(jsonSubscription.optInt("radius", 0));
                    subscription.setChannel(jsonSubscription.optString("channel", ""));
                    subscription.setEnabled(jsonSubscription.optBoolean("enabled"));
                    mSubscriptionsList.add(subscription);
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return mSubscriptionsList;
    }

    /**
     * Subscription.getSubscriber adds the "subscriptors://tenant/users/" prefix itself, so only the
     * username after "/users/" is kept.
     */
    private String getUsername(String subscriber) {
        int index = subscriber.lastIndexOf("/users/");
        if (index >= 0) {
            return subscriber.substring(index + "/users/".length());
        }
        return subscriber;
    }

    /**
     * On post execute
     * @param result result
     */
    @Override
    protected void onPostExecute(List<Subscription> result) {
        super.onPostExecute(result);

        // Runs on the UI thread.
        callback.onJSONParsed(result);
    }
}
