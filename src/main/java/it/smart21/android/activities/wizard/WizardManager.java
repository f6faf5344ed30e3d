/*
 * Starts the first step of a creation wizard chosen by a type string. It launches that step for a
 * result from the given activity, so the finished wizard reports back to that activity's
 * onActivityResult under ADD_A_NEW_ITEM_REQUEST. Types are matched in order against each
 * first-step activity's getWizardType value or the literals deal and event, and an unmatched type
 * only shows a long toast.
 */
package it.smart21.android.activities.wizard;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import it.smart21.android.activities.wizard.ad.WizardAddAdStepImageActivity;
import it.smart21.android.activities.wizard.cover.WizardAddCoverStepImageActivity;
import it.smart21.android.activities.wizard.deal.WizardAddDealStepImageActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepImageActivity;
import it.smart21.android.activities.wizard.photo.WizardAddPhotoStepImageActivity;
import it.smart21.android.activities.wizard.report.WizardAddReportStepImageActivity;
import it.smart21.android.utils.FUtils;

public class WizardManager {
	
	/**
	 * Both are fixed at construction. start may be called more than once and launches a new wizard
	 * each time.
	 */
	private Activity context = null;
	private String type = null;
	
	public WizardManager(Activity context, String type) {
		this.context = context;
		this.type = type;
	}
	
	public void start() {
		
		// equals is called on type, so type must be non-null. The match is case-sensitive, so a
		// differently cased name falls through to the toast.
		if (type.equals(WizardAddContentStepImageActivity.getWizardType())) {
			Intent intent = new Intent(context, WizardAddContentStepImageActivity.class);
	    	context.startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
		} else if (type.equals("deal")) {
			Intent intent = new Intent(context, WizardAddDealStepImageActivity.class);
	    	context.startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
		} else if (type.equals("event")) {
			Intent intent = new Intent(context, WizardAddEventStepImageActivity.class);
	    	context.startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
		} else if (type.equals(WizardAddPhotoStepImageActivity.getWizardType())) {
			Intent intent = new Intent(context, WizardAddPhotoStepImageActivity.class);
			context.startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
		} else if (type.equals(WizardAddCoverStepImageActivity.getWizardType())) {
			Intent intent = new Intent(context, WizardAddCoverStepImageActivity.class);
			context.startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);	
		} else if (type.equals(WizardAddReportStepImageActivity.getWizardType())) {
			Intent intent = new Intent(context, WizardAddReportStepImageActivity.class);
			context.startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
		} else if (type.equals(WizardAddAdStepImageActivity.getWizardType())) {
			Intent intent = new Intent(context, WizardAddAdStepImageActivity.class);
			context.startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
		} else {
			FUtils.printMessage(context, "Tipo di oggetto non supportato!", Toast.LENGTH_LONG);		
		}
	}
}
