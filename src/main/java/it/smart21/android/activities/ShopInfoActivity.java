/*
 * Shows a shop's detail screen from the shop id passed in the PoiId extra. One loader fetches the
 * shop record and fills the header with the cover image, static map, name and address; a second
 * loader fetches the first page of the shop's contents into a grid. Both report back through
 * delegate callbacks, and a pending flag for each records whether its result has arrived yet.
 * onStop cancels both loaders, and onRestart rebuilds and reruns any whose result never came. When
 * the content page is full, a loadMore tile is appended, and tapping it opens the full paged list
 * for the shop instead of a content detail.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.adapters.ContentsGridAdapter;
import it.smart21.android.loaders.ContentsByShopLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.ContentsSearchByShopLoader;
import it.smart21.android.model.Shop;
import it.smart21.android.model.ShopLoaderDelegate;
import it.smart21.android.model.ShopServiceLoader;
import it.smart21.android.model.ShopsSearchByIdLoader;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.List;

public class ShopInfoActivity extends Activity implements ShopLoaderDelegate,
		ContentLoaderDelegate, AdapterView.OnItemClickListener {

	// LOG TAG
	private static final String TAG = "ShopInfoActivity";
	/**
	 * Read once from the PoiId extra and reused by onRestart to rebuild the loaders.
	 */
	private String shopId;

	public ShopServiceLoader loaderShopInfo = null;
	public ContentServiceLoader loaderProductsByShop = null;
	private GridView mGridView = null;
	private TextView mEmptyListTextView;
	private ProgressBar mLoadingMoreProgressBar;
	/**
	 * True from the start of a load until its delegate callback runs; onRestart uses these flags
	 * to repeat loads that onStop cancelled.
	 */
	private boolean shopInfoPending = false;
	private boolean productsPending = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_info_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		shopId = this.getIntent().getStringExtra("PoiId");
		Log.d(TAG, "ShopId = " + shopId);

		// Without an id nothing is loaded and only a short error toast appears.
		if (shopId != null) {
			initGridView();

			// Each pending flag is set before its load starts, so a stop that arrives mid-load
			// leaves it true.
			initShopLoader(shopId);
			shopInfoPending = true;
			loaderShopInfo.loadShops();

			initProductsByShopLoader(shopId);
			onPreLoadProducts();
			productsPending = true;
			loaderProductsByShop.loadContents();
		} else {
			FUtils.printMessage(ShopInfoActivity.this,
					"Errore nel recupero del Luogo!", Toast.LENGTH_SHORT);
		}
	}

	private void initShopLoader(String shopId) {
		Log.d(TAG, "==>> initShopLoader");

		// Page 0 with page size 1: only the first shop matching the id is requested.
		ShopsSearchByIdLoader loader = new ShopsSearchByIdLoader(
				getApplicationContext());
		loader.setStartPage(0);
		loader.setPageSize(1);
		loader.setShopId(shopId);
		// Results arrive through the loader's DAO delegate, which is shopsLoaded here.
		loader.getShopDAO().setDelegate(this);
		loaderShopInfo = loader;
	}

	@Override
	public void shopsLoaded(List<Shop> shops, String error_message) {
		Log.d(TAG, "shopsLoaded - Start");
		// Cleared on every outcome, errors included, so onRestart does not repeat a load that did
		// finish.
		shopInfoPending = false;
		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(ShopInfoActivity.this, error_message,
					Toast.LENGTH_SHORT);
		} else {
			// Only the first shop is shown; an empty list gets a not-found toast.
			if (shops.size() > 0)
				showShopInfo(shops.get(0));
			else {
				FUtils.printMessage(ShopInfoActivity.this,
						"Luogo non trovato!", Toast.LENGTH_SHORT);
			}
		}

		Log.d(TAG, "shopsLoaded - End");
	}

	private void showShopInfo(final Shop shop) {
		final ImageView mapPoiImage = (ImageView) findViewById(R.id.iv_poi_map);
		final TextView mShopNameTextView = (TextView) findViewById(R.id.tv_shop_name);
		final TextView mShopFormattedAddressTextView = (TextView) findViewById(R.id.tv_shop_formatted_address);
		final TextView mShopMoreInfoTextView = (TextView) findViewById(R.id.tv_shop_more_info);

		// -------- ImageView caricamento della cover whole screen con AQuery
		String imgShopCover_url = shop.getCover();
		// A cover URL ending in its url= parameter carries no image, so the cover is skipped.
		// Otherwise the screen width in pixels is appended as w; for example, a 1080-pixel-wide
		// screen adds &w=1080.
		if (imgShopCover_url.endsWith("url=")) {
			Log.d(TAG, "Cover dello SHOP non presente!");
		} else {
			int device_px_width = getResources().getDisplayMetrics().widthPixels;

			imgShopCover_url += "&w=" + device_px_width;

			AQuery aq = new AQuery(this);
			// Images are cached in memory only, not on disk.
			boolean memCache = true;
			boolean fileCache = false;
			aq.id(R.id.iv_shop_cover).image(imgShopCover_url, memCache,
					fileCache, 0, 0);
		}

		// Builds a static map request centred on the shop's lat,lon with one blue marker; tapping
		// the map opens GoogleMapsActivity with the whole shop.
		String location = shop.getLat() + "," + shop.getLon();
		String imgPoiMap = "http://maps.googleapis.com/maps/api/staticmap?" + 
				"zoom=16&size=2000x500&maptype=roadmap&markers=color:blue%7Clabel:%7C"
				+ location;
		AQuery aq = new AQuery(this);
		boolean memCache = true;
		boolean fileCache = false;
		aq.id(R.id.iv_poi_map).image(imgPoiMap, memCache, fileCache, 0, 0);

		mapPoiImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						GoogleMapsActivity.class);
				intent.putExtra("Poi", shop);
				startActivity(intent);
			}
		});

		mShopNameTextView.setText(shop.getName());

		mShopFormattedAddressTextView.setText(shop.getFormatted_address());

		mShopMoreInfoTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "ShopMoreInfoTextView - onClick - (shopId="
						+ shop.getId() + ")");
				Intent moreInfoIntent = new Intent(getBaseContext(),
						ShopMoreInfoActivity.class);
				// Passes the id under the same PoiId key that this activity reads.
				moreInfoIntent.putExtra("PoiId", shop.getId());
				startActivity(moreInfoIntent);
			}
		});
	}

	private void initProductsByShopLoader(String shopId) {
		Log.d(TAG, "==>> initProductsShopLoader");

		ContentsSearchByShopLoader loader = new ContentsSearchByShopLoader(this);
		loader.setShopId(shopId);
		loader.setStartPage(0);
		// The page size comes from a resource integer; contentsLoaded compares the result count
		// with it to decide whether to add the loadMore tile.
		loader.setPageSize(getResources().getInteger(R.integer.contentsGrid_size));
		loader.getContentDAO().setDelegate(this);

		loaderProductsByShop = loader;
	}

	@Override
	public void contentsLoaded(List<Content> products, String error_message) {
		Log.d(TAG, "Prodotti associati allo SHOP caricati!!!");
		productsPending = false;

		// A null list counts as zero items when updating the spinner and the empty text.
		int num_products = 0;
		if (products != null)
			num_products = products.size();

		onPostLoadProducts(num_products);

		if (error_message != null) {
			FUtils.printMessage(ShopInfoActivity.this, error_message,
					Toast.LENGTH_SHORT);
		} else {
			if (products.size() > 0) {
				// A full page means more contents may exist, so a placeholder tile with id
				// loadMore and this shopId in its shop field is appended. If the page size
				// resource were 6 and 6 contents came back, the grid would show 7 tiles.
				// onItemClick recognises the tile by that id.
				if (products.size() == loaderProductsByShop
						.getPageSize()) { // aggiungere tasto view more per
											// visualizzare l'elenco dei prodtti
											// associati al negozio

					Content viewMore = new Content("loadMore", "", "", shopId,
							"", "", "", "", "", "", "", "", "", "", "", "", "",
							"", null, "", "", "", false, "", "", "", null);
					products.add(viewMore);
				}
				showProductsGrid(products);
			} else
				Log.d(TAG, "Nessun prodotto associato allo SHOP.");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Restarts any load that was cancelled in onStop before it completed.
		if (shopInfoPending) {
			initShopLoader(shopId);
			loaderShopInfo.loadShops();
		}
		if (productsPending) {
			initProductsByShopLoader(shopId);
			loaderProductsByShop.loadContents();
		}
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop - START");
		// The loaders are null when no PoiId was given, which is why each is checked.
		if (loaderShopInfo != null)
			loaderShopInfo.cancelOperation();

		if (loaderProductsByShop != null)
			loaderProductsByShop.cancelOperation();

		super.onStop();
		Log.d(TAG, "onStop - END");
	}

	public void showProductsGrid(List<Content> products) {
		GridView mGridView = (GridView) findViewById(R.id.gridview);

		if (mGridView != null) {
			ContentsGridAdapter adapter = new ContentsGridAdapter(this,
					R.layout.content_grid_item, products);

			mGridView.setAdapter(adapter);
		}
	}
	
	private void initGridView() {
		mGridView = (GridView) findViewById(R.id.gridview);
		mEmptyListTextView = (TextView) findViewById(R.id.tv_empty_list);
		mLoadingMoreProgressBar = (ProgressBar) findViewById(R.id.pb_loading_more);
		mEmptyListTextView.setText(R.string.lbl_empty_list_products_shop);

		// On a fresh creation the grid has no adapter yet, so the empty text is shown here only if
		// an adapter with zero items is already attached.
		if (mGridView.getAdapter() != null) {
			if (mGridView.getAdapter().getCount() == 0)
				showEmptyView(true);
		}

		mGridView.setOnItemClickListener(this);
	}
	
	public void showEmptyView(Boolean state) {
		if (state) {
			mEmptyListTextView.setVisibility(View.VISIBLE);
		} else {
			mEmptyListTextView.setVisibility(View.INVISIBLE);
		}
	}

	public void onPreLoadProducts() {
		showEmptyView(false);

		loadingAnimation(true);
	}

	/**
	 * Hides the spinner. The empty text is changed only while the grid has no items, and is shown
	 * when the load returned none. This runs before the new adapter is set, so sizeList still
	 * reflects the previous contents.
	 */
	public void onPostLoadProducts(int numItems) {
		loadingAnimation(false);

		if (sizeList() == 0) {
			if (numItems == 0) {
				showEmptyView(true);
			} else {
				showEmptyView(false);
			}
		}
	}

	public void loadingAnimation(Boolean state) {
		showLoadingMoreView(state);
	}

	/**
	 * Counts grid items and treats a missing adapter as zero.
	 */
	public int sizeList() {
		return (mGridView.getAdapter() == null) ? 0 : mGridView.getAdapter()
				.getCount();
	}

	public void showLoadingMoreView(Boolean state) {
		if (state) {
			mLoadingMoreProgressBar.setVisibility(View.VISIBLE);
		} else {
			mLoadingMoreProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "Click on item: " + position);

		String productId = ((Content) mGridView.getAdapter().getItem(
				position)).getId();
		Log.d(TAG, "Product Id = " + productId);

		// The loadMore tile opens ContentsListActivity from page 0 with the list page size. It
		// passes the shop id and name taken from the tile, plus the logged-in user and the current
		// location, all packed into LoaderParams.
		if (productId.equals("loadMore")) {
			int startPage = 0;
			int pageSize = getResources().getInteger(
					R.integer.contentsList_page_size);

			String shopId = ((Content) mGridView.getAdapter()
					.getItem(position)).getShop();
			String shopName = ((Content) mGridView.getAdapter().getItem(
					position)).getShopName();

			User userAsking = FUtils.getUserLogged(this);

			Location location = FUtils.getCurrentLocation(this);

			LoaderParams loaderParams = new ContentsByShopLoaderParams(
					startPage, pageSize, shopId, shopName, userAsking, location);

			Intent intent = new Intent(ShopInfoActivity.this,
					ContentsListActivity.class);
			intent.putExtra("LoaderParams", loaderParams);
			intent.putExtra("ActivityTitle", shopName);
			startActivity(intent);
		} else {
			Content content = (Content) mGridView.getAdapter().getItem(position);

			// Any other tile opens the detail screen class that the application object supplies.
			MyApplication myapp = (MyApplication) getApplicationContext();
			Intent intent = new Intent(ShopInfoActivity.this,
					myapp.getContentDetailsActivityClass());
			intent.putExtra("Content", content);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:			
			// The up arrow behaves like the back button.
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

}
