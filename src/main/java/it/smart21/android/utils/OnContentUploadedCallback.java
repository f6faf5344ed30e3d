/*
 * Callback receiving an uploaded Content together with its pendantContentId string.
 */
package it.smart21.android.utils;

import it.smart21.android.model.Content;

public interface OnContentUploadedCallback {
    void onContentUploaded(Content content, String pendantContentId);
}
