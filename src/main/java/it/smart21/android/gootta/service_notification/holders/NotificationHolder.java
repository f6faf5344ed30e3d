/*
 * Fills a notification row with its title, description, creator and elapsed time, then looks up
 * the creator's user record in the background to show a circle-cropped profile picture. bind
 * drives everything: it sets the texts, starts a fresh search loader, formats the timestamp and
 * wires the row click. Loader results come back through a wrapper delegate. The wrapper forwards
 * them to usersLoaded only if that loader is still the holder's current one. usersLoaded then
 * either shows the error message or hands the first user to showUserInfo.
 */
package it.smart21.android.gootta.service_notification.holders;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.models.Notification;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.model.UsersSearchByUsernameLoader;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.List;
import java.util.Locale;

import org.chat21.android.utils.image.CropCircleTransformation;

public class NotificationHolder extends RecyclerView.ViewHolder implements UserLoaderDelegate {

    private static final String TAG = NotificationHolder.class.getName();

    /**
     * The loader from the most recent bind. It is null until the first bind, and the delegate
     * wrapper compares against it by identity to drop late results.
     */
    private UserServiceLoader loaderUser = null;

    private final TextView mTitle;
    private final TextView mDescription;
    private final TextView mCreatedBy;
    private final TextView mTimestamp;

    public NotificationHolder(View itemView) {
        super(itemView);
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mDescription = (TextView) itemView.findViewById(R.id.description);
        mCreatedBy = (TextView) itemView.findViewById(R.id.created_by);
        mTimestamp = (TextView) itemView.findViewById(R.id.timestamp);
    }

    public void bind(final Notification notification,
                     final int position,
                     final OnRecyclerViewItemClickListener<Notification> onRecyclerViewItemClickListener) {
        mTitle.setText(notification.getTitle());
        mDescription.setText(notification.getDescription());
        // The raw createdBy value is shown as it is. The lookup started next changes only the
        // profile image view.
        mCreatedBy.setText(notification.getCreatedBy());
        loadAndShowUserInfo(notification.getCreatedBy());
        setTimestamp(notification.getTimestamp());

        // Rebinding replaces the click listener, so a click reports the notification and position
        // of the latest bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecyclerViewItemClickListener.onRecyclerItemClicked(notification, position);
            }
        });
    }

    private void loadAndShowUserInfo(String username) {
        initUserLoader(username);
        // initUserLoader must run first, because it assigns loaderUser and loadUsers is then
        // called on that instance.
        loaderUser.loadUsers();
    }

    /**
     * Builds a new loader on every bind and replaces loaderUser. Page 0 with page size 1 asks for
     * the first match only, and the result is passed to this holder only while that loader is current.
     */
    private void initUserLoader(String username) {
        Log.d(TAG, "==>> initUserLoader");
        final UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(itemView.getContext());
        loader.setUsername(username);
        loader.setStartPage(0);
        loader.setPageSize(1);
        // The delegate is set on the loader's DAO. It wraps this holder instead of passing it
        // directly, so the identity check below runs before any result is used.
        loader.getUserDAO().setDelegate(new UserLoaderDelegate() {
            @Override
            public void usersLoaded(List<User> users, String error_message) {
                // A recycled holder may be bound to another notification before the previous
                // search returns. loaderUser then points to the newer loader and the older result
                // is ignored, so a slow reply cannot put a different creator's picture into the
                // row.
                if (loaderUser == loader) {
                    NotificationHolder.this.usersLoaded(users, error_message);
                }
            }
        });
        loaderUser = loader;
    }

    /**************************************
     * UserLoaderDelegate
     **************************************/

    @Override
    public void usersLoaded(List<User> users, String error_message) {
        Log.d(TAG, "User info loaded!!!");
        // An error takes priority: with a non-null message the user list is not read, even if it
        // holds users.
        if (error_message != null) {
            FUtils.printMessage(itemView.getContext(), error_message, Toast.LENGTH_SHORT);
        } else {
            // A null or empty result leaves the row unchanged.
            if (users != null && !users.isEmpty()) {
                User user = users.get(0);
                showUserInfo(user);
            }
        }
    }

    private void showUserInfo(User user) {
        // The path is built from the username in the returned record, not from the createdBy
        // string passed to bind.
        String userPicturePath = FUtils.getPathUserPhoto(user.getUsername(), itemView.getContext());

        // Fixed h and w query parameters of 400 each are appended to whatever path FUtils returns.
        userPicturePath = userPicturePath + "?h=400&w=400";
        // The image view is looked up on every call instead of being kept in a field like the text
        // views.
        ImageView mUserProfilePicture = (ImageView) itemView.findViewById(R.id.user_profile_image);
        // Glide is tied to the application instance from MyApp, while the crop transformation uses
        // the view's context.
        Glide.with(MyApp.getInstance())
                .load(userPicturePath)
                .bitmapTransform(new CropCircleTransformation(itemView.getContext()))
                .into(mUserProfilePicture);

        if (FUtils.isValidString(user.getFullName())) {
            user.getFullName();
        } else {
            user.getUsername();
        }
    }

    /**
     * Any parse or format failure is caught and printed, and mTimestamp is then cleared.
     */
    private void setTimestamp(String dateTimeString) {
        try {
            // The string must match yyyy-MM-dd HH:mm:ss. It is parsed with the Italian locale, and
            // a null or differently shaped value ends in the catch block.
            String elapsedTime = FUtils.elapsedTime(
                    FUtils.convertStringToDate(dateTimeString, "yyyy-MM-dd HH:mm:ss", Locale.ITALY), 1000L);
            mTimestamp.setText(elapsedTime);
        } catch (Exception e) {
            e.printStackTrace();
            mTimestamp.setText("");
        }
    }

}
