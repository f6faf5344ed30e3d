/*
 * Holds one channel subscription: who subscribes, to which channel, and around which point and
 * radius. It also carries display data (label, image, enabled flag) used by the list adapter. The
 * stored Context is used to read the tenant string resource, which getSubscriber folds into a
 * subscriber URI. getAsUrlParameters turns the set fields into a query string.
 */
package it.smart21.android.gootta.service_notification.models;

import android.content.Context;
import android.net.Uri;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.utils.StringUtils;

public class Subscription {

    /**
     * Needed by getSubscriber to read the tenant resource. toString prints it as well.
     */
    private Context context;
    private String appId;
    private String subscriber;
    private double lat;
    private double lon;
    private int radius;
    private String channel;
    private String imagePath;
    private String channelLabel;
    private boolean enabled;

    public Subscription(Context context) {
        this.context = context;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSubscriber() {
        return "subscriptors://" + context.getString(R.string.tenant) + "/users/" + subscriber;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getChannelLabel() {
        return channelLabel;
    }

    public void setChannelLabel(String channelLabel) {
        this.channelLabel = channelLabel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAsUrlParameters() {
        String urlParams = "";
        if (StringUtils.isValidString(getAppId())) {
            // app_id and subscriber are appended without encoding, unlike channel, so their
            // characters reach normalizeParameters unchanged.
            urlParams += "app_id=" + getAppId() + "&";
        }
        // The raw field is tested instead of getSubscriber, because the built URI always has text
        // even when no subscriber is set.
        if (StringUtils.isValidString(subscriber)) {
            urlParams += "subscriber=" + getSubscriber() + "&";
        }
        // Zero means unset for lat, lon and radius. A point exactly on the equator or the prime
        // meridian, or a radius of 0, is therefore left out.
        if (getLat()!=0) {
            urlParams += "lat=" + getLat() + "&";
        }
        if (getLon()!=0) {
            urlParams += "lon=" + getLon() + "&";
        }
        if (getRadius()!=0) {
            urlParams += "radius=" + getRadius() + "&";
        }
        if (StringUtils.isValidString(getChannel())) {
            // Uri.encode turns spaces into %20. For example, channel "news local" becomes
            // channel=news%20local.
            urlParams += "channel=" + Uri.encode(getChannel()) + "&";
        }

        urlParams = StringUtils.normalizeParameters(urlParams);
        return urlParams;
    }

    @Override
    public String toString() {
        return "Subscription{" +
                "context=" + context +
                ", appId='" + appId + '\'' +
                ", subscriber='" + subscriber + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", radius=" + radius +
                ", channel='" + channel + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", channelLabel='" + channelLabel + '\'' +
                ", enabled=" + enabled +
                '}';
    }
}
