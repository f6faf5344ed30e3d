/*
 * Lets the logged-in user write a text review with a star rating about another user and send it to
 * the reviews service. onCreate reads both users from the launching intent, builds the views and
 * wires the add button. Each click builds a Review from the current inputs and passes it to
 * saveReview, with this activity as the listener. The reply comes back in onHttpGETDone. On a
 * "200" code it returns the raw response to the caller with RESULT_OK and closes. On "403" it
 * shows the server's Italian message and stays open, and on any other request code it just closes.
 */
package it.smart21.android.sdk.reviews.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import it.smart21.android.sdk.R;
import it.smart21.android.sdk.reviews.models.Review;
import it.smart21.android.sdk.reviews.models.ReviewUser;
import it.smart21.android.sdk.reviews.service.I_ReviewsService;
import it.smart21.android.sdk.reviews.service.OnHttpGETListener;
import it.smart21.android.sdk.reviews.service.ReviewServiceImpl;
import it.smart21.android.sdk.reviews.utils.StringUtils;
import it.smart21.android.sdk.reviews.utils.Utils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class AddReviewActivity extends AppCompatActivity implements OnHttpGETListener {

    private static final String TAG = AddReviewActivity.class.getName();

    private I_ReviewsService mReviewsService;
    /**
     * Holds this activity as the listener passed to saveReview; onCreate sets it before any click
     * can use it.
     */
    private OnHttpGETListener callback;

    private EditText mText;
    private RatingBar mRating;
    private TextView mMessage;
    private FloatingActionButton mAddBtn;

    /**
     * Both users come from the launching intent and are dereferenced without null checks in
     * initViews and createReview, so the extras "LOGGED_USER" and "TARGET_USER" are required.
     */
    private ReviewUser targetUser;
    private ReviewUser loggedUser;

    private View.OnClickListener onAddClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mReviewsService.saveReview(callback, createReview());
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_review);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loggedUser = (ReviewUser) getIntent().getExtras().getSerializable("LOGGED_USER");
        targetUser = (ReviewUser) getIntent().getExtras().getSerializable("TARGET_USER");

        mReviewsService = new ReviewServiceImpl();
        callback = this;

        // Order matters: initViews and registerListeners use the view fields that registerViews
        // fills in.
        registerViews();
        initViews();
        registerListeners();
    }

    private void registerViews() {
        mText = (EditText) findViewById(R.id.text);
        mMessage = (TextView) findViewById(R.id.message);
        mRating = (RatingBar) findViewById(R.id.rating);
        mAddBtn = (FloatingActionButton) findViewById(R.id.add);
    }

    private void initViews() {
        mMessage.setText(getString(R.string.activity_add_review_message_label, targetUser.getUsername()));
    }

    private void registerListeners() {
        mAddBtn.setOnClickListener(onAddClickListener);
    }

    @Override
    public void onHttpGETDone(String response, int requestCode) {
        Log.i(TAG, "onHttpGETDone");
        if (requestCode == I_ReviewsService.SAVE_REVIEW_CODE) {
            /* Se la risposta e' valida */
            if (Utils.isValidString(response)) {
                Log.d(TAG, "SAVE_REVIEW_CODE >: response = " + response);

                JSONArray jsonArrayResponse = null;
                try {
                    jsonArrayResponse = new JSONArray(response);
                    // Codes are matched by substring, so any code text containing "403" (for
                    // example "4031") counts. A first element whose code contains neither 403 nor
                    // 200 leaves the screen unchanged, with no message.
                    if (jsonArrayResponse.getJSONObject(0).getString("code").contains("403")) {
                        Log.e(TAG, jsonArrayResponse.getJSONObject(0).getString("message_it").toString());
                        Toast.makeText(getApplicationContext(), jsonArrayResponse.getJSONObject(0).getString("message_it").toString(), Toast.LENGTH_LONG).show();
                    } else if (jsonArrayResponse.getJSONObject(0).getString("code").contains("200")) {
                        cleanEditTexts();
                        Intent callingIntent = getIntent();
                        // The calling intent is reused as the result, so the caller receives the
                        // whole JSON reply under "RESULT_ADD_REVIEW_MESSAGE".
                        callingIntent.putExtra("RESULT_ADD_REVIEW_MESSAGE", response);
                        setResult(RESULT_OK, callingIntent);
                        finish();
                    }
                } catch (JSONException e) {
                    // Malformed JSON, an empty array or a first element without "code" all end up
                    // here; the error is only logged and the activity stays open.
                    Log.e(TAG, "cannot retrieve jsonArrayresponse. " + e.getMessage());
                }
            }
                /* Risposta non valida */
            else {
                Log.e(TAG, "response is not valid");
                Toast.makeText(getApplicationContext(), "cannot save review now", Toast.LENGTH_LONG).show();
            }
        }
        /* Errore */
        else {
            if (requestCode != I_ReviewsService.SAVE_REVIEW_CODE)
                Log.w(TAG, "requestCode != I_ReviewsService.SAVE_REVIEW_CODE");

            if (!StringUtils.isValidString(response))
                Log.e(TAG, "response is not valid");

            // The activity closes without setting a result, so the caller sees the default
            // canceled result.
            finish();
        }
    }

    private void cleanEditTexts() {
        mText.setText("");
        mRating.setRating(0);
    }

    /**
     * Builds the Review from the inputs at click time. createdOn is the current time in
     * milliseconds as a decimal string, and the rating float becomes text: 3.5 stars gives "3.5"
     * and an untouched bar gives "0.0". The reviewed resource is the target user's username with
     * type "User", and appId is the app_name string, the same pair ListReviewsActivity uses to
     * look reviews up.
     */
    private Review createReview() {
        // recupera il timestamp by default (current time)
        long timestamp = Calendar.getInstance().getTimeInMillis();
        String createdOn = Long.toString(timestamp);

        // recupera il testo del commento scritto dall'utente
        String text = mText.getText().toString();

        // campo rating
        String rating = Float.toString(mRating.getRating());

        // utente autore del commento
         String createdBy = loggedUser.getUsername();
         String emailCreatedBy = loggedUser.getEmail();

        // campi risorsa recensita: id, tipo, app id
        String forResourceId = targetUser.getUsername();
        String resourceType = "User";
        String appId = getString(R.string.app_name);

        Review mReview = new Review();

        mReview.setCreatedOn(createdOn);
        mReview.setText(text);
        mReview.setRating(rating);
        mReview.setCreatedBy(createdBy);
        mReview.setEmailCreatedBy(emailCreatedBy);
        mReview.setForResourceId(forResourceId);
        mReview.setResourceType(resourceType);
        mReview.setAppId(appId);
        mReview.setEmailAdmin(getString(R.string.review_email_admin));

        Log.d(TAG,mReview.toString());

        return mReview;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate is handled like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
