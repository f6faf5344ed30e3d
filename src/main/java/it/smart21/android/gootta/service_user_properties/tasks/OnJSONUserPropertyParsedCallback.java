/*
 * Callback that receives the UserProperty produced by the JSON parsing task; the value may be
 * null.
 */
package it.smart21.android.gootta.service_user_properties.tasks;

import it.smart21.android.gootta.service_user_properties.models.UserProperty;

public interface OnJSONUserPropertyParsedCallback {

    void onJSONParsed(UserProperty userProperty);
}
