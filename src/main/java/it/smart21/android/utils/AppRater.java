/*
 * Counts app launches in the "apprater" shared preferences. Once at least 7 launches and 3 days
 * have passed since the stored start date, it shows a rating dialog and restarts both the count
 * and the date. A true "dontshowagain" flag stops all counting. All changes are staged on one
 * editor and committed at the end.
 */
package it.smart21.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import it.smart21.android.R;

public class AppRater {
    private final static String TAG = "AppRater";

    private final static int DAYS_UNTIL_PROMPT = 3;// Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 7;// Min number of launches

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Incresa il numero di avvii
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Recupera la data del primo avvio
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no start date is stored yet, so the current time becomes the start.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Quando avviato 7 volte ed e' passato almeno 3 giorni dal primo avvio
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // 3*24*60*60*1000 = 259,200,000 ms, which fits in an int, so the product does not
            // overflow.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(mContext, editor);
                // Resetting the date and the count means the next prompt needs another 7 launches
                // and 3 more days.
                editor.putLong("date_firstlaunch", System.currentTimeMillis());
                launch_count = 0;
                editor.putLong("launch_count", launch_count);
            }
        }
        // commit writes synchronously. Where the same key was staged twice in this call, the later
        // reset values win.
        editor.commit();
    }

    public static void showRateDialog(Context mContext, final SharedPreferences.Editor editor) {
    	String appTitle = mContext.getResources().getString(R.string.app_name);
        String title = "Vota questa applicazione!";
	    String message = "Ti piace "+appTitle+"? Votala su Google Play!";
	    String positiveButtonLabel = "Certo!";
	    String negativeButtonLabel = "No, grazie";
	    String neutralButtonLabel = "Ricordami dopo";
	    CustomNewDialogFragment myDialog = CustomNewDialogFragment.newInstance(title,
	    		message,
                positiveButtonLabel,
                negativeButtonLabel,
                neutralButtonLabel);
	    // The context must be a FragmentActivity, or the cast throws ClassCastException.
	    myDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "RateDialog");	
	}
}
