/*
 * Lists six fixed abuse categories for the object named by the objectId and objectType extras and
 * reports the one tapped. Each Abuse is built from a description and type string resource. The
 * sixth type opens ReportOtherAbuseActivity to write a message and waits for its result, while any
 * other type is sent at once through ReportDAO for the logged user and this screen closes. A
 * RESULT_OK from the follow-up screen closes this one too.
 */
package it.smart21.android.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import it.smart21.android.R;
import it.smart21.android.adapters.AbuseListAdapter;
import it.smart21.android.model.Abuse;
import it.smart21.android.model.ReportDAO;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportAbuseActivity extends ListActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private final static String TAG = "ReportAbuseActivity";
	/**
	 * Built with the activity as its context; report uses it for the categories sent without a
	 * message.
	 */
	public ReportDAO report = new ReportDAO(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.report_abuse_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		initAbuseList();
	}
	
	private void report(Abuse abuse) {
		String type = getResources().getString(R.string.abuse6_type);
		// Chosen by comparing the type string, not the list position, so the sixth type resource
		// decides which path runs.
		if(type.equals(abuse.getAbuseType())){
			//do a new activity to write abuse
			Intent intent = new Intent(this, ReportOtherAbuseActivity.class);
			intent.putExtra("Abuse", abuse);
			// 80: request code for sending an "other" abuse
	        startActivityForResult(intent, FUtils.REPORT_A_ABUSE_REQUEST);
		}
		else {
			// SEND abuse to server
			User userAsking = FUtils.getUserLogged(this);
			report.sendAbuse(abuse,userAsking);
			// Closes right after handing the abuse to ReportDAO, without waiting for a reply.
			finish();
		}
	}
	
	private void initAbuseList() {
		List<Abuse> abuse = new ArrayList<Abuse>();
		String objectId = getIntent().getStringExtra("objectId");
		String objectType = getIntent().getStringExtra("objectType");

		String description = getResources().getString(R.string.abuse1_description);
		String type = getResources().getString(R.string.abuse1_type);
		// All six share objectId and objectType and differ only in their description and type
		// resources.
		Abuse abuse1 = new Abuse(description, objectId, objectType, type, "");
		
		description = getResources().getString(R.string.abuse2_description);
		type = getResources().getString(R.string.abuse2_type);
		Abuse abuse2 = new Abuse(description, objectId, objectType, type, "");
		
		description = getResources().getString(R.string.abuse3_description);
		type = getResources().getString(R.string.abuse3_type);
		Abuse abuse3 = new Abuse(description, objectId, objectType, type, "");
		
		description = getResources().getString(R.string.abuse4_description);
		type = getResources().getString(R.string.abuse4_type);
		Abuse abuse4 = new Abuse(description, objectId, objectType, type, "");
		
		description = getResources().getString(R.string.abuse5_description);
		type = getResources().getString(R.string.abuse5_type);
		Abuse abuse5 = new Abuse(description, objectId, objectType, type, "");

		description = getResources().getString(R.string.abuse6_description);
		type = getResources().getString(R.string.abuse6_type);
		Abuse abuse6 = new Abuse(description, objectId, objectType, type, "");

		// Insertion order is the order shown in the list.
		abuse.add(abuse1);
		abuse.add(abuse2);
		abuse.add(abuse3);
		abuse.add(abuse4);
		abuse.add(abuse5);
		abuse.add(abuse6);

		AbuseListAdapter adapter = new AbuseListAdapter(this, R.layout.abuse_list_item, abuse);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes directly into the list built in initAbuseList.
		Abuse abuse = ((AbuseListAdapter) getListAdapter()).getItem(position);
		Log.d(TAG, "Selected abuse: description=" + abuse.getDescription() + " - abuseType="+ abuse.getAbuseType());
		report(abuse);
	}

	/**
	 * Scroll events are registered in initAbuseList but ignored.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case FUtils.REPORT_A_ABUSE_REQUEST:
				// A cancelled follow-up screen leaves this list open for another choice.
				if(resultCode == RESULT_OK) {
					finish();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

}
