/*
 * Builds the application's menu tab. On view creation it shows a loading dialog, sets up a
 * vertical list and asks a loader whether the logged-in user may add content. When the loader
 * answers through canAdd, the entries are read from a string-array resource, filtered by login
 * state and that answer, and shown through a MenuListAdapter with this fragment as click listener.
 * Clicks branch on the entry's type and link to open pages, start activities or log out, and a
 * login or registration reported back through onActivityResult calls refreshTabs.
 */
package it.smart21.android.fragments.tab_menu.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.smart21.android.R;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.AddItemActivity;
import it.smart21.android.activities.InfoApplicationActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.activities.OrdersListActivity;
import it.smart21.android.activities.ProductTourActivity;
import it.smart21.android.activities.ReportProblemActivity;
import it.smart21.android.activities.WebViewActivity;
import it.smart21.android.fragments.tab_menu.adapters.MenuListAdapter;
import it.smart21.android.listview.util.MenuItem;
import it.smart21.android.model.UserCanAddContentDAO;
import it.smart21.android.model.UserCanAddContentLoaderDelegate;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.FacebookUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class TabMenuFragment extends AbstractTabMenuFragment
        implements OnRecyclerViewItemClickListener<MenuItem>, UserCanAddContentLoaderDelegate {

    private static final String TAG = TabMenuFragment.class.getName();

    private RecyclerView mMenuList;
    private LinearLayoutManager layoutManager;
    private MenuListAdapter mMenuAdapter;
    /**
     * Answer of the last permission check. initItems reads it to keep or drop the ADD_ITEM entry,
     * so canAdd stores it before calling initItems.
     */
    private boolean canAddNewContent = false;
    UserCanAddContentDAO loaderCanAdd = null;
    /**
     * Never reassigned: initItems empties and refills this same list, the adapter receives it at
     * creation, and onRecyclerItemClicked reads entries from it by position.
     */
    List<MenuItem> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The loading dialog shown next stays up until canAdd or onStop dismisses it.
        Log.d(TAG, "==>> onCreateView: start");

        // progress dialog
        String message = getActivity().getResources().getString(R.string.message_progressdialog_loading);
	    ((MyApplication) getActivity().getApplicationContext()).progressDialogShow(
			    true, false, message, this.getActivity());

        // crea view
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        // setta reyclerview
        setRecyclerView(rootView);

        // setta listener per controllo add content
        checkAddContent();

        return rootView;
    }

    /**
     * Only the layout manager is set here; the adapter is attached later in canAdd, once the
     * entries are known.
     */
    private void setRecyclerView(View rootView) {

        this.mMenuList = (RecyclerView) rootView.findViewById(R.id.menu_list);
        layoutManager = new LinearLayoutManager(getContext());
        mMenuList.setLayoutManager(layoutManager);
    }

    /**
     * Dismisses the loading dialog even when canAdd has not answered yet, so it does not outlive
     * the visible fragment.
     */
    @Override
    public void onStop() {
	    ((MyApplication) getActivity().getApplicationContext()).progressDialogDismiss();
        super.onStop();
    }

    /**
     * Cancels the pending check started in checkAddContent with the view it fills, since it is
     * started again only when the view is created again.
     */
    @Override
    public void onDestroyView() {
        if (this.loaderCanAdd != null){
            this.loaderCanAdd.cancelOperation();
        }
        super.onDestroyView();
    }

    /**
     * The list stays without an adapter until the delegate callback canAdd runs. The loader is
     * kept in a field so onDestroyView can cancel it.
     */
    private void checkAddContent() {
        this.loaderCanAdd = new UserCanAddContentDAO(getActivity());
        this.loaderCanAdd.setDelegate(this);
        this.loaderCanAdd.canAdd(FUtils.getUserLogged(getActivity()));
    }

    // UserCanAddContentLoaderDelegate
    @Override
    public void canAdd(boolean result) {

        Log.d(TAG, "canAdd = " + result);
        this.canAddNewContent = result;

        // popolo le voci del menu (ADD_ITEM solo se consentito)
        initItems();

        // The adapter is created on the first result only. Later results reuse it, attach it to a
        // recreated list if needed, or just notify.
        if (mMenuAdapter == null){
            mMenuAdapter = new MenuListAdapter(getActivity(), items, this);
            mMenuAdapter.setProfileImageRounded(true);
            mMenuList.setAdapter(mMenuAdapter);
        }
        else if (mMenuList.getAdapter() != mMenuAdapter){
            mMenuList.setAdapter(mMenuAdapter);
        }
        else{
            // Same adapter and the same items list, refilled in place by initItems, so a redraw is
            // enough.
            mMenuAdapter.notifyDataSetChanged();
        }

	    ((MyApplication) getActivity().getApplicationContext()).progressDialogDismiss();
    }

    /**
     * Each resource entry holds four fields separated by '|': the first is the type tested against
     * ADD_ITEM, the fourth the LOGIN_REQUESTED flag. For example, "ADD_ITEM|a|b|LOGIN_REQUESTED"
     * is kept only when a user is logged in and canAddNewContent is true. Entries keep their
     * resource order.
     */
    private void initItems() {

        // leggo le voci del menu
        String[][] menu = null;
        String[] temp;
        temp = this.getResources().getStringArray(R.array.menu_application);
        menu = new String[temp.length][4];
        for(int i=0;i<temp.length;i++){
            // split takes a regular expression, hence the escaped pipe. It also drops trailing
            // empty fields, so "a|b|c|" yields three parts and each[3] throws.
            String[] each = temp[i].split("\\|");
            menu[i][0] = each[0];
            menu[i][1] = each[1];
            menu[i][2] = each[2];
            menu[i][3] = each[3];
        }

        // Emptied first so that each new canAdd result rebuilds the list instead of appending
        // duplicates.
        this.items.clear();
        int num_items = menu.length;
        for (int i=0; i<num_items; i++){
            // Keeps an entry when it needs no login or when a user is logged in.
            if (!menu[i][3].equals("LOGIN_REQUESTED") ||
                    ( menu[i][3].equals("LOGIN_REQUESTED") && FUtils.isUserLogged(getActivity())) ){
                if (menu[i][0].equals("ADD_ITEM")) {
                    if (this.canAddNewContent) {
                        // elemento menu add item
                        this.items.add(new MenuItem(menu[i][0], menu[i][1], menu[i][2], menu[i][3]));
                    }
                }
                else{
                    this.items.add(new MenuItem(menu[i][0], menu[i][1], menu[i][2], menu[i][3]));
                }
            }
        }

    }

    //OnRecyclerViewItemClickListener
    @Override
    public void onRecyclerItemClicked(MenuItem menuItem, int position) {

        // The entry is looked up by the position reported from the holder. The type strings are
        // distinct, so only one of the blocks below runs. An ITEM_FUNCTION whose link matches none
        // of the names does nothing.
        MenuItem item = this.items.get(position);
        String type = item.getType();

        // click on user profile
        if (type.equals("USER_PROFILE")){
	        // A logged-in user opens the activity class provided by MyApplication, with the
	        // username passed as an extra. Otherwise the access screen is started for a result,
	        // which onActivityResult handles under ENTER_APP_REQUEST.
	        if (FUtils.isUserLogged(getActivity())){
		        String username =  FUtils.getUserLogged(getActivity()).getUsername();
		        MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
		        Class userInfoActivityClass = myApplication.getUserInfoActivityClass();
		        Intent intent = new Intent(getActivity(), userInfoActivityClass);
		        intent.putExtra("username", username);
		        startActivity(intent);
	        }else{
		        Intent intent = new Intent(getActivity(), AccessAppActivity.class);
		        startActivityForResult(intent, FUtils.ENTER_APP_REQUEST);
	        }
        }

        // click on elemento menu che apre nella webview un url
        if (type.equals("ITEM_WEBVIEW_URL")) {
            String page = item.getLink();
            this.openUrlInWebview(page);
        }

        // click on elemento menu che apre nel browser un url
        if (type.equals("ITEM_BROWSER_URL")) {
            String page = item.getLink();
            this.openUrlInBrowser(page);
        }

        // click on elemento menu add item
        if (type.equals("ADD_ITEM")) {
            this.addItem();
        }

        // function
        if (type.equals("ITEM_FUNCTION")) {

            // logout
            if (item.getLink().equals("LOGOUT")) {
                this.logout();
            }

            // info
            if (item.getLink().equals("INFO")) {
                this.infoApplication();
            }

            // wizard app product tour
            if (item.getLink().equals("WIZARD_APP")) {
                this.wizardApplication();
            }

            // segnala problema function
            if (item.getLink().equals("REPORT_PROBLEM")) {
                this.reportProblem();
            }

            // lista ordini
            if (item.getLink().equals("ORDERS_LIST")) {
                this.ordersList();
            }
        }
    }

    //Activity Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult");

        // Only a successful login or registration from the access screen refreshes the tabs. The
        // ADD_A_NEW_ITEM_REQUEST result from addItem falls to default and has no effect here.
        switch (requestCode) {

            // access activity
            case (FUtils.ENTER_APP_REQUEST):
                if (resultCode == FUtils.USER_LOGIN_OK || resultCode == FUtils.USER_REGISTRATION_OK) {
	                refreshTabs();
                }
                break;


            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openUrlInWebview(String url){
        Log.d(TAG, "Url = " + url);
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("Url", url);
        startActivity(intent);
    }

    private void openUrlInBrowser(String url){
        Log.d(TAG, "Url = " + url);
        FUtils.openUrlInBrowser(url, getActivity());
    }

    /**
     * Asks for confirmation first. The negative button has an empty handler, so choosing it only
     * closes the dialog, and logoutConfirmed runs only from the positive button.
     */
    private void logout(){

        // dialog conferma uscita
        Log.d(TAG, "Esci click!!!");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm_dialog_logout_title)
                .setMessage(R.string.confirm_dialog_logout_messagge)
                .setPositiveButton(R.string.logout_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        logoutConfirmed();
                    }
                })
                .setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    /**
     * Clears the user's session state, then marks every tab as needing an update before
     * refreshTabs, so each tab reloads for the logged-out state. The cast requires the host
     * activity to be a MainActivity; any other host throws ClassCastException.
     */
    private void logoutConfirmed(){

        //unregister user chat21
        FUtils.unregisterUser(getActivity());

        // reset user
        FUtils.logoutUser(getActivity());

        // facebook logout
        FacebookUtils.logout();

        // setto flag tab da aggiornare
        FUtils.setTabHomeUpdated(true, getActivity());
        FUtils.setTabCartUpdated(true, getActivity());
        FUtils.setTabNotificationsUpdated(true, getActivity());
        FUtils.setTabChatUpdated(true, getActivity());
        FUtils.setTabCalendarUpdated(true, getActivity());
        FUtils.setTabMenuApplicationUpdated(true, getActivity());

        // aggiorno i tab
        ((MainActivity)getActivity()).refreshTabs();
    }

    private void infoApplication() {
        Intent intent = new Intent(getActivity(), InfoApplicationActivity.class);
        startActivity(intent);
    }

    private void wizardApplication() {
        Intent intent = new Intent(getActivity(), ProductTourActivity.class);
        startActivity(intent);
    }

    private void reportProblem() {
        Intent intent = new Intent(getActivity(), ReportProblemActivity.class);
        startActivity(intent);
    }

    /**
     * Requires a logged-in user, since getUserLogged is dereferenced. The URL has the form
     * "L?basicAuth=A&tenant=T&domain=D", with the values URL-encoded.
     */
    private void ordersList(){
        Log.d(TAG, "ordersList");
        String ordersListUrl = getResources().getString(R.string.orders_list_link);
        String basicAuth =  FUtils.getUserLogged(getActivity()).getBasicAuth();
        String wordpressTenant = getResources().getString(R.string.wordpress_tenant);
        String wordpressDomain = getResources().getString(R.string.wordpress_domain);
        String url = String.format("%s?basicAuth=%s&tenant=%s&domain=%s",
                ordersListUrl, Uri.encode(basicAuth), Uri.encode(wordpressTenant), Uri.encode(wordpressDomain));
        Intent intent = new Intent(getActivity(), OrdersListActivity.class);
        intent.putExtra("Url", url);
        startActivity(intent);
    }

    /**
     * Started for a result under ADD_A_NEW_ITEM_REQUEST, which this fragment's onActivityResult
     * passes straight to super.
     */
    private void addItem() {

        Log.d(TAG, "addItem");

        Intent intent = new Intent(getActivity(), AddItemActivity.class);
        startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
    }
}
