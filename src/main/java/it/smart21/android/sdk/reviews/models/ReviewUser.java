package it.smart21.android.sdk.reviews.models;

import java.io.Serializable;

/**
 * The user whose reviews are listed, or who writes one. It travels in the "TARGET_USER" and
 * "LOGGED_USER" extras of the reviews screens.
 */
public class ReviewUser implements Serializable {
    private String username;
    private String email;

    public ReviewUser() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
