package it.smart21.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.model.Abuse;
import it.smart21.android.model.ReportDAO;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

/**
 * Collects a free text for the abuse passed in the "Abuse" extra and sends it. It then returns
 * RESULT_OK, so that ReportAbuseActivity closes as well.
 */
public class ReportOtherAbuseActivity extends Activity {

	private final static String TAG = "ReportOtherAbuseActivity";

	private EditText et_message;
	private TextView tv_message_validation;
	
	public ReportDAO report = new ReportDAO(this);
	private Menu menu_activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.report_other_abuse_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		registerViews();
    	initListeners();
	}

	
	private void registerViews() {

		et_message = (EditText) this.findViewById(R.id.et_message);
		tv_message_validation = (TextView) this.findViewById(R.id.tv_message_validation);
	}


	private void initListeners() {

		/**
		 * Listener condizioni alla scrittura nel testo della segnalazione generica.
		 */
		et_message.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d(TAG, "Message - onTextChanged");
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.d(TAG, "Message - beforeTextChanged");
			}
			public void afterTextChanged(Editable s) {
				Log.d(TAG, "Message - afterTextChanged");
				// Runs after every edit, so the send item follows the current length of the
				// message.
				checkValidationInput();
			}
		});
	}


	private boolean checkValidationInput() {

		int min_description = getResources().getInteger(R.integer.report_abuse_min_message_length);
		boolean messageValid;
		// menu_activity is set in onCreateOptionsMenu; before that there is no item to update.
		MenuItem menu_item_send_abuse = menu_activity != null ? menu_activity.findItem(R.id.action_send_abuse) : null;
		// If the minimum were 10, nine characters would keep sending disabled and show the hint,
		// and ten would enable it.
		if(et_message.length()>=min_description) {
			messageValid = true;
			
			tv_message_validation.setVisibility(View.INVISIBLE);
			if (menu_item_send_abuse != null) menu_item_send_abuse.setEnabled(true);
		}
		else {
			messageValid = false;

			tv_message_validation.setVisibility(View.VISIBLE);
			if (menu_item_send_abuse != null) menu_item_send_abuse.setEnabled(false);
		}

		return messageValid;
    }
	
	private void sendAbuse(){
		
		User userAsking = FUtils.getUserLogged(this);
		Abuse abuse = (Abuse)getIntent().getSerializableExtra("Abuse");
		// The text is set on the Abuse read from the extras before sending.
		abuse.setText(et_message.getText().toString());
		
		// Invia la segnalazione al server.
		report.sendAbuse(abuse,userAsking);

		// restituisce alla activity chiamante (si presume ReportAbuseActivity)
		// l'intent che la chiude.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Kept so that checkValidationInput can enable or disable the send item. Until the first
		// edit, its state comes from the menu resource, unless a text is already there (restored
		// before the menu existed).
		menu_activity = menu;

		getMenuInflater().inflate(R.menu.report_other_abuse_activity_menu, menu);
		if (et_message.length() > 0)
			checkValidationInput();

		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		
		boolean ret = true;

		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} 
		else if (id == R.id.action_send_abuse) {
			sendAbuse();
		}
		else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
}
