package it.smart21.android.gootta.service_user_properties.service;

import it.smart21.android.gootta.service_user_properties.models.UserProperty;

/**
 * Each call reports the raw server text through OnHttpGETListener rather than a parsed result.
 */
public interface I_UserPropertiesService {

    /**
     * Status codes are kept as strings.
     */
    String SUCCESS_CODE = "200";
    String NOT_FOUND_CODE = "404";
    String FORBIDDEN_CODE = "403";



    void get(OnHttpGETListener callback, UserProperty userProperty);
    /**
     * Save user property.
     *
     * Sends the given user property with the function f and returns the
     * server response through the callback.
     *
     * @param callback
     * @param f
     * @param userProperty
     */
    void save(OnHttpGETListener callback, String f, UserProperty userProperty);


    /**
     * Values for the f argument of save, which sends them as the f query parameter.
     */
    String F_ADD_PROPERTY = "addProperty";
    String F_UPDATE_VAT_NUMBER = "updateVatNumber";
    String F_UPDATE_USER_TAX_CODE = "updateUserTaxCode";
    String F_UPDATE_MOBILE_PHONE_NUMBER = "updateMobilePhoneNumber";
    String F_UPDATE_ADDRESS = "updateAddress";
    String F_UPDATE_TYPE = "updateType";
    String F_UPDATE_CITY = "updateCity";
    String F_UPDATE_PROVINCE = "updateProvince";
}
