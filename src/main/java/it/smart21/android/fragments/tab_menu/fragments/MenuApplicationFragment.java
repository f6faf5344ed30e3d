/*
 * Builds the app's menu as a ListView from a string-array resource, after asking asynchronously
 * whether the logged user may add content. onCreateView shows a loading dialog and starts a
 * UserCanAddContentDAO check. The check's canAdd callback rebuilds items, installs a
 * MenuItemsAdapter and dismisses the dialog. onStop cancels the check and onStart restarts it only
 * while no adapter has been set. Clicks dispatch on the item's type, and for ITEM_FUNCTION on its
 * link, to open activities, a web view, the browser or a logout confirmation.
 */
package it.smart21.android.fragments.tab_menu.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import it.smart21.android.R;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.AddItemActivity;
import it.smart21.android.activities.InfoApplicationActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.activities.OrdersListActivity;
import it.smart21.android.activities.ProductTourActivity;
import it.smart21.android.activities.ReportProblemActivity;
import it.smart21.android.activities.WebViewActivity;
import it.smart21.android.adapters.MenuItemsAdapter;
import it.smart21.android.listview.util.MenuItem;
import it.smart21.android.model.UserCanAddContentDAO;
import it.smart21.android.model.UserCanAddContentLoaderDelegate;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.FacebookUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;

@Deprecated
public class MenuApplicationFragment extends ListFragment implements AdapterView.OnItemClickListener, UserCanAddContentLoaderDelegate {

    private static final String TAG = "MenuApplicationFragment";

    /**
     * Written only by the canAdd callback; it decides whether ADD_ITEM entries survive filtering
     * in initItems.
     */
    private boolean canAddNewContent = false;
    /**
     * Assigned when a check starts and cleared in onStop; it stays non-null after the result
     * arrives, so non-null does not mean the check is still running.
     */
    UserCanAddContentDAO loaderCanAdd = null;
    /**
     * The same list is given to the adapter and read by onItemClick by position, so canAdd refills
     * it and installs the new adapter in the same call to keep both in step.
     */
    ArrayList<MenuItem> items = new ArrayList<>();

    public MenuApplicationFragment() {
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "==>> onCreateView: start");

        String message = getActivity().getResources().getString(R.string.message_progressdialog_loading);
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        // The dialog stays up until canAdd or onStop dismisses it.
        myApplication.progressDialogShow(true,false,message,getActivity());

        View rootView = inflater.inflate(R.layout.menu_application_fragment, container, false);

        checkAddContent();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        myApplication.progressDialogDismiss();
        // Dropping the reference after cancelling lets onStart tell that the check must run again.
        if (loaderCanAdd != null) {
            loaderCanAdd.cancelOperation();
            loaderCanAdd = null;
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // restarts only a check cancelled in onStop before its result came
        if (loaderCanAdd == null && getListAdapter() == null) {
            checkAddContent();
        }
    }

    private void checkAddContent() {
        // A new DAO is made for each check, and the delegate is set before canAdd is called so the
        // result reaches this fragment.
        loaderCanAdd = new UserCanAddContentDAO(getActivity());
        loaderCanAdd.setDelegate(this);
        loaderCanAdd.canAdd(FUtils.getUserLogged(getActivity()));
    }

