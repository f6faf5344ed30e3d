/*
 * Holds one review as plain string fields and turns it into a URL query string for the save
 * request. Every field is a String, including rating and approved, so nothing here parses numbers.
 * ReviewJSONParserTask fills instances from server JSON through the setters, and
 * ReviewServiceImpl.saveReview sends an instance out through getAsUrlParameters.
 */
package it.smart21.android.sdk.reviews.models;

import it.smart21.android.sdk.reviews.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Review {
    private String uid;
    private String createdOn;
    private String text;
    private String rating;
    private String createdBy;
    private String emailCreatedBy;
    private String forResourceId;
    private String resourceType;
    private String appId;
    private String approved;
    private String emailAdmin;

    /**
     * Leaves every field null. ReviewJSONParserTask then sets each field it reads, using an empty
     * string where a key is missing.
     */
    public Review() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getEmailCreatedBy() {
        return emailCreatedBy;
    }

    public void setEmailCreatedBy(String emailCreatedBy) {
        this.emailCreatedBy = emailCreatedBy;
    }

    public String getForResourceId() {
        return forResourceId;
    }

    public void setForResourceId(String forResourceId) {
        this.forResourceId = forResourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public String getEmailAdmin() {
        return emailAdmin;
    }

    public void setEmailAdmin(String emailAdmin) {
        this.emailAdmin = emailAdmin;
    }

    /**
     * Appends key=value& for each field that passes StringUtils.isValidString, in this fixed
     * order, so a skipped field leaves no key at all. Each value is passed through encode before
     * it is concatenated. Example: if only text "good job" and rating "4" are set and both pass
     * the check, the string handed to normalizeParameters is text=good%20job&rating=4& with the
     * trailing ampersand still present.
     */
    public String getAsUrlParameters(){
        String parameters = "";
        if(StringUtils.isValidString(getUid())) parameters += "uui="+encode(getUid())+"&";
        if(StringUtils.isValidString(getCreatedOn())) parameters += "created_on="+encode(getCreatedOn())+"&";
        if(StringUtils.isValidString(getText())) parameters += "text="+encode(getText())+"&";
        if(StringUtils.isValidString(getRating())) parameters += "rating="+encode(getRating())+"&";
        if(StringUtils.isValidString(getCreatedBy())) parameters += "created_by="+encode(getCreatedBy())+"&";
        if(StringUtils.isValidString(getEmailCreatedBy())) parameters += "email_created_by="+encode(getEmailCreatedBy())+"&";
        if(StringUtils.isValidString(getForResourceId())) parameters += "for_resource_id="+encode(getForResourceId())+"&";
        if(StringUtils.isValidString(getResourceType())) parameters += "resource_type="+encode(getResourceType())+"&";
        if(StringUtils.isValidString(getAppId())) parameters += "app_id="+encode(getAppId())+"&";
        if(StringUtils.isValidString(getApproved())) parameters += "approved="+encode(getApproved())+"&";
        if(StringUtils.isValidString(getEmailAdmin())) parameters += "email_admin="+encode(getEmailAdmin())+"&";
        // The raw string ends in '&' whenever at least one field was added, and is empty when none
        // was. The caller receives whatever normalizeParameters makes of it.
        return StringUtils.normalizeParameters(parameters);
    }

    /**
     * String.valueOf turns a null into the text "null" instead of throwing. Every JVM must support
     * UTF-8, so the checked exception is only wrapped and is not expected to occur.
     */
    private static String encode(String value) {
        try {
            // A space goes as %20: normalizeParameters turns the "+" of URLEncoder into a literal plus.
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
