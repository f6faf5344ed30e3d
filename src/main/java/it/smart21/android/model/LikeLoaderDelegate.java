/*
 * Receives a like or unlike reply: parsed status, or error text.
 */
package it.smart21.android.model;

public interface LikeLoaderDelegate
{
    void liked(String status, String error_message);
}
