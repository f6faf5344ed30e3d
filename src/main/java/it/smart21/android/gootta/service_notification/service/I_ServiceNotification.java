package it.smart21.android.gootta.service_notification.service;

import android.content.Context;

import it.smart21.android.gootta.service_notification.models.Subscription;

import org.json.JSONArray;

/**
 * Declares the service used to make some HTTP requests
 */
public interface I_ServiceNotification {

    // success and failure http codes
    String SUCCESS_CODE = "200";
    String FAIL_CODE = "404";

    // identifiers of some function used in the callback
    int GET_ALL_CODE = 20;
    int PUBLISH_CODE = 30;
    int SUBSCRIBE_CODE = 40;
    int SEND_PUSH_CODE = 50;
    int GET_SUBSCRIPTIONS_BY_SUBSCRIBER = 60;
    int DELETE_CODE = 70;

    /** I_ServiceNotification Methods:
     ** getAll
     ** publish
     ** subscribe
     ** sendPush
     ** getSubscriptionsBySubscriber
     ** delete
     **/

    void getAll(OnHttpGETListener callback);

    void publish(OnHttpGETListener callback, Subscription subscription);

    void subscribe(Context context, OnHttpGETListener callback, JSONArray subscriptions);

    void sendPush(Context context, OnHttpGETListener callback, JSONArray subscribers);

    void getSubscriptionsBySubscriber(OnHttpGETListener callback, String subscriber, String app_id);

    void delete(OnHttpGETListener callback, String app_id, String subscriber, String channel);
}
