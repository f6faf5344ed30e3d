/*
 * Shows the details of one point of interest whose id comes from a string resource. onCreateView
 * builds a single-result id search loader with this fragment as its delegate, starts it, and binds
 * the view fields. The loader's answer arrives in shopsLoaded, which shows a toast on error or
 * passes the first shop to showPoiInfo. showPoiInfo fetches the cover and a static map image,
 * reads opening hours and a Facebook page from the shop's JSON properties, fills the text views
 * and wires taps to the map screen, the dialer and the browser. onDestroyView cancels any loader
 * still attached when the view goes away.
 */
package it.smart21.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.activities.GoogleMapsActivity;
import it.smart21.android.model.Shop;
import it.smart21.android.model.ShopLoaderDelegate;
import it.smart21.android.model.ShopServiceLoader;
import it.smart21.android.model.ShopsSearchByIdLoader;
import it.smart21.android.utils.FUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class TabPoiFragment extends Fragment implements ShopLoaderDelegate {
	private static final String TAG = "TabPoiFragment";
	/**
	 * Public and assigned only by initPoiLoader; it stays null when the resource id is empty,
	 * which is why onDestroyView checks it before cancelling.
	 */
	public ShopServiceLoader loaderPoiInfo = null;

	private TextView poiDescriptionTV;;
	private TextView poiOpeninghoursTV;
	private TextView poiFormattedAddressTV;
	private TextView poiPhoneTV;
	private TextView poiEmailTV;
	private TextView poiWebSiteTV;
	private TextView poiFacebookPageTV;
	private ImageView mapPoiImage;

	private String poiId;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.tab_poi_fragment, container, false);
		
		// The place shown is fixed by app configuration, not by arguments passed to the fragment.
		poiId = getResources().getString(R.string.poiId);
		if (poiId != null & !poiId.equals("")) {
			initPoiLoader(poiId);	//Inizializzo il Loader
			loaderPoiInfo.loadShops();	//Carico il contenuto del Luogo del Loader
		} else {
			FUtils.printMessage(getActivity(), "Errore nel recupero del Luogo!", Toast.LENGTH_SHORT);
		}
		// shopsLoaded writes into the views bound here, so this binding must be in place before
		// that callback runs.
		setViewReference(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		if(loaderPoiInfo != null){
			loaderPoiInfo.cancelOperation();
		}
		super.onDestroyView();
	}

	/**
	 * Page 0 with page size 1 asks for exactly one result for the id. Registering this fragment on
	 * the DAO is what routes the answer to shopsLoaded. Loading itself starts in onCreateView, not
	 * here.
	 */
	private void initPoiLoader(String poiId) {
		Log.d(TAG,"==>> initPoiLoader");
		ShopsSearchByIdLoader loader = new ShopsSearchByIdLoader(getActivity());
		loader.setStartPage(0);
		loader.setPageSize(1);
		loader.setShopId(poiId);
		loader.getShopDAO().setDelegate(this);
		loaderPoiInfo = loader;
	}

	@Override
	public void shopsLoaded(List<Shop> shops, String error_message) {
		Log.d(TAG, "shopsLoaded");
		if (error_message != null) {
			Log.d(TAG, error_message);
			// in caso di errore stampo a video un messaggio attraverso il toast
			FUtils.printMessage(getActivity(), error_message, Toast.LENGTH_SHORT);
		} else {
			// Only the first shop is used, which matches the page size of 1 requested in
			// initPoiLoader.
			if(shops.size()>0){
				showPoiInfo(shops.get(0));
			} else {
				FUtils.printMessage(getActivity(), "Luogo non trovato!", Toast.LENGTH_SHORT);
			}
		}
	}

	private void showPoiInfo(Shop shop) {
		
		//Carico l'immagine della Cover
		String imgPoiCover_url = shop.getCover();
		// A cover URL that ends in "url=" carries no image address and is treated as no cover.
		if (imgPoiCover_url.endsWith("url=")) {
			Log.d(TAG,"Cover del POI non presente!");
		} else {
//			Se il campo Cover è presente carico l'immagine in remoto attraverso la Uri
			//Recupero la larghezza del device
			int device_px_width = getResources().getDisplayMetrics().widthPixels;
			// The device width in pixels is appended as a w parameter; for example, a
			// 1080-pixel-wide screen adds "&w=1080".
			imgPoiCover_url = imgPoiCover_url + "&w=" + device_px_width;
			AQuery aq = new AQuery(getActivity());
			// The cover is cached in memory only, while the map image below uses both memory and
			// file caching.
			boolean memCache = true;
			boolean fileCache = false;
			aq
					.id(R.id.iv_poi_cover)
					.image(imgPoiCover_url, memCache, fileCache, 0, 0);
		}
		
		//Carico la Mappa della location del POI
		String imgPoiMap_url = null;
		String mapLocation ="";
		try {
			mapLocation = URLEncoder.encode(shop.getFormatted_address(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The map is centred on "latitude,longitude", for example "45.1,9.2". This assignment
		// replaces the encoded address produced by the block above.
		mapLocation = shop.getLat()+","+shop.getLon();
		// "%7C" is the percent-encoded '|' that separates the marker style options from the
		// location.
		imgPoiMap_url = "http://maps.googleapis.com/maps/api/staticmap?zoom=16&size=2000x500&maptype=roadmap&markers=color:blue%7Clabel:%7C"+mapLocation;        
		AQuery aq = new AQuery(getActivity());
		aq.id(R.id.iv_poi_map).image(imgPoiMap_url, true, true, 0, 0);
		
		
		JSONObject jObj = null;
		String openingHours = "";
		String facebookPage = "";
		try {
			// If parsing fails, jObj stays null and both lookups below throw. Their catch blocks
			// then leave openingHours and facebookPage at their empty defaults.
			jObj = new JSONObject(shop.getProperties());
			Log.d(TAG, jObj.toString());
		} catch (Throwable t) {
			Log.e(TAG, "Could not parse malformed JSON: " + shop.getProperties());
		}
		try {
			JSONObject jsonObj = jObj.getJSONObject("openinghours");
			// Only the first entry of the "values" array is used. A missing key, an empty array or
			// a non-string entry leaves openingHours empty.
			openingHours = (String) jsonObj.getJSONArray("values").get(0);
			Log.d(TAG, openingHours);
		} catch (Throwable t) {
			Log.e(TAG, "Could not parse malformed JSON: " + shop.getProperties());
		}
		try {
			JSONObject jsonObj = jObj.getJSONObject("fbpageurl");
			// Follows the same rule as opening hours: the first "values" entry, or an empty string
			// on any failure.
			facebookPage = (String) jsonObj.getJSONArray("values").get(0);
			Log.d(TAG, facebookPage);
		} catch (Throwable t) {
			Log.e(TAG, "Could not parse malformed JSON: " + shop.getProperties());
		}

		//Carico i restanti field del POI
		poiFormattedAddressTV.setText(shop.getFormatted_address());
		poiDescriptionTV.setText(shop.getDescription());
		poiOpeninghoursTV.setText(openingHours);
		poiPhoneTV.setText(shop.getPhone());
		poiEmailTV.setText(shop.getEmail());
		poiWebSiteTV.setText(shop.getWebsite());
		poiFacebookPageTV.setText(facebookPage);
		
		//Gestione dei listeners per aprire la mappa in fullscreen atttraverso Google Maps
		mapPoiImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GoogleMapsActivity.class);
				// Both the map image and the address open the full-screen map with the whole Shop
				// as the "Poi" extra, so Shop must be Serializable or Parcelable.
				intent.putExtra("Poi", shop);
				startActivity(intent);            	
            }
        });
		poiFormattedAddressTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GoogleMapsActivity.class);
				intent.putExtra("Poi", shop);
				startActivity(intent);            	
            }
        });
		
