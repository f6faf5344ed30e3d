/*
 * Holds a resource's uid and its paradise point count kept as a string. The count getter returns
 * "0" whenever StringUtils.isValidString rejects the stored value, while toString prints the raw
 * field.
 */
package it.smart21.android.gootta.service_paradise_point.models;

import it.smart21.android.sdk.reviews.utils.StringUtils;

/**
 * Paradise Point model
 */
public class ParadisePoint {

    /**
     * Variables
     */
    private String uid;

    private String paradise_point;

    /**
     * Constructor
     * @param uid uid
     * @param paradise_point paradise point
     */
    public ParadisePoint(String uid, String paradise_point) {
        this.uid = uid;
        this.paradise_point = paradise_point;
    }

    // getter & setter
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getParadisePointCount() {
        return (StringUtils.isValidString(paradise_point)) ? paradise_point : "0";
    }

    public void setParadisePointCount(String count_rating) {
        this.paradise_point = count_rating;
    }

    /**
     * On print the object
     * @return object string
     */
    @Override
    public String toString() {
        // Uses the raw field, so a null count prints as "null" here rather than the "0" the getter
        // gives.
        return "ParadisePoint{" +
                "uid='" + uid + '\'' +
                ", paradise_point='" + paradise_point + '\'' +
                '}';
    }

}
