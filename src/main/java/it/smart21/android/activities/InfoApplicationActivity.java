package it.smart21.android.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;

/**
 *
 * Info Application Activity
 *
 */
public class InfoApplicationActivity extends Activity {

    /**
     * Log tag; it matches the class name so log output can be filtered by screen.
     */
    private static final String TAG = "InfoApplicationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_application_activity);

        // Needs a theme that provides an action bar, because getActionBar returns null without
        // one.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        initView();
    } // onCreate



    /**
     * Fills the info screen from string resources. A contact row whose resource is empty is
     * hidden, not shown blank.
     */
    private void initView() {
        Log.d(TAG, "initView");

        TextView tv_message = (TextView) findViewById(R.id.tv_message);
        TextView tv_website = (TextView) findViewById(R.id.tv_website);
        TextView tv_mail = (TextView) findViewById(R.id.tv_mail);
        TextView tv_phone = (TextView) findViewById(R.id.tv_phone);
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        TextView tv_powered_by = (TextView) findViewById(R.id.tv_powered_by);

        TextView tv_developer_name = (TextView) findViewById(R.id.tv_developer_name);

        // recupero di 'message', 'website', 'mail', 'phone' dalle
        // risorse xml
        //
        String message = getResources().getString(R.string.info_app_message);
        String website = getResources().getString(R.string.info_app_website);
        String mail = getResources().getString(R.string.info_app_mail);
        String phone = getResources().getString(R.string.info_app_phone);

        // recupero di 'versionName' utilizzando la classe PackageManager
        //
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } // try

        // recupero di 'powered_by' e 'developer_name' dalle
        // risorse xml
        //
        String powered_by = getResources().getString(R.string.info_app_powered_by);
        String developer_name = getResources().getString(R.string.info_app_developer_name);

        // tv_website
        //
        if (website==null || website.equals("")) {
            // se website e' vuoto, nascondo l'elemento TextView
            //
            tv_website.setVisibility(View.GONE);
        }
        else {
            // se valorizzato, setto il testo
            //
            tv_website.setText(website);
        } // if


        // tv_mail
        //
        if (mail==null || mail.equals("")) {
            // se mail e' vuoto, nascondo l'elemento TextView
            //
            tv_mail.setVisibility(View.GONE);
        }
        else {
            // se valorizzato, setto il testo
            //
            tv_mail.setText(mail);
        } // if


        // tv_phone
        //
        if (phone==null || phone.equals("")) {
            // se phone e' vuoto, nascondo l'elemento TextView
            //
            tv_phone.setVisibility(View.GONE);
        }
        else {
            // se valorizzato, setto il testo
            //
            tv_phone.setText(phone);
        } // if


        // The info_app_version resource must hold one %s placeholder, which receives versionName
        // (for example "Versione %s" with "1.2" gives "Versione 1.2").
        String formattedVersion = String.format(getResources().getString(R.string.info_app_version),versionName);
        tv_version.setText(formattedVersion);


    } // initView



    /**
     * Click handler bound from the layout, so it must stay public and take a single View. The
     * displayed website text is used as the URL, so the resource must be a complete address.
     */
    public void linkWebsite_Click(View view) {

        TextView tv = (TextView)view;
        String uri = tv.getText().toString();

        FUtils.openUrlInBrowser(uri, this);
    } // linkWebsite_Click



    /**
     * Opens the developer link from its own resource, so the shown developer name and its URL can
     * differ.
     */
    public void linkDeveloperName_Click(View view) {

        String uri = getResources().getString(R.string.info_app_developer_name_url);

        FUtils.openUrlInBrowser(uri, this);
    } // linkDeveloperName_Click



    /*
     * metodo per gestire il comportamento quando la Home della Toolbar
     * viene cliccata
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        // Home goes back through onBackPressed, returning to whatever screen opened this one
        // rather than a fixed parent.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    } // onOptionsItemSelected

} // InfoApplicationActivity