    @Override
    public void canAdd(boolean result) {
        Log.d(TAG, "canAdd = " + result);
        canAddNewContent = result;

        // Clearing first keeps a second callback from duplicating every row.
        items.clear();
        this.initItems();

        MenuItemsAdapter adapter = new MenuItemsAdapter(getActivity(), items);
        setListAdapter(adapter);

        MyApplication myApplication = (MyApplication) getActivity().getApplicationContext();
        myApplication.progressDialogDismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getListView works here because ListFragment finds the list in the layout inflated by
        // onCreateView.
        getListView().setOnItemClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    private void initItems() {

        /**
         * Inizializza la struttura del menù
         *
         * USER_PROFILE facendo click va in UserInfoActivity
         * ITEM_WEBVIEW_URL facendo click va in WebViewActivity
         * ITEM_BROWSER_URL facendo click va in Browser
         * ADD_ITEM facendo click va in AddItemActivity
         * ITEM_FUNCTION facendo click va in un metodo
         *
         **/
        String menu[][] = new String[0][0];
        // Importa l'elenco delle voci dalla risorsa R.array.menu_application
        String temp[] = getResources().getStringArray(R.array.menu_application);
        // Prepara la struttura di stringhe del menu
        menu = new String[temp.length][4];

        // Scomponi le componenti della voce di menu (separati da|) e le passa all'array bidimensionale
        int i = 0;
        for (String r : temp) {
            // The pipe is escaped because split takes a regex, where a bare | means alternation.
            // Each entry needs at least four parts, and extra parts are ignored. split drops
            // trailing empty strings, so an entry like "A|B|C|" yields three parts and f[3] throws
            // ArrayIndexOutOfBoundsException.
            String[] f = r.split("\\|");
            menu[i][0] = f[0];
            menu[i][1] = f[1];
            menu[i][2] = f[2];
            menu[i][3] = f[3];
            i++;
        }

        // Esamina ciascun menu (item) e inizializza le condizioni per aggiungerlo alla lista
        int num_items = menu.length;
        for (i = 0; i < num_items; i++) {
            // Gli item senza LOGIN_REQUESTED vengono sempre aggiunti,
            // quelli con LOGIN_REQUESTED solo se l'utente e' loggato
            // ADD_ITEM viene aggiunto solo se l'utente puo' aggiungere contenuti
            if (!menu[i][3].equals("LOGIN_REQUESTED") || (menu[i][3].equals("LOGIN_REQUESTED") && FUtils.isUserLogged(getActivity()))) {
                // ADD_ITEM needs both that login rule and the permission result.
                if (menu[i][0].equals("ADD_ITEM")) {
                    if (canAddNewContent) {
                        items.add(new MenuItem(menu[i][0], menu[i][1], menu[i][2], menu[i][3]));
                    }
                } else {
                    items.add(new MenuItem(menu[i][0], menu[i][1], menu[i][2], menu[i][3]));
                }
            }
        }
    }

    /**
     * The checks below are independent ifs on the item's type, and a type that matches none of
     * them leaves the click with no effect.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        /**
         * USER_PROFILE facendo click va in UserInfoActivity
         * ITEM_WEBVIEW_URL facendo click va in WebViewActivity
         * ITEM_BROWSER_URL facendo click va in Browser
         * ITEM_FUNCTION facendo click va in un metodo
         **/

        MenuItem item = items.get(position);

        // Utente
        if (item.getType().equals("USER_PROFILE")) {

            if (FUtils.isUserLogged(getActivity())) {
                String username = FUtils.getUserLogged(getActivity()).getUsername();
                MyApplication myApplication = (MyApplication) getContext().getApplicationContext();
                // The activity class comes from the application, and the username travels as the
                // "username" extra.
                Class userInfoActivityClass = myApplication.getUserInfoActivityClass();
                Intent intent = new Intent(getActivity(), userInfoActivityClass);
                intent.putExtra("username", username);
                startActivity(intent);
            } else {
                // Utente non loggato: apre la schermata di accesso
                Intent intent = new Intent(getActivity(), AccessAppActivity.class);
                // The outcome returns through onActivityResult under ENTER_APP_REQUEST.
                startActivityForResult(intent, FUtils.ENTER_APP_REQUEST);
            }
        }

        // Webview
        if (item.getType().equals("ITEM_WEBVIEW_URL")) {
            String page = item.getLink();
            openUrlInWebview(page);
        }

        // Browser
        if (item.getType().equals("ITEM_BROWSER_URL")) {
            String page = item.getLink();
            openUrlInBrowser(page);
        }

        // Nuovo articolo
        if (item.getType().equals("ADD_ITEM")) {
            addItem();
        }

        // Attivita'
        if (item.getType().equals("ITEM_FUNCTION")) {
            // Only these five link values do anything; any other ITEM_FUNCTION link is ignored.
            if (item.getLink().equals("LOGOUT")) {
                logout();
            }
            if (item.getLink().equals("INFO")) {
                infoApplication();
            }
            if (item.getLink().equals("WIZARD_APP")) {
                wizardApplication();
            }
            if (item.getLink().equals("REPORT_PROBLEM")) {
                reportProblem();
            }
            if (item.getLink().equals("ORDERS_LIST")) {
                ordersList();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult");

        // Only ENTER_APP_REQUEST is handled, so the ADD_A_NEW_ITEM_REQUEST result goes straight to
        // super.
        switch (requestCode) {
            case  FUtils.ENTER_APP_REQUEST:

                // Tabs are refreshed after a successful login or registration; any other result
                // code leaves them as they are.
                if (resultCode == FUtils.USER_LOGIN_OK || resultCode == FUtils.USER_REGISTRATION_OK) {
                    ((MainActivity) getActivity()).refreshTabs();
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void openUrlInWebview(String url) {
        Log.d(TAG, "Url = "+url);
        // Open page in Webview
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        // The target activity reads the address from the "Url" extra.
        intent.putExtra("Url",url);
        startActivity(intent);
    }

    private void openUrlInBrowser(String url) {
        Log.d(TAG, "Url = " + url);
        FUtils.openUrlInBrowser(url, getActivity());
    }
    /**
     * Logout dall'applicazione
     */
    private void logout() {
        Log.d(TAG, "Esci click!!!");

        // Prima di uscire chiedi conferma
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Logout happens only through the positive button; the negative button's listener does
        // nothing beyond the dialog closing.
        builder.setTitle(R.string.confirm_dialog_logout_title)
                .setMessage(R.string.confirm_dialog_logout_messagge)
                .setPositiveButton(R.string.logout_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logoutConfirmed();
                    }
                })
                .setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Mostra il dialog
        builder.show();
    }

    /**
     * Logout dall'applicazione (confermato)
     */
    private void logoutConfirmed() {

        // Annulla la registrazione dell'utente
        FUtils.unregisterUser(getActivity());

        // Cancella i dati dell'utente, logout da Facebook
        FUtils.logoutUser(getActivity());
        // Unregistering and clearing the user come before the tab flags are set and the tabs
        // refreshed.
        FacebookUtils.logout();

        // Segna che le tab devono essere aggiornate
        FUtils.setTabHomeUpdated(true, getActivity());
        FUtils.setTabCartUpdated(true,getActivity());
        FUtils.setTabNotificationsUpdated(true,getActivity());
        FUtils.setTabChatUpdated(true,getActivity());
        FUtils.setTabCalendarUpdated(true,getActivity());
        // Every tab is flagged, this menu tab included, before refreshTabs so the refresh sees all
        // of them as stale.
        FUtils.setTabMenuApplicationUpdated(true, getActivity());

        // Refresh
        ((MainActivity) getActivity()).refreshTabs();
    }

    /**
     * Apre informazioni applicazione
     */
    private void infoApplication() {
        Intent intent = new Intent(getActivity(), InfoApplicationActivity.class);
        startActivity(intent);
    }

    /**
     * Richiama procedura guidata all'uso dell'applicazione
     */
    private void wizardApplication() {
        Intent intent = new Intent(getActivity(), ProductTourActivity.class);
        startActivity(intent);
    }


    /**
     * reportProblem
     * segnala un problema
     */
    private void reportProblem() {
        Intent intent = new Intent(getActivity(), ReportProblemActivity.class);
        startActivity(intent);
    }

    /**
     * ordersList
     * elenco dei propri ordini passati
     */
    private void ordersList() {

        Log.d(TAG, "ordersList");

        String ordersListUrl = getResources().getString(R.string.orders_list_link);
        // Requires a logged user, since the basic-auth value comes from the logged user object.
        String basicAuth = FUtils.getUserLogged(getActivity()).getBasicAuth();
        String wordpressTenant = getResources().getString(R.string.wordpress_tenant);
        String wordpressDomain = getResources().getString(R.string.wordpress_domain);

        // Each value is percent-encoded with Uri.encode, so characters such as '+', '/', '=' or a
        // space in it cannot break the query string; for example a tenant "a b" becomes "a%20b".
        String url = String.format("%s?basicAuth=%s&tenant=%s&domain=%s", ordersListUrl, Uri.encode(basicAuth), Uri.encode(wordpressTenant), Uri.encode(wordpressDomain));

        Intent intent = new Intent(getActivity(), OrdersListActivity.class);
        intent.putExtra("Url", url);
        startActivity(intent);
    }

    /**
     * addItem
     * aggiunge un articolo
     */
    private void addItem() {
        Log.d(TAG, "addItem");
        Intent intent = new Intent(getActivity(), AddItemActivity.class);
        // Started for a result under ADD_A_NEW_ITEM_REQUEST, which onActivityResult passes on to
        // super without acting on it.
        startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
    }
}
