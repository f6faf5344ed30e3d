/*
 * Shows the details of one shop whose id arrives as the "PoiId" intent extra. onCreate builds a
 * by-id loader that asks for a single result and registers the activity as the delegate of that
 * loader's DAO, so the reply arrives in shopsLoaded. shopsLoaded fills the text views from the
 * first shop or shows a toast. Phone, email and website views become clickable only when
 * non-empty, and their listeners hand the shown text to FUtils. onStop cancels the load, and
 * shopInfoLoaded lets onRestart start it again only when no reply had come.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.model.Shop;
import it.smart21.android.model.ShopLoaderDelegate;
import it.smart21.android.model.ShopServiceLoader;
import it.smart21.android.model.ShopsSearchByIdLoader;
import it.smart21.android.utils.FUtils;

import java.util.List;

public class ShopMoreInfoActivity extends Activity implements ShopLoaderDelegate {

	private static final String TAG = "ShopMoreInfoActivity";
	
	//--- LOADERS ---
	public ShopServiceLoader loaderShopInfo = null;
	/**
	 * Set by any reply, error included; onRestart uses it to tell a load cut off by onStop from
	 * one that already finished.
	 */
	private boolean shopInfoLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_more_info_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without the id no loader is built, so loaderShopInfo stays null and both onStop and
		// onRestart skip their work.
		String shopId = getIntent().getStringExtra("PoiId");
		Log.d(TAG, "ShopId = " + shopId);
		if(shopId != null){
			initShopLoader(shopId);
			loaderShopInfo.loadShops();
		}else{
			FUtils.printMessage(this,"Errore nel recupero del Luogo!", Toast.LENGTH_SHORT);
		}
		
	}
	
	/**
	 * Builds a fresh loader on each call, replacing loaderShopInfo; page 0 with page size 1 asks
	 * for just the one matching shop. The delegate is set on the loader's DAO rather than on the
	 * loader, and that is how the reply is routed to shopsLoaded here.
	 */
	private void initShopLoader(String shopId) {
		Log.d(TAG, "==>> initShopLoader");
		ShopsSearchByIdLoader loader = new ShopsSearchByIdLoader(this);
		loader.setStartPage(0);
		loader.setPageSize(1);
		loader.setShopId(shopId);
		loader.getShopDAO().setDelegate(this);
		this.loaderShopInfo = loader;
	}

	@Override
	public void shopsLoaded(List<Shop> shops, String error_message) {
		Log.d(TAG, "shopsLoaded - Start");
		// Marked before the checks, so an error or an empty result also counts as done and is not
		// retried on restart.
		shopInfoLoaded = true;
		
		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(this,error_message, Toast.LENGTH_SHORT);
		} else {
			// Only the first shop is shown and any others are ignored; an empty list, where the id
			// matched nothing, gets a toast instead.
			if(shops.size() > 0){
				showShopInfo(shops.get(0));	
			}else{
				FUtils.printMessage(this,"Luogo non trovato!", Toast.LENGTH_SHORT);
			}
			
		}
		
		
		Log.d(TAG, "shopsLoaded - End");
	}
	
	private void showShopInfo(Shop shop) {

		TextView mShopNameTextView = (TextView)this.findViewById(R.id.tv_name);
		mShopNameTextView.setText(shop.getName());
		
		TextView mShopPhoneTextView = (TextView)this.findViewById(R.id.tv_phone);
		mShopPhoneTextView.setText(shop.getPhone());
		// Each contact field becomes clickable only when it holds text, so an empty field never
		// starts a call, mail or browser action.
		if(!shop.getPhone().isEmpty()){
			mShopPhoneTextView.setOnClickListener(myPhoneNumber_Listener);
		}
		
		TextView mShopEmailTextView = (TextView)this.findViewById(R.id.tv_email);
		mShopEmailTextView.setText(shop.getEmail());
		if(!shop.getEmail().isEmpty()){
			mShopEmailTextView.setOnClickListener(myMail_Listener);
		}
		
		TextView mShopWebsiteTextView = (TextView)this.findViewById(R.id.tv_website);
		mShopWebsiteTextView.setText(shop.getWebsite());
		if(!shop.getWebsite().isEmpty()){
			mShopWebsiteTextView.setOnClickListener(myWebSite_Listener);
		}
		
		TextView mShopDescriptionTextView = (TextView)this.findViewById(R.id.tv_description);
		mShopDescriptionTextView.setText(shop.getDescription());
		
		
	}

	/**
	 * Each listener reads the value back from the clicked TextView rather than from the Shop, so
	 * it acts on whatever showShopInfo put there.
	 */
	public OnClickListener myPhoneNumber_Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "PhoneNumber - OnClick!!");
			
			String phoneNumber = ((TextView)v).getText().toString();
			FUtils.callPhoneNumber(phoneNumber, ShopMoreInfoActivity.this);
			
		}
	};
	
	public OnClickListener myMail_Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "Mail - OnClick!!");
			
			String mail = ((TextView)v).getText().toString();
			FUtils.sendEmail(mail,ShopMoreInfoActivity.this);
			
		}
	};
	
	public OnClickListener myWebSite_Listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "Web Site - OnClick!!");
			
			String url = ((TextView)v).getText().toString();
			FUtils.openUrlInBrowser(url,ShopMoreInfoActivity.this);
			
		}
	};
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Starts the load again if it was cancelled in onStop before the result arrived.
		if (this.loaderShopInfo != null && !shopInfoLoaded){
			// Re-reads the id from the intent and builds a new loader, because the old one was
			// cancelled in onStop.
			initShopLoader(getIntent().getStringExtra("PoiId"));
			loaderShopInfo.loadShops();
		}
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop - START");
		if (this.loaderShopInfo != null){
			// Cancels any load still running before super.onStop; if no reply had come yet,
			// onRestart starts a new one.
			this.loaderShopInfo.cancelOperation();
		}
		super.onStop();
		Log.d(TAG, "onStop - END");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    
	    switch (item.getItemId()) {
	        // The action-bar up arrow, enabled in onCreate, behaves like the back button.
	        case android.R.id.home:
	        	onBackPressed();
	        	result=true;
	        	break;
	        default:
	        	result=super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}

}
