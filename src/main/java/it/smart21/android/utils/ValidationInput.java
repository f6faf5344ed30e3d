package it.smart21.android.utils;

import android.widget.CheckBox;
import android.widget.EditText;

import java.util.regex.Pattern;

public class ValidationInput {

    /**
     * Pattern.matches needs the whole string to match. Java's \w covers only ASCII letters, digits
     * and underscore, so accented letters are rejected.
     */
    private final static String FULLNAME_REGEX = "[\\w\\s]+";
    /**
     * The * also matches an empty string. Blank input is caught by the required check before this
     * pattern is applied.
     */
    private final static String USERNAME_REGEX = "^[a-zA-Z0-9]*$";
    private final static String PASSWORD_REGEX = "[A-Za-z0-9-,.!$]{2,}";
    private final static String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
            "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Only the exact 3-7 digit form matches, e.g. "333-1234567".
     */
    private final static String PHONE_REGEX = "\\d{3}-\\d{7}";

    // Error Messages
    private final static String FULLNAME_MSG = "invalid fullname";
    private final static String USERNAME_MSG = "invalid username";
    private final static String PASSWORD_MSG = "invalid password";
    private final static String EMAIL_MSG = "invalid email";
    private final static String PHONE_MSG = "###-#######";
    private final static String REQUIRED_MSG = "required";
    private final static String CONDITIONS_MSG = "not cheched";

    // fullname can only contain letters, digits, underscores and whitespace
    public static boolean isFullname(EditText editText, boolean required) {
        return isValid(editText, FULLNAME_REGEX, FULLNAME_MSG, required);
    }

    // username can only contain letters and digits
    public static boolean isUsername(EditText editText, boolean required) {
        return isValid(editText, USERNAME_REGEX, USERNAME_MSG, required);
    }

    // password needs at least 2 characters among letters, digits and "-,.!$"
    public static boolean isPassword(EditText editText, boolean required) {
        return isValid(editText, PASSWORD_REGEX, PASSWORD_MSG, required);
    }

    // email can only contain valid address
    public static boolean isEmailAddress(EditText editText, boolean required) {
        return isValid(editText, EMAIL_REGEX, EMAIL_MSG, required);
    }

    // phone can only contain numbers and "-"
    public static boolean isPhoneNumber(EditText editText, boolean required) {
        return isValid(editText, PHONE_REGEX, PHONE_MSG, required);
    }

    // main validation function.
    // it validates the editText regardless given regex, error mesage, and its requirement
    public static boolean isValid(EditText editText, String regex, String errMsg, boolean required) {

        // The trimmed text is what gets matched, so leading or trailing spaces never cause a
        // mismatch.
        String text = editText.getText().toString().trim();
        // clearing the error, if it was previously set by some other values
        editText.setError(null);

        // text required and editText is blank: return false
        if (required && !hasText(editText)) return false;

        // text pattern required and editText doesn't match: return false
        if ((required || text.length() > 0) && !Pattern.matches(regex, text)) {
            // Reached only for non-blank text that fails the pattern. For blank text, hasText has
            // already set REQUIRED_MSG.
            editText.setError(errMsg);
            return false;
        }
        // Reached when the text matches the pattern, or when an optional field is blank.
        return true;
    }

    // check the input field has any text or not
    // return true if it contains text otherwise false
    public static boolean hasText(EditText editText) {
        String text = editText.getText().toString().trim();
        boolean isOk = true;
        // clearing the error, if it was previously set by some other values
        editText.setError(null);

        if (text.length() == 0) {
            isOk = false;
            editText.setError(REQUIRED_MSG);
        }
        return isOk;
    }

    public static boolean isChecked(CheckBox checkbox) {
        boolean isOk = false;
        // Any earlier error is cleared first, so checking the box and revalidating removes the
        // message.
        checkbox.setError(null);

        if (!checkbox.isChecked()) {
            isOk = false;
            checkbox.setError(CONDITIONS_MSG);
        } else {
            isOk = true;
        }
        return isOk;
    }
}
