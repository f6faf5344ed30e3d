/*
 * Holds a resource's average rating and rating count as strings, built by
 * ReviewAverageJSONParserTask from the server reply.
 */
package it.smart21.android.sdk.reviews.models;

import it.smart21.android.sdk.reviews.utils.StringUtils;

public class ReviewAverage {
    private String uid;
    private String avg_rating;
    private String count_rating;

    public ReviewAverage(String uid, String avg_rating, String count_rating) {
        this.uid = uid;
        this.avg_rating = avg_rating;
        this.count_rating = count_rating;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Returns "0.0" when the stored value fails StringUtils.isValidString, so callers always get a
     * string to show.
     */
    public String getAvg_rating() {
        if(!StringUtils.isValidString(avg_rating)) return "0.0";
        return avg_rating;
    }

    public void setAvg_rating(String avg_rating) {
        this.avg_rating = avg_rating;
    }

    /**
     * Also falls back to "0.0", not "0", when the stored count fails isValidString.
     */
    public String getCount_rating() {
        if(!StringUtils.isValidString(count_rating)) return "0.0";
        return count_rating;
    }

    public void setCount_rating(String count_rating) {
        this.count_rating = count_rating;
    }

    @Override
    public String toString() {
        // Prints the raw fields, not the getter fallbacks, so a null average appears here as null.
        return "ReviewAverage{" +
                "uid='" + uid + '\'' +
                ", avg_rating='" + avg_rating + '\'' +
                ", count_rating='" + count_rating + '\'' +
                '}';
    }
}
