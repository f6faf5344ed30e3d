package it.smart21.android.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.location.Location;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.model.Content;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.text.DecimalFormat;
import java.util.List;

/**
 * la seguente classe è un adapter per la lista dei contenuti {@class Content} della homepage
 * la lista si costruisce tramite l'elenco di {@class Content} e il layout da applicare alla riga
 * 
 * 
 */ 
public class ContentsListAdapter extends ArrayAdapter<Content> implements
		IContentsListAdapter {
	private static final String TAG = "ContentsListAdapter";
	/**
	 * Holds the row view only for the length of one getView call. getViewHolder and
	 * loadContentImage both read it, so getView calls must come one at a time on the UI thread.
	 */
	private View myConvertView = null;
	private List<Content> items;
	int position;

	/**
	 * @param context
	 *            context
	 * @param textViewResourceId
	 * @param objects
	 */
	public ContentsListAdapter(Context context, int textViewResourceId,
			List<Content> objects) {
		super(context, textViewResourceId, objects);
		// This is the same list object handed to ArrayAdapter, so addContent and getAllItems work
		// on the data the list shows.
		items = objects;
		Log.d(TAG, "ContentsListAdapter");
	}

	/**
	 * 
	 * @param position
	 *            position
	 * @param convertView
	 *            convertView
	 * @param parent
	 *            parent
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// getViewHolder must run first, because it replaces a null myConvertView with a newly
		// inflated row that initViewHolder and loadContentImage then bind into.
		this.myConvertView = convertView;
		ViewHolder viewHolder = getViewHolder();
		initViewHolder(viewHolder, position);
		return myConvertView;
	}

	/**
	 * la funzione restituisce il view holder
	 * 
	 * @return un view holder
	 */
	private ViewHolder getViewHolder() {
		ViewHolder viewHolder = null;
		// A recycled row must come from this adapter and carry a ViewHolder tag. The layout is
		// read from MyApplication only when inflating, so a recycled row keeps the layout it was
		// built with.
		if (myConvertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int layout = ((MyApplication) getContext().getApplicationContext())
					.getContentLayoutInList();
			myConvertView = inflater.inflate(layout, null);
			viewHolder = this.new ViewHolder();

			viewHolder.pbContentImage = (ProgressBar) myConvertView
					.findViewById(R.id.pb_content_image);
			viewHolder.ivContent = (ImageView) myConvertView
					.findViewById(R.id.iv_content);

			viewHolder.tvTitle = (TextView) myConvertView
					.findViewById(R.id.tv_title);

			viewHolder.tvStartPrice = (TextView) myConvertView
					.findViewById(R.id.tv_start_price);
			viewHolder.tvEndPrice = (TextView) myConvertView
					.findViewById(R.id.tv_end_price);

			viewHolder.tvDistance = (TextView) myConvertView
					.findViewById(R.id.tv_shop_distance);
			viewHolder.tvSponsoredBy = (TextView) myConvertView
					.findViewById(R.id.tv_sponsored_by);
			myConvertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) myConvertView.getTag();
		}
		return viewHolder;
	}

	/**
	 * la funzione setta i contenuti nei rispettivi widget, è compreso il tag sull'immagine per il recupero di
	 *            essa in modo ottimizzato
	 * @param viewHolder
	 *            il viewholder
	 * @param position
	 *            la posizione della lista.
	 */
	private void initViewHolder(ViewHolder viewHolder, int position) {

		Content content = getItem(position);// this is a content deal

		// metto il tag sull'image view perché pare che il modo con cui
		// presenta le immagini nella listview crei dei problemi
		// di sfarfallamento. Provo a capirne di piu' mettendo un tag
		// che memorizzi la url dell'immagine che l'imageview deve
		// visualizzare
		viewHolder.ivContent.setTag(content.getImageURL());

		loadContentImage(viewHolder, content);

		viewHolder.tvTitle.setText(content.getTitle());

		setContentPrice(viewHolder, content);

		setUserDistance(viewHolder, content);

		// Visibility is set both ways because a recycled row carries the previous item's state.
		if (content.isSponsored())
			viewHolder.tvSponsoredBy.setVisibility(View.VISIBLE);
		else
			viewHolder.tvSponsoredBy.setVisibility(View.GONE);

	}

	/**
	 * la funzione esegue il caricamento dell'immagine, prima cerca nella cache e in caso negativo viene realizzato il download
	 *            di essa
	 * @param viewHolder
	 *            il viewholder, composto dalla parte grafica della lista
	 * @param content
	 *            oggetto che contiene le informazioni del contenuto
	 */
	private void loadContentImage(ViewHolder viewHolder, Content content) {
		// AQuery is scoped to this row, so the id lookups below find this row's image and progress
		// bar rather than another row's.
		AQuery aq = new AQuery(myConvertView);
		aq.id(R.id.iv_content);
		// The progress bar is shown while the image downloads.
		aq.progress(R.id.pb_content_image);
		boolean cache = true;
		boolean useFile = false;

		// An empty URL, or one ending in an empty "search?url=" parameter, counts as no image and
		// gets the placeholder.
		if (content.getImageURL() != null
				&& !content.getImageURL().equals("")
				&& !content.getImageURL().endsWith("search?url=")){
			// Size strings may carry decimals; they are parsed as float and truncated to whole
			// pixels.
			int originalImageHeightPx = (int) Float.parseFloat(content
					.getImageSizeHeight());
			int originalImageWidthPx = (int) Float.parseFloat(content
					.getImageSizeWidth());

			double max_image_rid_dim_percent = 1.0;
			// trovo l'image utilizzata per lo schermo
			int display_width_pixel = getContext().getResources()
					.getDisplayMetrics().widthPixels;
			int max_grid_image_width_pixel = (int) Math.round(display_width_pixel
					* max_image_rid_dim_percent);
			// The product is divided in integer arithmetic before rounding, so the height is
			// truncated. Example: a 1080-pixel screen and an 800x600 image give 1080*600/800 =
			// 810.
			int grid_image_height_pixel = Math.round(max_grid_image_width_pixel
					* originalImageHeightPx / originalImageWidthPx);

			viewHolder.ivContent.getLayoutParams().width = max_grid_image_width_pixel;
			viewHolder.ivContent.getLayoutParams().height = grid_image_height_pixel;

			// Parameters are appended with "&", so the URL must already have a query string.
			// Example: "...&h=810&w=1080".
			String imageUrlResized = content.getImageURL() + "&h="
					+ grid_image_height_pixel + "&w=" + max_grid_image_width_pixel;
			double max_progress_bar_dim_percent = 0.3;
			/*
			 * passo al ProgressBar da usare nella List quelle che definiteo il
			 * bordo (tanto è una progress circular quindi ne uso il 30%
			 * (min(w,h)*0.3 nel caso in cui min(w,h)=h ottengo comunque un
			 * quadrato altezza x altezza, che è quello che serve comunque.
			 */
			int pb_dim = (int) Math.round(display_width_pixel
					* max_progress_bar_dim_percent);
			// The square progress bar is 30% of the screen width, for example 1080 * 0.3 = 324
			// pixels.
			viewHolder.pbContentImage.getLayoutParams().width = pb_dim;
			viewHolder.pbContentImage.getLayoutParams().height = pb_dim;
			// Memory cache is on and file cache is off, and the bitmap is decoded down to the row
			// width. There is no fallback image, no preset and no animation.
			aq.image(imageUrlResized, cache, useFile,
					max_grid_image_width_pixel, 0, null, -1);
		} else {
			// immagine non disponibile: uso il placeholder
			int originalImageHeightPx = 720;// get_this_value_from_the_downloaded_image
			// The placeholder box is fixed at 16:9. On a 1080-pixel screen, 1080*720/1280 = 607.5,
			// which integer division truncates to 607.
			int originalImageWidthPx = 1280;// get_this_value_from_the_downloaded_image
			double max_image_rid_dim_percent = 1.0;
			// trovo l'image utilizzata per lo schermo
			int display_width_pixel = getContext().getResources()
					.getDisplayMetrics().widthPixels;
			int max_grid_image_width_pixel = (int) Math.round(display_width_pixel
					* max_image_rid_dim_percent);
			int grid_image_height_pixel = Math.round(max_grid_image_width_pixel
					* originalImageHeightPx / originalImageWidthPx);

			viewHolder.ivContent.getLayoutParams().width = max_grid_image_width_pixel;
			viewHolder.ivContent.getLayoutParams().height = grid_image_height_pixel;

			aq.id(R.id.iv_content).image(getContext()
					.getResources().getDrawable(
							R.drawable.placeholder_no_image));
		}

	}

	/**
	 * la funzione recupera i prezzi del deal, e caso mai li setta
	 * 
	 * @param viewHolder
	 *            il viewholder, composto dalla parte grafica del deal
	 * @param deal
	 *            l'oggetto deal che contiene le informazioni del deal
	 */
	protected void setContentPrice(ViewHolder viewHolder,
			Content deal) {

		// Both prices are formatted before they are compared, so "10" and "10.0" both become the
		// same string and count as equal.
		String strStartPrice = getStartPrice(deal);
		String strEndPrice = getEndPrice(deal);

		setInfoPrice(viewHolder, strStartPrice, strEndPrice);
	}

	/**
	 * la funzione setta il prezzo iniziale e finale 
	 * Possibili casi:
	 * 
	 * 
	 *			strStartPrice		strEndPrice
	 * 					null			null				non visualizzo niente
	 * 				non null			null				strEndPrice=strStartPrice
	 * 					null			non null			visualizzo solo strEndPrice
	 * 				non null			non null			1> strStartPrice=strEndPrice--> visualizzo solo strEndPrice
	 * 														2> altrimenti metto start cancellato
	 * 	
	 * 
	 * @param viewHolder
	 *            il viewholder, composto dalla parte grafica del deal
	 * @param strStartPrice
	 *            il prezzo iniziale
	 * @param strEndPrice
	 *            il prezzo finale
	 */
	private void setInfoPrice(ViewHolder viewHolder, String strStartPrice,
			String strEndPrice) {

		if (strEndPrice == null) {
			if (strStartPrice == null) {
				viewHolder.tvStartPrice.setVisibility(View.GONE);
				viewHolder.tvEndPrice.setVisibility(View.GONE);
			} else {
				// start=non null, end=null, metto inizio pulito
				viewHolder.tvStartPrice.setVisibility(View.GONE);
				viewHolder.tvEndPrice.setVisibility(View.VISIBLE);
				viewHolder.tvEndPrice.setText(strStartPrice);
			}
		} else {
			if (strStartPrice == null) {
				// start=null, end=non null, metto end pulito
				viewHolder.tvStartPrice.setVisibility(View.GONE);
				viewHolder.tvEndPrice.setVisibility(View.VISIBLE);
				viewHolder.tvEndPrice.setText(strEndPrice);

			} else {
				if (strStartPrice.equals(strEndPrice)) {
					viewHolder.tvStartPrice.setVisibility(View.GONE);
					viewHolder.tvEndPrice.setVisibility(View.VISIBLE);
					viewHolder.tvEndPrice.setText(strEndPrice);
				} else {
					viewHolder.tvStartPrice.setVisibility(View.VISIBLE);
					viewHolder.tvEndPrice.setVisibility(View.VISIBLE);
					viewHolder.tvStartPrice.setText(strStartPrice);
					// The strike-through flag is added with OR and never cleared in the other
					// branches. It stays on a recycled row, but there tvStartPrice is hidden.
					viewHolder.tvStartPrice.setPaintFlags(viewHolder.tvStartPrice
							.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					viewHolder.tvEndPrice.setText(strEndPrice);
				}
			}

		}

	}
	
	protected String getStartPrice ( Content content )
	{
		String strStartPrice = null;
		if (content.getStartPrice() != null && !content.getStartPrice().isEmpty()) {
			try {
				double p = Double.parseDouble(content.getStartPrice());
				// Separators follow the default locale, so "1234.5" gives "€ 1,234.50" in an
				// English locale. No integer digit is required, so 0.5 gives "€ .50". Unparseable
				// text yields null, and that price is treated as absent.
				DecimalFormat currencyFormat = new DecimalFormat("\u20ac #,###.00");
				strStartPrice = currencyFormat.format(p);
			} catch (Exception e){
				strStartPrice = null;
			}
		}
		return strStartPrice;	
	}

	protected String getEndPrice ( Content content )
	{
		String strEndPrice = null;
		if (content.getEndPrice() != null && !content.getEndPrice().isEmpty()) {
			try {
				double p = Double.parseDouble(content.getEndPrice());
				DecimalFormat currencyFormat = new DecimalFormat("\u20ac #,###.00");
				strEndPrice = currencyFormat.format(p);
			} catch (Exception e){
				strEndPrice = null;
			}
		}
		return strEndPrice;	
	}
	
	
	/**
	 * la funzione setta la città del negozio e la distanza dall'utente
	 * 
	 * @param viewHolder
	 *            il viewholder, composto dalla parte grafica del deal
	 * @param deal
	 *            l'oggetto deal
	 */
	private void setUserDistance(ViewHolder viewHolder, Content deal) {

		
		String city = null;
		if (deal.getShopCity() != null && !deal.getShopCity().equals("")) {
			city = deal.getShopCity();
		} else {
			city = getContext().getResources().getString(R.string.shop_city_not_present);
		}
		
		boolean bLocationServiceEnabled = false;		
		Location loc = FUtils.getCurrentLocation(getContext());		
		// A fix at exactly 0,0 is treated as no location.
		if (loc != null && (loc.getLatitude()!=0.0 || loc.getLongitude()!=0.0)) {
			bLocationServiceEnabled=true;
		}
		
		boolean bDistance = false;
		if (bLocationServiceEnabled && deal.getDistance() != null && !deal.getDistance().equals("")) {
			bDistance=true;
		}
		// Distance is shown only when there is a usable location and a non-empty value; otherwise
		// the "not present" string is shown.
		String distance = (bDistance?deal.getDistance():getContext().getResources().getString(R.string.shop_distance_not_present)); 
		
		String location_and_distance = String.format(getContext().getResources().getString(R.string.deal_poi_location_and_distance), city, distance);
		
		// The format resource may contain HTML markup, which fromHtml turns into styled text.
		CharSequence locationAndDistance = Html.fromHtml(location_and_distance);		
		viewHolder.tvDistance.setText(locationAndDistance);
	}

	/**
	 * la funzione aggiuge una content alla lista delle content, esegue un notifyDataSetChanged per aggiorn
	 *            are la view
	 */
	@Override
	public void addContent(List<Content> content) {
		Log.d(TAG, "addContent: adding n°" + content.size() + " content");
		// Items go straight into the list the adapter displays, and the view learns of them only
		// through notifyDataSetChanged.
		items.addAll(content);
		notifyDataSetChanged();
	}

	/**
	 * la funzione rimuove un elemento in una specifica posizione dalla lista delle content
	 */
	@Override
	public void removeItem(int position) {
		// ArrayAdapter.remove drops the first element equal to the item at this position.
		Log.d(TAG, "removeItem with position = " + position);
		// items è la stessa lista gestita dall'ArrayAdapter
		this.remove(getItem(position));
		notifyDataSetChanged();
	}

	/**
	 * la funzione restituisce tutte le content che sono all'interno dell'adapter
	 * 
	 * @return lista delle content
	 */
	@Override
	public List<Content> getAllItems() {
		return items;
	}

	/**
	 * la classe view holder, si tiene in memoria tutti i component di un content per poterlo riutilizzare
	 * 
	 */
	protected class ViewHolder {
		/**
		 * These views are found once at inflation and kept on the row's tag, so recycled rows skip
		 * findViewById.
		 */
		public ProgressBar pbContentImage;
		public ImageView ivContent;

		public TextView tvTitle;

		public TextView tvStartPrice;
		public TextView tvEndPrice;

		public TextView tvDistance;
		public TextView tvSponsoredBy;
	}
}
