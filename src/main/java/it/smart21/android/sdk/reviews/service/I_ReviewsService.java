/*
 * Declares the reviews service contract along with the codes and keys its callers share. Each
 * method reports back through an OnHttpGETListener and passes one of the int request codes, so a
 * single listener can tell which request finished.
 */
package it.smart21.android.sdk.reviews.service;

import it.smart21.android.sdk.reviews.models.Review;

import java.io.Serializable;

public interface I_ReviewsService extends Serializable {
    /**
     * Both parser tasks compare each JSON item's "code" string against this value, and only
     * matching items are parsed.
     */
    public final static String SUCCESS_CODE = "200";
    /**
     * These int codes come back as the second argument of onHttpGETDone. GET_REVIEWS_CODE serves
     * both getReviews and getReviewsForResourceId, so a listener cannot tell those two apart by
     * code.
     */
    public final static int SAVE_REVIEW_CODE = 1;
    public final static String SAVE_REVIEW_FAIL_CODE = "403";
    public final static int GET_REVIEWS_CODE = 2;
    public final static String GET_REVIEWS_FAIL_CODE = "404";
    public final static int GET_AVERAGE_CODE = 3;
    public final static String GET_REVIEW_AVERAGE_FAIL_CODE = "404";
    public final static String RESPONSE_MESSAGE = "message";
    public final static String RESPONSE_MESSAGE_IT = "message_it";
    public final static int REQUEST_ADD_REVIEW_ACTIVITY = 900;
    public final static String BUNDLE_REVIEWS_SERVICE = "BUNDLE_REVIEWS_SERVICE";
    public final static String RESOURCE_TYPE_USER = "User";
    public final static String RESULT_ADD_REVIEW_MESSAGE = "RESULT_ADD_REVIEW_MESSAGE";
    public final static String TARGET_USER = "TARGET_USER";
    public final static String LOGGED_USER= "LOGGED_USER";

    /**
     * Approval states are ints here, while Review keeps approved as a string.
     */
    public final static int APPROVATION_STATUS_UNDEFINED = -1;
    public final static int APPROVATION_STATUS_NOT_APPROVED = 0;
    public final static int APPROVATION_STATUS_APPROVED = 1;

    public abstract void saveReview(OnHttpGETListener callback, Review review);

    public abstract void getReviews(OnHttpGETListener callback);

    public abstract void getReviewsForResourceId(OnHttpGETListener callback, String forResourceId, String appId);

    public abstract void getReviewAverage(OnHttpGETListener callback, String forResourceId, String appId);
}
