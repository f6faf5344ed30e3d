/*
 * Shows the logged-in user's name and photo in the menu's profile row. bind reads the current user
 * rather than the item, loads the photo with Glide (cropped to a circle when asked) and sends row
 * clicks to the listener with the bound item and position.
 */
package it.smart21.android.fragments.tab_menu.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.smart21.android.R;
import it.smart21.android.listview.util.MenuItem;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import org.chat21.android.utils.image.CropCircleTransformation;

public class UserProfileViewHolder extends RecyclerView.ViewHolder {

    private final ImageView mProfileImage;
    private final TextView mUserDisplayName;

    public UserProfileViewHolder(View itemView) {
        super(itemView);
        mProfileImage = (ImageView) itemView.findViewById(R.id.iv_user);
        mUserDisplayName = (TextView) itemView.findViewById(R.id.tv_user);
    }

    /**
     * Requires a logged-in user, because the result of getUserLogged is dereferenced directly. The
     * name shown comes from that user, not from the item's title.
     */
    @SuppressWarnings("deprecation")
    public void bind(final MenuItem item, final int position,
                     boolean isProfileImageRounded,
                     final OnRecyclerViewItemClickListener<MenuItem> onRecyclerViewItemClickListener) {

        // username
        String username =  FUtils.getUserLogged(itemView.getContext()).getUsername();
        mUserDisplayName.setText(username);
        // user photo
        String imageUrl = FUtils.getPathUserPhoto(username, itemView.getContext());
        // Asks for a 400 by 400 image: a path P becomes "P?h=400&w=400".
        imageUrl += "?h=" + 400 + "&w=" + 400;
        // The rounded flag comes from the adapter; TabMenuFragment sets it to true, so the photo
        // is cropped to a circle before it is shown.
        if (isProfileImageRounded) {
            Glide.with(itemView.getContext())
                    .load(imageUrl)
                    .bitmapTransform(new CropCircleTransformation(itemView.getContext()))
                    .into(mProfileImage);
        } else {
            Glide.with(itemView.getContext())
                    .load(imageUrl)
                    .into(mProfileImage);
        }

        // on click
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecyclerViewItemClickListener.onRecyclerItemClicked(item, position);
            }
        });
    }
}
