/*
 * Shows the reviews stored for one target user in a scrolling list. onCreate asks the reviews
 * service for reviews keyed by the target's username and the app_name string. onHttpGETDone
 * screens the reply, turns it into a JSONArray and hands it to ReviewJSONParserTask, which reports
 * back to onJSONParsed. onJSONParsed builds the adapter on first use. The inner RecyclerAdapter
 * fills one row per Review, replacing blank fields with placeholders and turning the approval
 * number into a label. Failures at each step are only logged, leaving the list empty.
 */
package it.smart21.android.sdk.reviews.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import it.smart21.android.sdk.R;
import it.smart21.android.sdk.reviews.adapters.AbstractRecyclerAdapter;
import it.smart21.android.sdk.reviews.models.Review;
import it.smart21.android.sdk.reviews.models.ReviewUser;
import it.smart21.android.sdk.reviews.service.I_ReviewsService;
import it.smart21.android.sdk.reviews.service.OnHttpGETListener;
import it.smart21.android.sdk.reviews.service.ReviewServiceImpl;
import it.smart21.android.sdk.reviews.tasks.OnJSONParsedCallback;
import it.smart21.android.sdk.reviews.tasks.ReviewJSONParserTask;
import it.smart21.android.sdk.reviews.utils.ListUtils;
import it.smart21.android.sdk.reviews.utils.StringUtils;
import it.smart21.android.sdk.reviews.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ListReviewsActivity extends AppCompatActivity implements OnHttpGETListener, OnJSONParsedCallback<List<Review>> {

    private static final String TAG = ListReviewsActivity.class.getName();

    private RecyclerView mList;

    /**
     * Null until the first list that ListUtils accepts arrives.
     */
    private RecyclerAdapter mAdapter;
    private I_ReviewsService mReviewsService;
    private ReviewUser targetuser;
    /**
     * Points at this activity; it is passed to the parser task so that parsed results come back to
     * onJSONParsed.
     */
    private OnJSONParsedCallback<List<Review>> onJSONReviewParsedCallback;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_reviews);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The "TARGET_USER" extra is required, because its username is used just below without a
        // null check.
        targetuser = (ReviewUser) getIntent().getExtras().getSerializable("TARGET_USER");

        mList = (RecyclerView) findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        onJSONReviewParsedCallback = this;

        mReviewsService = new ReviewServiceImpl();
        // Passing this registers the activity for the reply in onHttpGETDone; the list stays empty
        // until that reply arrives.
        mReviewsService.getReviewsForResourceId(this, targetuser.getUsername(), getString(R.string.app_name) );
    }

    @Override
    public void onHttpGETDone(String response, int requestCode) {
        Log.i(TAG, "onHttpGETDone");
        /**
         * Se la richiesta va a buon fine
         */
        if (requestCode == 2 && StringUtils.isValidString(response)) {
            // A body that is not a JSON array and contains "404" is treated as a failed lookup and
            // only logged, so the list stays empty.
            if (Utils.isValidString(response) && (!response.contains("404") || response.trim().startsWith("["))) {
                Log.i(TAG, "response == " + response);
                JSONArray jsonResponse = null;
                try {
                    // A body that passes the check but is not a JSON array, such as an object with
                    // no "404" in it, makes this constructor throw. The error is caught and
                    // logged, and no parsing starts.
                    jsonResponse = new JSONArray(response);
                    // The task receives this activity and the callback field; its result arrives
                    // in onJSONParsed.
                    new ReviewJSONParserTask(this, onJSONReviewParsedCallback).execute(jsonResponse);
                } catch (JSONException e) {
                    Log.e(TAG, "cannot create the jsonResponse array");
                }
            } else if (!Utils.isValidString(response))
                Log.e(TAG, "response is not valid");
            else if (response.contains("404"))
                Log.e(TAG, response);
        } else {
            /**
             * Se la richiesta è fallita
             */
            if (requestCode != 2) {
                Log.w(TAG, "requestCode != I_ReviewsService.GET_REVIEWS_FAIL_CODE");
            }
            if (!StringUtils.isValidString(response)) {
                Log.e(TAG, "response is not valid");
            }
        }
    }

    @Override
    public void onJSONParsed(List<Review> reviews) {
        Log.i(TAG, "onJSONParsed");
        // A list that ListUtils rejects is only logged, leaving the RecyclerView as it was.
        if (ListUtils.isValidList(reviews)) {
            initList(reviews);
        } else {
            Log.e(TAG, "list is not valid");
        }
    }

    private void initList(List<Review> reviews) {
        Log.i(TAG, "initList");
        // The first call creates the adapter around the given list. Later calls only tell the
        // existing adapter to redraw from the items it already holds.
        if (mAdapter == null) {
            mAdapter = new RecyclerAdapter(this, reviews);
            mList.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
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

    /**
     * Binds each Review in the adapter's list to one row_review row.
     */
    private class RecyclerAdapter extends AbstractRecyclerAdapter<Review, RecyclerAdapter.ViewHolder> {

        public RecyclerAdapter(final Context context, final List<Review> items) {
            super(context, items);
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // With attachToRoot false, the parent only supplies layout params; the RecyclerView
            // attaches the row itself.
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.row_review, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Review review = getItem(position);

            // Each text field falls back to the literal "empty field" when the getter's value
            // fails StringUtils.isValidString, so a row never shows a blank where a value is
            // expected.
            String uid = (StringUtils.isValidString(review.getUid())) ? review.getUid() : "empty field";
            holder.mUid.setText(uid);

            String timestamp = (StringUtils.isValidString(review.getCreatedOn())) ? review.getCreatedOn() : "empty field";
            holder.mCreatedOn.setText(timestamp);

            String text = (StringUtils.isValidString(review.getText())) ? review.getText() : "empty field";
            holder.mText.setText(text);

            // The fallback "0.0F" parses to 0.0 because Float.parseFloat accepts a trailing F. A
            // stored rating that is not a number, such as "good", makes parseFloat throw.
            String rating = (StringUtils.isValidString(review.getRating())) ? review.getRating() : "0.0F";
            float floatRating = Float.parseFloat(rating);
            holder.mRating.setRating(floatRating);

            String createdBy = (StringUtils.isValidString(review.getCreatedBy())) ? review.getCreatedBy() : "empty field";
            holder.createdBy.setText(createdBy);

            String emailCreatedBy = (StringUtils.isValidString(review.getEmailCreatedBy())) ? review.getEmailCreatedBy() : "empty field";
            holder.emailCreatedBy.setText(emailCreatedBy);

            String forResourceId = (StringUtils.isValidString(review.getForResourceId())) ? review.getForResourceId() : "empty field";
            holder.mForResourceId.setText(forResourceId);

            String resourceType = (StringUtils.isValidString(review.getResourceType())) ? review.getResourceType() : "empty field";
            holder.mResourceType.setText(resourceType);

            String appId = (StringUtils.isValidString(review.getAppId())) ? review.getAppId() : "empty field";
            holder.mAppId.setText(appId);

            // The approval value is turned into a string and parsed back with Integer.valueOf,
            // then matched against the three approval constants. Any other number is shown as
            // "undefined", the same label as the undefined status.
            String approved = String.valueOf(review.getApproved());
            if(Integer.valueOf(approved) == I_ReviewsService.APPROVATION_STATUS_APPROVED){
                holder.mApproved.setText("approved");
            }else if(Integer.valueOf(approved) == I_ReviewsService.APPROVATION_STATUS_NOT_APPROVED) {
                holder.mApproved.setText("not approved");
            }else if(Integer.valueOf(approved) == I_ReviewsService.APPROVATION_STATUS_UNDEFINED){
                holder.mApproved.setText("undefined");
            }else{
                holder.mApproved.setText("undefined");
            }
        }

        /**
         * Looks up the row's views once when the row is created, so onBindViewHolder only sets
         * values on recycled rows.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView mUid;
            private final TextView mCreatedOn;
            private final TextView mText;
            private final RatingBar mRating;
            private final TextView createdBy;
            private final TextView emailCreatedBy;
            private final TextView mForResourceId;
            private final TextView mResourceType;
            private final TextView mAppId;
            private final TextView mApproved;

            public ViewHolder(final View itemView) {
                super(itemView);
                mUid = (TextView) itemView.findViewById(R.id.uid);
                mCreatedOn = (TextView) itemView.findViewById(R.id.created_on);
                mText = (TextView) itemView.findViewById(R.id.text);
                mRating = (RatingBar) itemView.findViewById(R.id.rating);
                createdBy = (TextView) itemView.findViewById(R.id.created_by);
                emailCreatedBy = (TextView) itemView.findViewById(R.id.email_created_by);
                mForResourceId = (TextView) itemView.findViewById(R.id.forResourceId);
                mResourceType = (TextView) itemView.findViewById(R.id.resourceType);
                mAppId = (TextView) itemView.findViewById(R.id.appId);
                mApproved = (TextView) itemView.findViewById(R.id.approved);
            }
        }

    }

}
