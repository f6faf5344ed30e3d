/*
 * Form that creates a calendar event from a title, a start date and an optional description. The
 * action bar save item validates the fields, parses the date and hands the insert to an EventDAO
 * that works on a separate thread. EventDAO reports back through eventsLoaded; on success the
 * returned list replaces the application's events and the activity closes with EVENTS_UPDATED. A
 * pending DAO operation is cancelled whenever the activity stops.
 */
package it.smart21.android.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.calendar.Event;
import it.smart21.android.model.EventDAO;
import it.smart21.android.model.EventsLoaderDelegate;
import it.smart21.android.utils.DateTimeDialogFragment;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AddEventActivity extends FragmentActivity implements EventsLoaderDelegate {

    private static final String TAG = "AddEventActivity";
    private EditText etTitle;
    private EditText etStartDate;
    private EditText etDescription;
    /**
     * Null until the first valid save; each save creates a new DAO and replaces this reference.
     */
    private EventDAO eventDAO = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_event_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        registerViews();


    }

    private void registerViews() {
        etTitle = (EditText) findViewById(R.id.etTitle);
        etStartDate = (EditText) findViewById(R.id.etStartDate);
        etDescription = (EditText) findViewById(R.id.etDescription);
    }

    @Override
    protected void onStop() {
        // Also runs when the app only goes to the background, not just when the screen closes.
        if (eventDAO!=null) {
            eventDAO.cancelOperation();
        }
        super.onStop();
    }

    @Override
    public void eventsLoaded(ArrayList<Event> eventsList, Exception mException) {
        Log.d(TAG, "eventsLoaded");

        // On failure nothing is set, the error is shown and the screen stays open.
        if (mException==null) {
            // imposto la lista degli eventi sull'applicazione
            ((MyApplication) getApplicationContext()).setEvents(eventsList);
            setResult(FUtils.EVENTS_UPDATED);
            finish();
        } else {
            FUtils.printMessage(this, mException.getMessage(), Toast.LENGTH_SHORT);
        }
    }



    /* ValidationInput */
    private boolean checkValidationInput() {
        // Checks the title first, then the date, and shows only the first missing one; the
        // description may be empty.
        boolean valid = false;

        if (etTitle.getText().toString().isEmpty()) {
            FUtils.printMessage(this, "Inserire un titolo!", Toast.LENGTH_SHORT);
        } else if (etStartDate.getText().toString().isEmpty()) {
            FUtils.printMessage(this, "Selezionare una data!", Toast.LENGTH_SHORT);
        } else {
            valid = true;
        }
        return valid;
    }


   /* Actions */


    public void saveEvent() {
        Log.d(TAG, "saveEvent");
        // Invalid input returns here without creating a DAO.
        if (checkValidationInput()) {

            try {

                String title = etTitle.getText().toString();
                String date = etStartDate.getText().toString();
                String description = etDescription.getText().toString();
                // Parsed with the pattern dd/MM/yyyy HH:mm (24-hour, as DateTimeDialogFragment
                // writes it) and the Italian locale, e.g. "05/03/2016 09:30". Any exception here is
                // caught below, and nothing is saved or shown.
                Date startDateToDate = FUtils.convertStringToDate(date, "dd/MM/yyyy HH:mm", Locale.ITALY);

                // salvo sul DB sul thread separato
                eventDAO = new EventDAO(this, this);
                // Stored as milliseconds since the epoch.
                long startDate = startDateToDate.getTime();
                eventDAO.insert(title, description, startDate);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void selectStartDate(View v) {
        // The dialog writes the chosen date and time into the tapped view, so v must be a
        // TextView.
        DialogFragment newFragment = DateTimeDialogFragment.newInstance(3, 6);
        ((DateTimeDialogFragment)newFragment).setMyTextView((TextView) v);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }


    /* MenuItens */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_event_activity_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int itemId = item.getItemId();
        // Home acts as back and the save item runs saveEvent; both return true, and other items go
        // to the superclass.
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.action_save) {
            // Azioni della Actionbar
            saveEvent();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;

    }

}
