/*
 * Shows the list of pending uploads. Each row holds the title of the upload's content, a refresh
 * icon and a delete icon, and the refresh icon spins while the upload's state is 1. Rows are
 * recycled through a holder kept in the view tag. Each icon is tagged with its row position. Two
 * shared click listeners read that tag back to find the upload and pass it to the application's
 * upload manager. Refresh runs the upload again for the logged-in user. Delete removes the upload
 * after the user confirms it in a dialog.
 */
package it.smart21.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.model.Content;
import it.smart21.android.model.User;
import it.smart21.android.uploads.manager.UploadPendant;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.List;

public class UploadsPendantManagerAdapter extends BaseAdapter {

	private final static String TAG = "UploadsPendantManagerAdapter";

	private Context context;
	private LayoutInflater inflater;
	private List<UploadPendant> uploadsPendant;

	/**
	 * The context is kept because the click listeners use it to build the dialog, look up the
	 * logged-in user and reach the application's upload manager.
	 */
	public UploadsPendantManagerAdapter(Context context,
			List<UploadPendant> uploadsPendant) {
		Log.d(TAG, "UploadsPendantManagerAdapter");
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.uploadsPendant = uploadsPendant;
	}

	@Override
	public int getCount() {
		return this.uploadsPendant.size();
	}

	@Override
	public UploadPendant getItem(int position) {
		return this.uploadsPendant.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an upload's id changes when earlier entries are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolder;

		if (convertView == null) {
			// inflate the layout
			int layoutResourceId = R.layout.uploads_pendant_manager_row;
			convertView = inflater.inflate(layoutResourceId, parent, false);

			// well set up the ViewHolder
			viewHolder = new ViewHolderItem();
			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.tvTitle);
			viewHolder.ivRefresh = (ImageView) convertView
					.findViewById(R.id.ivRefresh);
			viewHolder.ivDelete = (ImageView) convertView
					.findViewById(R.id.ivDelete);

			// store the holder with the view.
			convertView.setTag(viewHolder);

		} else {
			// we've just avoided calling findViewById() on resource every time
			// just use the viewHolder
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// object item based on the position
		UploadPendant uploadPendant = getItem(position);

		// assign values if the object is not null
		if (uploadPendant != null) {
			// The upload's object is cast to Content, so any other object type would throw a
			// ClassCastException here.
			Content c = (Content) uploadPendant.getObject();

			// A null or empty title falls back to the content's description.
			String title=null;
			if ( c.getTitle()!=null && !c.getTitle().isEmpty() )
				title=c.getTitle();
			else 
				title=c.getDescription(); 

			viewHolder.tvTitle.setText(title);
			// Both icons store the current position. This is needed because a recycled row may now
			// show a different upload than the one it first showed.
			viewHolder.ivRefresh.setTag(position);
			viewHolder.ivDelete.setTag(position);

			// stato 1: upload in corso, l'icona di refresh ruota
			if (uploadPendant.getState() == 1)
				startRefreshIconAnimation(viewHolder.ivRefresh);
			else
				stopRefreshIconAnimation(viewHolder.ivRefresh);

		}

		// The listeners are set again on every call, including on recycled rows, and all rows
		// share the same two listener instances.
		initViewHolderListeners(viewHolder);

		return convertView;
	}

	private void startRefreshIconAnimation(ImageView ivRefresh) {
		// This constructor takes the pivot in absolute pixels. The icon turns from 0 to 360
		// degrees around the point (32, 32), which is the icon's center only when the icon is 64
		// pixels square.
		RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, 64 / 2,
				64 / 2);
		animation.setInterpolator(new LinearInterpolator());
		// With linear speed and infinite repeat, the icon makes one full turn every 700 ms until
		// the animation is cleared.
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(700);
		ivRefresh.startAnimation(animation);
	}

	private void stopRefreshIconAnimation(ImageView ivRefresh) {
		// Detaching the animation stops the spin on a recycled row whose upload is no longer in
		// state 1.
		ivRefresh.setAnimation(null);
	}

	private static class ViewHolderItem {
		TextView tvTitle;
		ImageView ivRefresh;
		ImageView ivDelete;
	}

	private void initViewHolderListeners(ViewHolderItem viewHolder) {
		viewHolder.ivRefresh.setOnClickListener(ivRefreshClickListener);
		viewHolder.ivDelete.setOnClickListener(ivDeleteClickListener);
	}

	public View.OnClickListener ivRefreshClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Log.d(TAG, "Refresh - OnClick!!");
			// The tag holds the Integer position set in getView, so it is parsed back through its
			// string form.
			int position = Integer.parseInt(view.getTag().toString());
			UploadPendant uploadPendant = getItem(position);

			// The upload is started again by its id, on behalf of the user who is logged in at the
			// time of the click.
			User userAsking = FUtils.getUserLogged(context);
			((MyApplication) context.getApplicationContext())
					.getUploadPendantManager().executeUpload(
							uploadPendant.getId(), userAsking);

		}
	};

	public View.OnClickListener ivDeleteClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Log.d(TAG, "Delete - OnClick!!");
			// The position is final so the dialog's OK listener can use it. The upload itself is
			// looked up only when OK is pressed, not when the icon is clicked.
			final int position = Integer.parseInt(view.getTag().toString());

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			// Chain together various setter methods to set the dialog
			// characteristics
			builder.setTitle(R.string.confirm_dialog_delete_item_title)
					.setMessage(
							R.string.confirm_dialog_delete_item_messagge)
					.setPositiveButton(R.string.delete_item_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// User clicked OK button
									UploadPendant uploadPendant = getItem(position);
									((MyApplication) context
											.getApplicationContext())
											.getUploadPendantManager().delete(
													uploadPendant);
								}
							})
					.setNegativeButton(R.string.delete_item_cancel,
							new DialogInterface.OnClickListener() {
								// Cancel does nothing beyond closing the dialog, and the upload is
								// left as it was.
								public void onClick(DialogInterface dialog,
										int id) {
									// User cancelled the dialog
								}
							});

			builder.show();
		}
	};
}
