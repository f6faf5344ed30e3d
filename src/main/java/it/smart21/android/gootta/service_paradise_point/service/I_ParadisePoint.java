/*
 * Declares the paradise point lookup plus the request code and HTTP status strings shared by
 * implementation and callers.
 */
package it.smart21.android.gootta.service_paradise_point.service;

/**
 * Interface
 */
public interface I_ParadisePoint {
    /**
     * Variables
     */
    int GET_PARADISE_POINT_CODE = 1;
    String SUCCESS_CODE = "200";
    String FAIL_CODE_RESULT_NOT_FOUND = "404";

    // get
    void getGetParadisePoint(OnHttpGETListener callback, String forResourceId, String appId);

}
