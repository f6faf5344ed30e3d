/*
 * Persists two boolean flags, SMS verification and email verification, through StorageUtils under
 * fixed keys, with save, read and clear helpers for each. It also checks whether a user carries
 * the certified property. Reads fall back to false when nothing is stored or when reading or
 * casting fails.
 */
package it.smart21.android.gootta.utils;

import android.content.Context;
import android.util.Log;

import it.smart21.android.model.Property;
import it.smart21.android.model.User;
import it.smart21.android.utils.StorageUtils;

public class Utils {
    private static final String TAG = Utils.class.getName();
    private static final String SMS_VERIFICATION = "sms_verification";
    /**
     * Used here only as the StorageUtils key for the email flag.
     */
    private static final String EMAIL_VERIFICATION = "ROLE_VALIDUSER";


    public static void saveSMSVerificationOnStorage(Context context, Boolean value)
    {
        Log.i(TAG, "saveSMSVerificationOnStorage");
        StorageUtils.saveObjectToFile(SMS_VERIFICATION, value, context);
    }

    /**
     * Returns false when nothing is stored, when the stored object is not a Boolean (the
     * ClassCastException is caught), or when StorageUtils throws.
     */
    public static boolean readSMSVerificationFromStorage (Context context)
    {
        Log.i(TAG, "readSMSVerificationFromStorage");
        Boolean smsVerificationStorage = false;

        try
        {
            Object objectSMSVerificationStorage = StorageUtils.getObjectFromFile(SMS_VERIFICATION, context);
            if(objectSMSVerificationStorage != null)
            {
                smsVerificationStorage = (Boolean) objectSMSVerificationStorage;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            smsVerificationStorage = false;
        }

        return smsVerificationStorage;
    }

    public static void clearSMSVerificationFromStorage(Context context)
    {
        Log.i(TAG, "clearSMSVerificationFromStorage");
        StorageUtils.deleteObject(SMS_VERIFICATION, context);
    }

    public static void saveEmailVerificationOnStorage(Context context, Boolean value)
    {
        Log.i(TAG, "saveEmailVerificationOnStorage");
        StorageUtils.saveObjectToFile(EMAIL_VERIFICATION, value, context);
    }

    /**
     * Follows the same fallback-to-false rules as readSMSVerificationFromStorage, using the email
     * key.
     */
    public static boolean readEmailVerificationFromStorage (Context context)
    {
        Log.i(TAG, "readEmailVerificationFromStorage");
        Boolean emailVerificationStorage = false;

        try
        {
            Object objectEmailVerificationStorage = StorageUtils.getObjectFromFile(EMAIL_VERIFICATION, context);
            if(objectEmailVerificationStorage != null)
            {
                emailVerificationStorage = (Boolean) objectEmailVerificationStorage;
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
            emailVerificationStorage = false;
        }

        return emailVerificationStorage;
    }

    public static void clearEmailVerificationFromStorage(Context context)
    {
        Log.i(TAG, "clearEmailVerificationFromStorage");
        StorageUtils.deleteObject(EMAIL_VERIFICATION, context);
    }


    /**
     * userLogged and its property map must not be null. When the property exists its value list
     * must be non-empty, or get(0) throws. Boolean.valueOf is true only for "true" in any letter
     * case, so ["TRUE"] gives true while ["1"] gives false.
     */
    public static boolean isUserCertified(User userLogged)
    {
        boolean isUserCertified = false;
        Property certifiedUser = userLogged.getProperties().get("gootta_iscertificato");

        if(certifiedUser != null)
        {
            isUserCertified = Boolean.valueOf(certifiedUser.getValues().get(0));
        }

        return isUserCertified;
    }
}
