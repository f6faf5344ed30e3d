/*
 * Footer view for a list that inflates a fixed layout into itself and exposes three areas that can
 * each be shown or hidden on its own: an empty-list panel, a loading indicator and a
 * loading-finished marker. Both constructors run the same inflation. Callers then switch each area
 * with the show methods and can replace the empty-list message.
 */
package it.smart21.android.listview.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.utils.ImageUtils;

public class ListViewFooter extends LinearLayout {

	private View mEmptyView;
	private View mLoadingView;
	private View mLoadingCompletedView;
	private TextView mEmptyTextView;

	public ListViewFooter(Context context) {
		super(context);
		initViews(context);
	}

	public ListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	/**
	 * Inflating with attachToRoot set to true makes the layout's views children of this footer.
	 * The findViewById lookups below, and the lookup in initEmptyView, only succeed because they
	 * run after this.
	 */
	private void initViews(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Init View
		mInflater.inflate(R.layout.list_footer, this, true);
		mEmptyView = findViewById(R.id.empty_view);
		initEmptyView(context);
		mLoadingView = findViewById(R.id.loading_view);
		mLoadingCompletedView = findViewById(R.id.loading_completed_view);
		mEmptyTextView = (TextView) findViewById(R.id.tv_empty);
	}

	/**
	 * The cloud image gets a recoloured drawable as its background. It relies on error_image
	 * already being inflated by initViews.
	 */
	private void initEmptyView(Context context) {
		Drawable mErrorViewDrawable = ImageUtils.changeDrawableColor(context,
				R.color.error_view_image_color, R.drawable.error_view_cloud);
		ImageView vErrorImage = (ImageView) findViewById(R.id.error_image);
		vErrorImage.setBackgroundDrawable(mErrorViewDrawable);
	}

	/**
	 * The Boolean is unboxed, so a null argument throws. Passing false uses INVISIBLE, which keeps
	 * the area's space in the layout rather than collapsing it, as do the two methods below.
	 */
	public void showEmptyView(Boolean state) {
		if (state) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.INVISIBLE);
		}
	}

	public void showLoadingView(Boolean state) {
		if (state) {
			mLoadingView.setVisibility(View.VISIBLE);
		} else {
			mLoadingView.setVisibility(View.INVISIBLE);
		}
	}

	public void showLoadingCompletedView(Boolean state) {
		if (state) {
			mLoadingCompletedView.setVisibility(View.VISIBLE);
		} else {
			mLoadingCompletedView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The int is passed to TextView.setText(int), so it must be a string resource id, not a count
	 * or a plain number.
	 */
	public void setEmptyListTextView(int message_empty_list) {
		mEmptyTextView.setText(message_empty_list);
	}

}
