/*
 * Shows the pending uploads held by the application's upload manager and refreshes the list every
 * 5 seconds. A Handler runnable re-reads the list and rebuilds the adapter on each pass. Polling
 * starts in onCreate and again in onRestart, and stops in onStop. The home button closes the
 * screen with the result VIEW_CONTENTS_COMPLETED.
 */
package it.smart21.android.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AbsListView;

import it.smart21.android.R;
import it.smart21.android.adapters.UploadsPendantManagerAdapter;
import it.smart21.android.uploads.manager.UploadPendant;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.List;

public class UploadsPendantManagerActivity extends ListActivity implements AbsListView.OnScrollListener {

    private static final String TAG = "UploadsPendantManagerActivity";

    private UploadsPendantManagerAdapter adapter = null;

    /**
     * Replaced on each timer tick with the list returned by the upload manager; it is null before
     * the first tick.
     */
    private List<UploadPendant> uploadsPendant = null;


    /****************
     * TIMER
     ***************/
    Handler mHandler = new Handler();
    /**
     * Each run reposts itself with a 5000 ms delay, so one call keeps a chain alive until
     * removeCallbacks clears the pending post.
     */
    Runnable mHandlerTask = new Runnable()
    {
        @Override
        public void run() {
            uploadsPendant = ((MyApplication) getApplicationContext()).getUploadPendantManager().getUploadsPendant();
            initLoadings();
            /* run a code every 5 seconds */
            mHandler.postDelayed(mHandlerTask, 5000);
        }
    };

    void startRepeatingTask() {
        // The task runs synchronously once, so the list fills in immediately instead of after the
        // first delay.
        mHandlerTask.run();
    }

    void stopRepeatingTask() {
        // This removes the pending post and so stops the chain; without it, each restart would add
        // a second chain that refreshes in parallel.
        mHandler.removeCallbacks(mHandlerTask);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "==>> onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.uploads_pendant_manager_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        startRepeatingTask();
        initLoadings();
    }


    @Override
    protected void onStop() {
        Log.d(TAG,"onStop");
        stopRepeatingTask();
        super.onStop();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG,"onRestart");
        // Pairs with stopRepeatingTask in onStop; the first start happens in onCreate, since
        // onRestart is not called then.
        startRepeatingTask();
    }


    /******
     * GUI
     ******/

    private void loadingAnimation(boolean visible) {
        setProgressBarIndeterminateVisibility(visible);
    }

    private void initLoadings(){
        // A new adapter is built from the current list on every refresh rather than updating the
        // existing one, and the scroll listener is attached again each time.
        adapter = new UploadsPendantManagerAdapter(this, uploadsPendant);
        setListAdapter(adapter);
        getListView().setOnScrollListener(this);
    }


    /**************************
     * Interfaces
     *************************/

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    /************************
     * Menu
     * Grafico e operazioni
     ***********************/

    private void closeAndReturnBack() {
        setResult(FUtils.VIEW_CONTENTS_COMPLETED);
        finish();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow sets the result and closes the screen; any other item goes to the
                // default handling.
                closeAndReturnBack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
