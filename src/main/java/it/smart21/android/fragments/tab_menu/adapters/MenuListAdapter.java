/*
 * Drives a RecyclerView of menu rows whose look depends on each MenuItem's type string.
 * getItemViewType maps the type to a layout resource id, and that same id comes back as viewType
 * in onCreateViewHolder, which inflates it and wraps it in the matching holder. onBindViewHolder
 * then dispatches on the holder's class and passes the item, its position and the shared click
 * listener to that holder's bind method. USER_PROFILE rows choose between two layouts by login
 * state at the moment the type is asked, and unrecognised types fall back to the section layout.
 */
package it.smart21.android.fragments.tab_menu.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import it.smart21.android.R;
import it.smart21.android.fragments.tab_menu.holders.AddViewHolder;
import it.smart21.android.fragments.tab_menu.holders.BrowserUrlViewHolder;
import it.smart21.android.fragments.tab_menu.holders.FunctionViewHolder;
import it.smart21.android.fragments.tab_menu.holders.SectionViewHolder;
import it.smart21.android.fragments.tab_menu.holders.UserNoLoggedProfileViewHolder;
import it.smart21.android.fragments.tab_menu.holders.UserProfileViewHolder;
import it.smart21.android.fragments.tab_menu.holders.WebViewUrlViewHolder;
import it.smart21.android.listview.util.MenuItem;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.List;

public class MenuListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MenuListAdapter.class.getName();

    private Context context;

    /**
     * The list is kept by reference, so a caller that changes it must then call one of the
     * adapter's notify methods for the RecyclerView to see the change.
     */
    private List<MenuItem> items;

    private OnRecyclerViewItemClickListener<MenuItem> onRecyclerViewItemClickListener;

    /**
     * Defaults to false and is read only when a UserProfileViewHolder is bound.
     */
    private boolean isProfileImageRounded;

    public MenuListAdapter(Context context, List<MenuItem> items, OnRecyclerViewItemClickListener<MenuItem> onRecyclerViewItemClickListener) {

        this.context = context;
        this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;

        this.items = items;
    }

    // the view type is the layout id used to inflate the item
    @Override
    public int getItemViewType(int position) {

        // The section layout is the default, so any position whose type matches none of the
        // branches is drawn as a section.
        int retValue = R.layout.menu_item_section_compat;

        MenuItem item = items.get(position);

        String type = item.getType();

        if (item != null) {

            if (type.equals("SECTION")) {
                retValue = R.layout.menu_item_section_compat;
            } else if (type.equals("USER_PROFILE")) {
                // Login state is read on every call. For example, a logged user's USER_PROFILE row
                // gets menu_item_user_profile_compat and so a UserProfileViewHolder. After a login
                // change followed by a notify call, the row is re-queried and can switch to the
                // not-logged layout.
                retValue = FUtils.isUserLogged(context) ? R.layout.menu_item_user_profile_compat : R.layout.menu_item_user_not_logged_compat;
            } else if (type.equals("ITEM_WEBVIEW_URL")) {
                retValue = R.layout.menu_item_web_view_url_compat;
            } else if (type.equals("ITEM_BROWSER_URL")) {
                retValue = R.layout.menu_item_browser_url_compat;
            } else if (type.equals("ADD_ITEM")) {
                retValue = R.layout.menu_item_add_compat;
            } else if (type.equals("ITEM_FUNCTION")) {
                retValue = R.layout.menu_item_function_compat;
            } else {
                retValue = R.layout.menu_item_section_compat;
            }
        }

        return retValue;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder retValue = null;

        // Inflates with the adapter's context, not the parent's.
        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == R.layout.menu_item_section_compat) {

            // attachToRoot is false because the RecyclerView attaches the row itself, while parent
            // still supplies the layout params.
            retValue = new SectionViewHolder(inflater.inflate(R.layout.menu_item_section_compat, parent, false));

        } else if (viewType == R.layout.menu_item_user_profile_compat) {

            retValue = new UserProfileViewHolder(inflater.inflate(R.layout.menu_item_user_profile_compat, parent, false));

        } else if (viewType == R.layout.menu_item_user_not_logged_compat) {

            retValue = new UserNoLoggedProfileViewHolder(inflater.inflate(R.layout.menu_item_user_not_logged_compat, parent, false));

        } else if (viewType == R.layout.menu_item_web_view_url_compat) {

            retValue = new WebViewUrlViewHolder(inflater.inflate(R.layout.menu_item_web_view_url_compat, parent, false));

        } else if (viewType == R.layout.menu_item_browser_url_compat) {

            retValue = new BrowserUrlViewHolder(inflater.inflate(R.layout.menu_item_browser_url_compat, parent, false));

        } else if (viewType == R.layout.menu_item_add_compat) {

            retValue = new AddViewHolder(inflater.inflate(R.layout.menu_item_add_compat, parent, false));

        } else if (viewType == R.layout.menu_item_function_compat) {

            retValue = new FunctionViewHolder(inflater.inflate(R.layout.menu_item_function_compat, parent, false));

        } else {

            // getItemViewType only returns the ids handled above, so this branch is reached only
            // when some other view type is passed in.
            retValue = new SectionViewHolder(inflater.inflate(R.layout.menu_item_section_compat, parent, false));

        }

        return retValue;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // If the item is null nothing is bound, and a recycled holder keeps whatever it showed
        // before.
        MenuItem item = items.get(position);

        if (item != null) {

            if (holder instanceof SectionViewHolder) {

                ((SectionViewHolder) holder).bind(item,
                        position,
                        onRecyclerViewItemClickListener);

            } else if (holder instanceof UserProfileViewHolder) {

                ((UserProfileViewHolder) holder).bind(item,
                        position,
                        isProfileImageRounded,
                        onRecyclerViewItemClickListener);

            } else if (holder instanceof UserNoLoggedProfileViewHolder) {

                ((UserNoLoggedProfileViewHolder) holder).bind(item,
                        position,
                        onRecyclerViewItemClickListener);

            } else if (holder instanceof WebViewUrlViewHolder) {

                ((WebViewUrlViewHolder) holder).bind(item,
                        position,
                        onRecyclerViewItemClickListener);

            } else if (holder instanceof BrowserUrlViewHolder) {

                ((BrowserUrlViewHolder) holder).bind(item,
                        position,
                        onRecyclerViewItemClickListener);

            } else if (holder instanceof AddViewHolder) {

                ((AddViewHolder) holder).bind(item,
                        position,
                        onRecyclerViewItemClickListener);

            } else if (holder instanceof FunctionViewHolder) {

                ((FunctionViewHolder) holder).bind(item,
                        position,
                        onRecyclerViewItemClickListener);

            } else {

                ((SectionViewHolder) holder).bind(item,
                        position,
                        onRecyclerViewItemClickListener);

            }

        }
    }

    /**
     * This does not notify the adapter, so the new value appears only on rows bound after the
     * call.
     */
    public void setProfileImageRounded(boolean profileImageRounded) {
        isProfileImageRounded = profileImageRounded;
    }

    public boolean isProfileImageRounded() {
        return isProfileImageRounded;
    }
}