//		Gestione dell'intent per chiamare al numero di telefono
		poiPhoneTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The number dialled is the text the view currently shows, which is the phone
				// value set above.
				String phoneNumber = ((TextView)v).getText().toString();
				FUtils.callPhoneNumber(phoneNumber, getActivity());         
            }
        });       

//		Gestione dell'intent per aprire il broswer sul sito del WebSite
		poiWebSiteTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both link views open whatever text they display, so an empty website or Facebook
				// value is passed on as an empty string.
				String url = ((TextView)v).getText().toString();
				FUtils.openUrlInBrowser(url, getActivity());         
            }
        });
		
//		Gestione dell'intent per aprire il broswer sul sito del Facebook Page
		poiFacebookPageTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = ((TextView)v).getText().toString();
				FUtils.openUrlInBrowser(url, getActivity());        
            }
        }); 
		
	}
	
    
	/**
	 * Binds the views that showPoiInfo fills. The cover image is not bound here because AQuery
	 * reaches it by its id.
	 */
	private void setViewReference(View rootView) {
		mapPoiImage = (ImageView) rootView.findViewById(R.id.iv_poi_map);
		poiFormattedAddressTV = (TextView)rootView.findViewById(R.id.tv_poi_formatted_address);
		poiDescriptionTV = (TextView)rootView.findViewById(R.id.tv_poi_description);
		poiOpeninghoursTV = (TextView)rootView.findViewById(R.id.tv_poi_openinghours);
		poiPhoneTV = (TextView)rootView.findViewById(R.id.tv_poi_phone);
		poiEmailTV = (TextView)rootView.findViewById(R.id.tv_poi_email);
		poiWebSiteTV = (TextView)rootView.findViewById(R.id.tv_poi_website);
		poiFacebookPageTV = (TextView)rootView.findViewById(R.id.tv_poi_facebookpage);
	}

}
