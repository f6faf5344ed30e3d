/*
 * Shows Content items in a list. getView reuses or inflates a row and keeps the row's child views
 * in a ViewHolder stored as the row's tag. It then fills the image, title, creator, elapsed
 * creation time, description, prices, shop distance and sponsor badge from the item at that
 * position. The row layout id comes from the application object, which must be a MyApplication.
 * getView writes the row being built to the shared field myConvertView, and getViewHolder and
 * loadContentImage read it, so they rely on running right after that assignment. The list given to
 * the constructor is kept as items, and addContent, removeItem and getAllItems all work on that
 * same list.
 */
package it.smart21.android.gootta.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.smart21.android.adapters.IContentsListAdapter;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.Content;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GoottaContentsListAdapter extends ArrayAdapter<Content> implements IContentsListAdapter {

    private static final String TAG = "ContentsListAdapter";

    private List<Content> items;
    /**
     * Row currently being bound. Each getView call sets it, and it is replaced by a newly inflated
     * view when no recycled row is passed.
     */
    private View myConvertView = null;
    int position;

    public GoottaContentsListAdapter(Context context, int textViewResourceId, List<Content> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        Log.d(TAG, "ContentsListAdapter");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        myConvertView = convertView;

        // Must follow the assignment above, because getViewHolder inflates only when no recycled
        // row was passed in.
        ViewHolder viewHolder = getViewHolder();

        initViewHolder(viewHolder, position);

        return myConvertView;
    }

    private ViewHolder getViewHolder() {

        ViewHolder viewHolder;
        // A null convert view means there is no row to recycle, so the application's layout is
        // inflated and the children are looked up once. Otherwise the holder saved as the tag at
        // first inflation is reused.
        if (myConvertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
            int layoutId = myApplication.getContentLayoutInList();
            myConvertView = inflater.inflate(layoutId, null);

            viewHolder = new ViewHolder();
            viewHolder.pbContentImage = (ProgressBar) myConvertView.findViewById(R.id.pb_content_image);
            viewHolder.ivContent = (ImageView) myConvertView.findViewById(R.id.iv_content);
            viewHolder.tvTitle = (TextView) myConvertView.findViewById(R.id.tv_title);
            viewHolder.tvStartPrice = (TextView) myConvertView.findViewById(R.id.tv_start_price);
            viewHolder.tvEndPrice = (TextView) myConvertView.findViewById(R.id.tv_end_price);
            viewHolder.tvDistance = (TextView) myConvertView.findViewById(R.id.tv_shop_distance);
            viewHolder.tvSponsoredBy = (TextView) myConvertView.findViewById(R.id.tv_sponsored_by);
            viewHolder.tvDescription = (TextView) myConvertView.findViewById(R.id.tv_description);
            viewHolder.tvCreatedByUsername = (TextView) myConvertView.findViewById(R.id.created_by_username);
            viewHolder.tvCreationDate = (TextView) myConvertView.findViewById(R.id.creation_date);
            // Storing the holder as the tag lets later reuses of this row skip the findViewById
            // calls.
            myConvertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)myConvertView.getTag();
        }


        return viewHolder;

    }


    /**
     * @param viewHolder
     * @param position
     */
    private void initViewHolder(ViewHolder viewHolder, int position) {
        // getItem reads the adapter's backing list, which is the same list held in items.
        Content content = getItem(position);

        Log.i(TAG, content.toString());

        // Impostiamo il tag che conterrà l'uri dell'immagine del contenuto e iniziamo il caricamento dell'immagine stessa
        viewHolder.ivContent.setTag(content.getImageURL());
        loadContentImage(viewHolder, content);

        // set contents title
        viewHolder.tvTitle.setText(content.getTitle());

        // set created by contents
        setUserCreator(viewHolder, content.getCreatedBy());

        // set createdOn contents
        String createdOnString;
        try {
            // The date is parsed with a US locale so English day and month names match the
            // pattern. If anything fails, including a malformed string, the raw createdOn text is
            // shown instead.
            Date createdOnDate = FUtils.convertStringToDate(content.getCreatedOn(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            createdOnString = FUtils.elapsedTime(createdOnDate, 1000L);
            viewHolder.tvCreationDate.setText(createdOnString);
        } catch(Exception e) {
            viewHolder.tvCreationDate.setText(content.getCreatedOn());
        }

        // set description contents
        String description = content.getDescription();
        String tag = "#Richiesta";
        // An invalid description clears the text, so a recycled row does not keep an earlier
        // item's description.
        if (FUtils.isValidString(description)) {
            // Moves the tag to the front, for example "offro bici #Richiesta" becomes "#Richiesta
            // offro bici " with the trailing space kept.
            if (description.contains(tag)) {
                // move #Richiesta to the beginning of the description
                description = description.replaceAll(tag, "");
                description = tag + " " +  description;
            }
            viewHolder.tvDescription.setText(description);
        } else {
            viewHolder.tvDescription.setText("");
        }

        // set price contents
        setContentPrice(viewHolder, content);

        // set shop location and distance
        setUserDistance(viewHolder, content);

        // check if the content is sponsored
        if (content.isSponsored()) {
            // Visibility is set in both branches because a recycled row keeps the previous item's
            // state.
            viewHolder.tvSponsoredBy.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.tvSponsoredBy.setVisibility(View.GONE);
        }
    }

    /**
     * set content creator
     *
     * @param holder
     * @param creatorUsername
     */
    private void setUserCreator(ViewHolder holder, final String creatorUsername) {
        Log.i(TAG, "setUserCreator");

        // Each bind sets a new listener, replacing the one left on a recycled row, so a click
        // opens the profile of the creator shown now.
        holder.tvCreatedByUsername.setText(creatorUsername);

        holder.tvCreatedByUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUserProfileActivity(creatorUsername);
            }
        });
    }

    /**
     * @param username
     */
    private void startUserProfileActivity(String username) {
        Log.i(TAG, "startUserProfileActivity");

        // The application singleton supplies the profile activity class; the creator is passed in
        // the username extra.
        Class userInfoActivityClass = MyApp.getInstance().getUserInfoActivityClass();
        Intent intent = new Intent(getContext(), userInfoActivityClass);
        intent.putExtra("username", username);

        // Needed because the adapter's context need not be an activity, and starting an activity
        // from a non-activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getContext().startActivity(intent);
    }

    /**
     * @param holder
     * @param content
     */
    private void loadContentImage(ViewHolder holder, Content content) {

        // AQuery is bound to the current row, so ids resolve inside that row; the progress bar is
        // shown while the image downloads.
        AQuery aq = new AQuery(myConvertView);
        aq.id(R.id.iv_content);
        aq.progress(R.id.pb_content_image);

        int display_width_pixel;

        // Images are cached in memory only, not on disk.
        boolean memCache = true;
        boolean fileCache = false;


        // A real image needs a non-empty URL that does not end with the bare search query prefix;
        // otherwise the placeholder branch runs.
        if (content.getImageURL() != null && !content.getImageURL().equals("") && !content.getImageURL().endsWith("search?url=")) {
            // Size strings are parsed as floats and truncated, so "720.0" becomes 720; a null or
            // non-numeric size throws here, since this method catches nothing.
            int image_height_pixel = (int) Float.parseFloat(content.getImageSizeHeight());
            int image_width_pixel = (int) Float.parseFloat(content.getImageSizeWidth());

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            display_width_pixel = metrics.widthPixels;

            // The original size is appended as h and w parameters, so the URL is expected to
            // already contain a query string.
            String imageURL = content.getImageURL() + "&h=" + image_height_pixel + "&w=" + image_width_pixel;

            double reduction_factor = 0.3;

            // The progress bar becomes a square 30% of the screen width, for example 1080 px gives
            // 324 by 324, and that width is also passed to AQuery as the target width.
            int new_width = (int) Math.round(display_width_pixel * reduction_factor);


            int image_percentage = new_width;
            int image_percentage_height = image_percentage;

            holder.pbContentImage.getLayoutParams().width = image_percentage;
            holder.pbContentImage.getLayoutParams().height = image_percentage_height;

            aq.image(imageURL, memCache, fileCache, holder.pbContentImage.getLayoutParams().width, 0, null, -1);
        } else {
            int image_height_pixel = 720;
            int image_width_pixel = 1280;

            double image_percentage_w = 1; // percentuale dell'immagine che occuperà la view card nell'item list

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            display_width_pixel = metrics.widthPixels;

            // The placeholder spans the screen width at a 16:9 ratio. For 1080 px the height is
            // 720*1080/1280 = 607, because integer division drops the .5 before Math.round sees
            // it.
            int width_in_percentage = (int) Math.round(display_width_pixel * image_percentage_w);
            int final_height_pixel = Math.round((image_height_pixel * width_in_percentage) / image_width_pixel);

            holder.ivContent.getLayoutParams().width = width_in_percentage;
            holder.ivContent.getLayoutParams().height = final_height_pixel;

            aq.id(R.id.iv_content).image(getContext().getResources().getDrawable(R.drawable.placeholder_no_image));
        }
    }

    /**
     * @param viewHolder
     * @param content
     */
    protected void setContentPrice(ViewHolder viewHolder, Content content) {
        // Either price is null when it is missing, empty or not a number.
        String strStartPrice = getStartPrice(content);
        String strEndPrice = getEndPrice(content);
        setInfoPrice(viewHolder, strStartPrice, strEndPrice);
    }

    /**
     * @param viewHolder
     * @param strStartPrice
     * @param strEndPrice
     */
    private void setInfoPrice(ViewHolder viewHolder, String strStartPrice, String strEndPrice) {

        // A single price goes in the end-price view, and two equal prices are shown once. Two
        // different prices show the start price struck through next to the end price.
        if (strEndPrice == null) {
            if (strStartPrice == null) {
                viewHolder.tvStartPrice.setVisibility(View.GONE);
                viewHolder.tvEndPrice.setVisibility(View.GONE);
            }
            else {
                viewHolder.tvStartPrice.setVisibility(View.GONE);
                viewHolder.tvEndPrice.setVisibility(View.VISIBLE);
                viewHolder.tvEndPrice.setText(strStartPrice);
            }
        }
        else {
            if (strStartPrice == null) {
                viewHolder.tvStartPrice.setVisibility(View.GONE);
                viewHolder.tvEndPrice.setVisibility(View.VISIBLE);
                viewHolder.tvEndPrice.setText(strEndPrice);
            }
            else if (strStartPrice.equals(strEndPrice)) {
                viewHolder.tvStartPrice.setVisibility(View.GONE);
                viewHolder.tvEndPrice.setVisibility(View.VISIBLE);
                viewHolder.tvEndPrice.setText(strEndPrice);
            }
            else {
                viewHolder.tvStartPrice.setVisibility(View.VISIBLE);
                viewHolder.tvEndPrice.setVisibility(View.VISIBLE);
                viewHolder.tvStartPrice.setText(strStartPrice);
                viewHolder.tvStartPrice.setPaintFlags(viewHolder.tvStartPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                viewHolder.tvEndPrice.setText(strEndPrice);
            }
        }
    }

    /**
     * @param content
     * @return
     */
    protected String getStartPrice(Content content) {
        String strPrice = null;
        // Empty or unparsable prices return null, because the catch swallows parse errors and
        // setInfoPrice then hides the field.
        if (content.getStartPrice() != null && !content.getStartPrice().isEmpty()) {
            try {
                double priceDouble = Double.parseDouble(content.getStartPrice());
                // The euro sign comes first, then thousands grouping and two decimals in the
                // default locale. With comma and dot symbols, "1234.5" gives "€ 1,234.50" and
                // "0.5" gives "€ .50", since the pattern has no required integer digit.
                DecimalFormat formatter = new DecimalFormat("\u20AC #,###.00");
                strPrice = formatter.format(priceDouble);
            } catch (Exception e) {
            }
        }
        return strPrice;
    }

    /**
     * @param content
     * @return
     */
    protected String getEndPrice(Content content) {
        String strPrice = null;
        // Same parsing and format as getStartPrice, applied to the end price.
        if (content.getEndPrice() != null && !content.getEndPrice().isEmpty()) {
            try {
                double priceDouble = Double.parseDouble(content.getEndPrice());
                DecimalFormat formatter = new DecimalFormat("\u20AC #,###.00");
                strPrice = formatter.format(priceDouble);
            } catch (Exception e) {
            }
        }
        return strPrice;
    }

    /**
     * @param viewHolder
     * @param deal
     */
    private void setUserDistance(ViewHolder viewHolder, final Content deal) {
        String shopCity;
        // imposta il nome/città del negozio
        if (deal.getShopName() != null && !deal.getShopName().equals("")) {
            shopCity = deal.getShopName();
        } else {
            shopCity = getContext().getResources().getString(R.string.shop_city_not_present);
        }

        // estrapola la currentLocation dell'utente
        Location currentLocation = FUtils.getCurrentLocation(getContext());

        // verifica se l'utente ha attivo il servizio di geolocalizzazione
        boolean location = false;
        // A position at exactly 0,0 latitude and longitude counts as no location.
        if (currentLocation != null && (currentLocation.getLatitude() != 0.0 || currentLocation.getLongitude() != 0.0)) {
            location = true;
        }

        // verifica che la distanza del neogzio dall'utente sia reperibile
        boolean shop_distance_not_available = false;
        // True when a location exists and the content brings its own distance string; that string
        // is then shown instead of a computed one.
        if (location == true && deal.getDistance() != null && !deal.getDistance().equals("")) {
            shop_distance_not_available = true;
        }

        // The position counts as absent only when both coordinates are empty. getShopLat and
        // getShopLon must be non-null, and a non-numeric value makes Double.valueOf throw below.
        boolean shop_position_not_present = deal.getShopLat().equals("") && deal.getShopLon().equals("");

        // calcola la distanza in metri tra il negozio e l'utente
        float[] dist = new float[5];
        // Without a location, or without a position of the content (an ad), dist stays zero, so the
        // computed branch shows "0.00 km".
        if (currentLocation != null && !shop_position_not_present) {
            // distanceBetween writes the distance in metres into dist[0], the only slot read
            // afterwards.
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), Double.valueOf(deal.getShopLat()), Double.valueOf(deal.getShopLon()), dist);
        }

        String shop_distance = "";

        Log.d(TAG, "location" + location + shop_distance_not_available);
        Log.d(TAG, "Current location" + currentLocation);
        Log.d(TAG, "dist -----------------------------<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + String.valueOf(dist[0] / 1000) + " km");

        // The content's own distance string is shown as it is. Otherwise metres become kilometres
        // with two decimals, so 1534 m gives "1.53 km".
        if (shop_distance_not_available == true) {
            if (shop_distance_not_available == true) {
                shop_distance = deal.getDistance();
            } else {
                shop_distance = getContext().getResources().getString(R.string.shop_distance_not_present);
            }
        } else {
            DecimalFormat df = new DecimalFormat("0.00");
            shop_distance = df.format(dist[0] / 1000) + " km";
        }

        String location_and_distance = getContext().getResources().getString(R.string.deal_poi_location_and_distance);
        // The resource string holds two format slots, filled with the shop name and the distance,
        // and its HTML markup is rendered by Html.fromHtml.
        location_and_distance = String.format(location_and_distance, shopCity, shop_distance);

        Spanned f = Html.fromHtml(location_and_distance);
        viewHolder.tvDistance.setText(f);
    }


    /**
     * the ViewHolder
     */
    protected class  ViewHolder {
        /**
         * Child views of one row, looked up once when the row is inflated.
         */
        public ProgressBar pbContentImage;
        public ImageView ivContent;
        public TextView tvTitle;
        public TextView tvCreationDate;
        public TextView tvDescription;
        public TextView tvStartPrice;
        public TextView tvEndPrice;
        public TextView tvDistance;
        public TextView tvCreatedByUsername;
        public TextView tvSponsoredBy;
    }

    @Override
    public void addContent(List<Content> contents) {
        // Appends to the backing list and refreshes the list view; contents must be non-null.
        Log.d(TAG, "addContent: adding n°" + contents.size() + " content");
        items.addAll(contents);
        notifyDataSetChanged();
    }

    /**
     * Remove a content from the list and reload the listview.
     * @param position the position of the content to be removed
     */
    @Override
    public void removeItem(int position) {
        // position must index an existing item, or getItem throws.
        Log.d(TAG, "removeItem with position = " + position);
        // items is the adapter's backing list, so this removes the item from it too
        remove(getItem(position));
        notifyDataSetChanged();
    }

    @Override
    public List<Content> getAllItems() {
        // Returns the live backing list, not a copy.
        return items;
    }
}
