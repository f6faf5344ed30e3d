/*
 * Plain data holder for a notification tied to a place, with getters and setters that store and
 * return each field unchanged. The only logic is in getAsUrlParameters and encode, which turn the
 * set fields into a URL-encoded query string. toString is there for logging.
 */
package it.smart21.android.gootta.service_notification.models;

import it.smart21.android.gootta.service_notification.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Notification {

    private String uid;
    private String appId;
    private String title;
    private String description;
    private String placeId;
    /**
     * Float coordinates. A value of 0 doubles as "not set" when building URL parameters.
     */
    private float placeLat;
    private float placeLon;
    private String createdBy;
    /**
     * Kept as text. NotificationHolder parses it with the pattern yyyy-MM-dd HH:mm:ss to show
     * elapsed time.
     */
    private String timestamp;


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public float getPlaceLat() {
        return placeLat;
    }

    public void setPlaceLat(float placeLat) {
        this.placeLat = placeLat;
    }

    public float getPlaceLon() {
        return placeLon;
    }

    public void setPlaceLon(float placeLon) {
        this.placeLon = placeLon;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Appends "key=value&" in a fixed order for each field that is set. Strings are skipped when
     * StringUtils.isValidString rejects them, and coordinates are skipped when they equal exactly
     * 0, so a real 0.0 latitude or longitude is never sent. For example, uid "a1" and title "Hi"
     * with everything else unset give "uid=a1&title=Hi&", which is the string passed to
     * normalizeParameters. String values are URL-encoded as UTF-8.
     */
    public String getAsUrlParameters() {
        String urlParams = "";
        if (StringUtils.isValidString(getUid())) {
            // Each string value goes through encode, so reserved characters cannot split it into
            // extra parameters. For example, title "A&B" is sent as title=A%26B.
            urlParams += "uid=" + encode(getUid()) + "&";
        }
        if (StringUtils.isValidString(getAppId())) {
            urlParams += "app_id=" + encode(getAppId()) + "&";
        }
        if (StringUtils.isValidString(getTitle())) {
            urlParams += "title=" + encode(getTitle()) + "&";
        }
        if (StringUtils.isValidString(getDescription())) {
            urlParams += "description=" + encode(getDescription()) + "&";
        }
        if (StringUtils.isValidString(getPlaceId())) {
            urlParams += "place_id=" + encode(getPlaceId()) + "&";
        }
        if (getPlaceLat()!=0) {
            // Coordinates are not encoded but converted with float-to-string. For example, 45.5f
            // becomes "45.5", and very small values such as 0.00001f come out in exponent form as
            // 1.0E-5.
            urlParams += "place_lat=" + getPlaceLat() + "&";
        }
        if (getPlaceLon()!=0) {
            urlParams += "place_lon=" + getPlaceLon() + "&";
        }
        if (StringUtils.isValidString(getCreatedBy())) {
            urlParams += "created_by=" + encode(getCreatedBy()) + "&";
        }
        if (StringUtils.isValidString(getTimestamp())) {
            // The spaces and colons in the timestamp are percent-encoded, so a part like "10:30"
            // is sent as 10%3A30.
            urlParams += "timestamp=" + encode(getTimestamp()) + "&";
        }

        // The built string, trailing & included, goes to normalizeParameters, and its result is
        // returned. With no field set, an empty string is passed.
        urlParams = StringUtils.normalizeParameters(urlParams);
        return urlParams;
    }

    private static String encode(String value) {
        try {
            // A space goes as %20: normalizeParameters turns the "+" of URLEncoder into a literal plus.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback of returning the raw value
            // is not expected to run.
            return value;
        }
    }

    @Override
    public String toString() {
        // Prints every field, including unset ones as null or 0.0, which shows what
        // getAsUrlParameters will skip.
        return "Notification{" +
                "uid='" + uid + '\'' +
                ", appId='" + appId + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", placeId='" + placeId + '\'' +
                ", placeLat=" + placeLat +
                ", placeLon=" + placeLon +
                ", createdBy='" + createdBy + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
