/*
 * Holds one user's property record and turns its set fields into a URL query string. The
 * constructor fills only the app and user ids; the other fields start null and are set one by one.
 * getAsUrlParameters appends "name=value&" for each field that passes StringUtils.isValidString,
 * URL-encodes every value with encode, and passes the whole string through
 * StringUtils.normalizeParameters.
 */
package it.smart21.android.gootta.service_user_properties.models;

import it.smart21.android.gootta.service_user_properties.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserProperty {

    /**
     * Optional; it is sent as the first parameter, and only once setUid has given it a value.
     */
    private String uid;
    private String appId;
    private String userId;
    private String vatNumber;
    private String userTaxCode;
    private String mobilePhoneNumber;
    private String address;
    private String type;
    private String city;
    private String province;

    /**
     * The arguments come as userId then appId, the reverse of the order in which they are stored
     * and sent.
     */
    public UserProperty(String userId, String appId) {
        setAppId(appId);
        setUserId(userId);
    }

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public String getUserTaxCode() {
        return userTaxCode;
    }

    public void setUserTaxCode(String userTaxCode) {
        this.userTaxCode = userTaxCode;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * Field order in the output is fixed: uid, app_id, user_id, vat_number, user_tax_code,
     * mobile_phone_number, address, type, city, province. Null or empty fields are left out, so
     * with nothing set the string starts out empty.
     */
    public String getAsUrlParameters() {
        String parameters = "";
        if (StringUtils.isValidString(getUid())) {
            parameters += "uid=" + encode(getUid()) + "&";
        }
        if (StringUtils.isValidString(getAppId())) {
            parameters += "app_id=" + encode(getAppId()) + "&";
        }
        if (StringUtils.isValidString(getUserId())) {
            parameters += "user_id=" + encode(getUserId()) + "&";
        }
        if (StringUtils.isValidString(getVatNumber())) {
            parameters += "vat_number=" + encode(getVatNumber()) + "&";
        }
        if (StringUtils.isValidString(getUserTaxCode())) {
            parameters += "user_tax_code=" + encode(getUserTaxCode()) + "&";
        }
        if (StringUtils.isValidString(getMobilePhoneNumber())) {
            parameters += "mobile_phone_number=" + encode(getMobilePhoneNumber()) + "&";
        }
        if (StringUtils.isValidString(getAddress())) {
            parameters += "address=" + encode(getAddress()) + "&";
        }
        if (StringUtils.isValidString(getType())) {
            parameters += "type=" + encode(getType()) + "&";
        }
        if (StringUtils.isValidString(getCity())) {
            parameters += "city=" + encode(getCity()) + "&";
        }
        if (StringUtils.isValidString(getProvince())) {
            parameters += "province=" + encode(getProvince()) + "&";
        }
        // Each value is URL-encoded, so "&", "=" or "%" in it stay inside it; normalizeParameters
        // then only drops the final "&". Example: appId "a 1" and userId "u1" give
        // "app_id=a%201&user_id=u1".
        parameters = StringUtils.normalizeParameters(parameters);
        return parameters;
    }

    /**
     * Only called with values that passed isValidString, so value is never null here. Example:
     * "+39 055" is encoded to "%2B39+055" and then to "%2B39%20055".
     */
    private static String encode(String value) {
        try {
            // A space goes as %20: normalizeParameters turns the "+" of URLEncoder into a literal plus.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; it
            // turns the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Prints the raw values without encoding, and unset fields appear as 'null'.
        return "UserProperty{" +
                "uid='" + uid + '\'' +
                ", appId='" + appId + '\'' +
                ", userId='" + userId + '\'' +
                ", vatNumber='" + vatNumber + '\'' +
                ", userTaxCode='" + userTaxCode + '\'' +
                ", mobilePhoneNumber='" + mobilePhoneNumber + '\'' +
                ", address='" + address + '\'' +
                ", type='" + type + '\'' +
                ", city='" + city + '\'' +
                ", province='" + province + '\'' +
                '}';
    }
}
