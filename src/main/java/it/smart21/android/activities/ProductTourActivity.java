/*
 * Shows the product tour layout, and starts MainActivity when the skip view is clicked.
 */
package it.smart21.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import it.smart21.android.R;

/**
 *
 * The Product Tour Activity.
 *
 *
 */
public class ProductTourActivity extends FragmentActivity {
    private static final String TAG = "ProductTourActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_product_tour_activity);
    } // onCreate


    /**
     * The public (View) signature suits an android:onClick handler. The tour activity is not
     * finished here, so it stays on the back stack under MainActivity.
     */
    public void skipClick(View view) {
        Log.d(TAG, "Skip wizard click!");

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    } // skipClick

} // ProductTourActivity
