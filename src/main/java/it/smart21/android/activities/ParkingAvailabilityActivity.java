/*
 * Lets the user view and edit a single field, parking availability, of a Content handed in through
 * the intent extra "Content". On creation the first value of the existing "parking_availability"
 * property is copied into the text field. Pressing save replaces that property with one holding
 * just the field's text, runs a ContentUpdateDAO for the logged user, sets RESULT_OK and finishes
 * right after calling execute(). The Home button only finishes, so the caller gets the default
 * RESULT_CANCELED.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.smart21.android.R;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentUpdateDAO;
import it.smart21.android.model.Property;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParkingAvailabilityActivity extends Activity implements View.OnClickListener{
    private static final String TAG = ParkingAvailabilityActivity.class.getName();

    private Content content;
    private Button save;
    private EditText parkingAvailabilityET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_availability);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry a Content under "Content"; if it is absent, content is null and
        // the log call on the next line throws.
        content = (Content) getIntent().getSerializableExtra("Content");
        Log.d(TAG, content.toString());

        registerAndInitViews();
        // This must come after registerAndInitViews(), which is where save is assigned.
        save.setOnClickListener(this);

    }

    private void registerAndInitViews() {
        save = (Button) findViewById(R.id.parking_save_btn);
        parkingAvailabilityET = (EditText) findViewById(R.id.parking_availability_et);

        String avaliavilityParking = null;
        if(content.getProperties() != null && content.getProperties().containsKey("parking_availability")){
            Property pp =  content.getProperties().get("parking_availability");
            // Only the first value is shown, so the stored property must hold at least one value.
            avaliavilityParking = pp.getValues().get(0);
        }
        if(avaliavilityParking!=null){
            parkingAvailabilityET.setText(avaliavilityParking);
        }
    }



    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.parking_save_btn) {
            save();
        }else Log.d(TAG, "default click");

    }

    /*
    * metodo per gestire il comportamento quando la Home della Toolbar
    * viene cliccata
    *
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                closeAndReturnBack();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    } // onOptionsItemSelected

    private void closeAndReturnBack() {
        finish();
    }

    private void updateProperties(){
        Map<String, Property> properties = content.getProperties();
        // With no map yet, a new one is built here and attached to the content by setProperties
        // below.
        if(properties == null) properties = new HashMap<String, Property>();

        String name = "parking_availability";
        String tag = "Disponibilit\u00e0 parcheggio";
        String str = parkingAvailabilityET.getText().toString();

        List<String> values = new ArrayList<String>();
        values.add(str);
        Property property = new Property(name, tag, values);
        if(properties.containsKey(name))properties.remove(name);
        properties.put(name, property);

        content.setProperties(properties);

    }

    private void save() {
        // The properties are updated before the DAO is built, so the update sends the edited
        // value.
        updateProperties();
        saveContent();
        setResult(RESULT_OK);
        finish();
    }

    private void saveContent() {
        User userAsking = FUtils.getUserLogged(this);
        ContentUpdateDAO updateContent = new ContentUpdateDAO(content,  userAsking , this);
        updateContent.execute();
    }

}
