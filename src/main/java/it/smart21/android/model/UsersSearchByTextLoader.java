/*
 * Runs a paged, location-aware user search by text through UserDAO. The paging values and location
 * come from the inherited getters, and the delegate is set by the two-argument constructor or
 * later through the DAO.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class UsersSearchByTextLoader extends UserServiceLoader {

    private final static String TAG = "UsersSearchByTextLoader";


    private String searchText;
    private UserDAO userDAO;


    /**
     * Leaves the DAO without a delegate, so one must be set before a search completes.
     */
    public UsersSearchByTextLoader(Context context) {

        super();

        userDAO = new UserDAO(context);
    }

    public UsersSearchByTextLoader(Context context, UserLoaderDelegate delegate) {

        super();

        userDAO = new UserDAO(context);

        userDAO.setDelegate(delegate);

    }


    @Override
    public void loadUsers() {

        Log.d(TAG, "loadUsers: start");

        // Returns before any result: the DAO task sends text, page, size and location and reports
        // later through the delegate; a null location or text comes back as an error text.
        userDAO.searchByText(getSearchText(),  getStartPage(), getPageSize(), getCurrentLocation());

        Log.d(TAG, "loadUsers: end");

    }



    @Override
    public void cancelOperation() {
        this.userDAO.cancelOperation();
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

}
