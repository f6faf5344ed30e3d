/*
 * Shows the logged-in user's profile properties (mobile phone number, user type with tax code or
 * VAT number, and address, city and province), loads them from a remote service and lets the user
 * edit and save them one box at a time. onCreate binds the views, locks every box, attaches the
 * listeners and requests the stored property. The response goes to a parser task whose callback
 * replaces the shared property field and fills the views. Each box has an edit button that first
 * unlocks its fields and, on a second click, validates them, copies the values into property and
 * sends one save per value with an action name. The save callbacks check the response text and
 * lock the box again; the city field suggests entries from a local database, and the phone box can
 * start SMS verification for a result.
 */
package it.smart21.android.gootta.service_user_properties.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.database.adapters.EntiAdapter;
import it.smart21.android.gootta.database.controller.DatabaseCityDAO;
import it.smart21.android.gootta.database.models.Ente;
import it.smart21.android.gootta.service_sms_verification.activities.SMSTokenVerificationActivity;
import it.smart21.android.gootta.service_sms_verification.service.I_SMSVerificationService;
import it.smart21.android.gootta.service_user_properties.models.UserProperty;
import it.smart21.android.gootta.service_user_properties.service.I_UserPropertiesService;
import it.smart21.android.gootta.service_user_properties.service.OnHttpGETListener;
import it.smart21.android.gootta.service_user_properties.service.UserPropertiesServiceImpl;
import it.smart21.android.gootta.service_user_properties.tasks.OnJSONUserPropertyParsedCallback;
import it.smart21.android.gootta.service_user_properties.tasks.UserPropertyJSONParserTask;
import it.smart21.android.gootta.service_user_properties.utils.StringUtils;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;

/**
 * Activity built around one UserProperty for the signed-in user: the views are filled from it when
 * data arrives, and the validators write into it before each save.
 */
public class UserPropertiesActivity extends AppCompatActivity {

    private static final String TAG = UserPropertiesActivity.class.getName();

    private Toolbar mToolbar;

    // user mobile phone number
    private EditText mMobilePhone;
    /**
     * Holds the prefix apart from mMobilePhone; isValidMobilePhone joins the two into the single
     * number stored on property, and a loaded number is split back by taking its first two
     * characters.
     */
    private EditText mMobilePhonePrefix;
    private Button mMobilePhoneEditBtn;
    private Button mMobilePhoneCancelBtn;
    /**
     * Starts disabled; toggleMobilePhoneEditing enables it only while the phone fields are being
     * edited and the stored SMS verification flag is false.
     */
    private Button mValidateNowButton;
    /**
     * One of this box and mMobilePhoneNotVerifiedBox is shown at a time; the verified box appears
     * only after initValidatedPhoneNumber finds a number and a stored verification flag.
     */
    private LinearLayout mMobilePhoneVerifiedBox;
    private LinearLayout mMobilePhoneNotVerifiedBox;

    // user type
    private Button mUserTypeEditBtn;
    private Button mUserTypeCancelBtn;
    private Spinner mUserTypeSpinner;
    private LinearLayout mBoxTaxCode;
    private LinearLayout mBoxVatNumber;
    private EditText mTaxCodeLabelEdit;
    private EditText mVatNumberLabelEdit;
    /**
     * Built from the user_type array resource; initDefaultUserType looks up the loaded type string
     * in it to choose the spinner position.
     */
    private ArrayAdapter<CharSequence> userTypeSpinnerAdapter;
    /**
     * Once a user type, tax code or VAT number save succeeds this becomes true, and from then on
     * toggleUserTypeEditing does nothing, so the user type box stays locked for the rest of this
     * activity instance.
     */
    private boolean isUserTypeBtnsToggled = false;

    // user location
    private EditText mAddressLabelEdit;
    private Button mAddressEditBtn;
    private Button mAddressCancelBtn;
    /**
     * Each text change queries the city database and replaces this view's adapter with the
     * matching rows.
     */
    private AutoCompleteTextView mCityEditText;
    /**
     * Filled from a chosen city suggestion or from the loaded property, and cleared when the city
     * text becomes empty; isValidProvince reads it back when saving.
     */
    private TextView mProvince;
    /**
     * Replaced by setCityAdapter on every query result rather than updated in place.
     */
    private ArrayAdapter mCityAdapter;
    private TextView mEmailCertification;

    private I_UserPropertiesService userPropertiesService;
    /**
     * Shared state for the whole screen: created in initDefaultProperty with only a user id and
     * app id, replaced by the parsed object in initRetrievedProperty, then written by the spinner
     * listener, the city suggestion click and the isValid methods, and sent whole with each save.
     */
    private UserProperty property;

    /**
     * Opened once in connectToDatabase during onCreate and used by the city text watcher for every
     * lookup.
     */
    private DatabaseCityDAO dbOpenHelper;

    // callbacks
    private OnHttpGETListener onDefaultPropertyRetrieved = new OnHttpGETListener() {
        // Receives the raw response of the GET started in initDefaultProperty.
        @Override
        public void onHttpGETDone(String response) {
            Log.i(TAG, "onDefaultPropertyRetrieved.onHttpGETDone");
            Log.i(TAG, "response == " + response);
            // With no response nothing is parsed; the parser takes only an envelope whose code is
            // "200" (a stored value may well contain "403" or "404"). Otherwise property keeps only
            // the user id and app id set in initDefaultProperty, and the views keep their defaults.
            if (response != null) {
                parsePropertyResponse(response);
            }
        }
    };

    private OnJSONUserPropertyParsedCallback onJSONUserPropertyParsedCallback = new OnJSONUserPropertyParsedCallback() {
        // Receives the parser task's result; a null object leaves the current property and all
        // views unchanged.
        @Override
        public void onJSONParsed(UserProperty property) {
            Log.i(TAG, "onJSONUserPropertyParsedCallback.onJSONParsed");
            if (property != null) {
                Log.i(TAG, property.toString());

                initRetrievedProperty(property);

            }
        }
    };

    /**
     * Opens an email to the address held in the info_app_mail string resource through FUtils.
     */
    private View.OnClickListener onEmailCertificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FUtils.sendEmail(getString(R.string.info_app_mail), UserPropertiesActivity.this);
        }
    };

    /**
     * Only onTextChanged does work; the other two callbacks are required by the TextWatcher
     * interface and are empty.
     */
    private TextWatcher onCityTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Runs on every keystroke and also on each programmatic setText, such as initDefaultCity
        // or a suggestion click, so each of those also starts a database query.
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The whole current text is the query, not only the changed characters; the matching
            // rows come back through onCityQueryPerformedListener.
            dbOpenHelper.get(mCityEditText.getText().toString(), onCityQueryPerformedListener);

            // resets province text if city label is cleared
            if (mCityEditText.getText().toString().length() == 0) {
                mProvince.setText("");
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Rebuilds the suggestion list from each query result.
     */
    private DatabaseCityDAO.OnQueryPerformListener onCityQueryPerformedListener = new DatabaseCityDAO.OnQueryPerformListener() {
        @Override
        public void onQueryPerformed(ArrayList<Ente> entiArray) {
            Log.i(TAG, "onCityQueryPerformedListener.onQueryPerformed");
            setCityAdapter(entiArray);
        }
    };

    /**
     * Runs when a row of the city suggestions is chosen; city and province are written into
     * property at once, before any save is requested.
     */
    private EntiAdapter.OnAdapterItemClickListener onCityAdapterItemClickListener = new EntiAdapter.OnAdapterItemClickListener() {
        @Override
        public void onItemClicked(Ente ente, int position) {
            Log.i(TAG, "onCityAdapterItemClickListener.onItemClicked");
            mProvince.setText(ente.getSiglaProvincia());
            // This setText fires onCityTextChangeListener again, so one more query runs with the
            // chosen name before the drop-down is dismissed.
            mCityEditText.setText(ente.getNome());
            mCityEditText.dismissDropDown();

            // data save
            property.setCity(ente.getNome());
            property.setProvince(ente.getSiglaProvincia());
        }
    };

    /**
     * The cancel button's visibility marks the mode: GONE means the box is locked, so the first
     * click unlocks it; VISIBLE means it is being edited, so the click saves.
     */
    private View.OnClickListener onAddressEditBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "onAddressEditBtnClickListener.onClick");
            if (mAddressCancelBtn.getVisibility() == View.GONE) {
                toggleUserLocationEditing();
            } else {
                saveUserLocation();
            }
        }
    };

    /**
     * Relocks the location fields and restores the edit label; typed text, and any city or
     * province already written to property by a suggestion click, are left as they are.
     */
    private View.OnClickListener onAddressCancelBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "onAddressCancelBtnClickListener.onClick");
            mAddressLabelEdit.setEnabled(false);
            mCityEditText.setEnabled(false);
            mAddressCancelBtn.setVisibility(View.GONE);
            mAddressEditBtn.setText("Aggiorna");
        }
    };

    /**
     * Same two-mode rule as the address button: unlock when the cancel button is hidden, save when
     * it is shown.
     */
    private View.OnClickListener onUserTypeEditBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "onUserTypeEditBtnClickListener.onClick");
            if (mUserTypeCancelBtn.getVisibility() == View.GONE) {
                toggleUserTypeEditing();
            } else {
                saveUserType();
            }
        }
    };

    /**
     * Relocks the user type box; a type already written to property by the spinner listener is not
     * reverted.
     */
    private View.OnClickListener onUserTypeCancelBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "onUserTypeCancelBtnClickListener.onClick");
            mUserTypeSpinner.setEnabled(false);
            mVatNumberLabelEdit.setEnabled(false);
            mTaxCodeLabelEdit.setEnabled(false);
            mUserTypeCancelBtn.setVisibility(View.GONE);
            mUserTypeEditBtn.setText("Aggiorna");
        }
    };

    private View.OnClickListener onMobilePhoneEditBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "onMobilePhoneEditBtnClickListener.onClick");
            // edit mode
            if (mMobilePhoneCancelBtn.getVisibility() == View.GONE) {
                toggleMobilePhoneEditing();
            }
            // save phone number
            else {
                saveMobilePhone();
            }
        }
    };

    /**
     * Relocks the phone fields and shows the not-verified box with the verify button disabled, the
     * same state initMobilePhoneNumberBox sets at start; the typed digits stay in the fields.
     */
    private View.OnClickListener onMobilePhoneCancelBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "onMobilePhoneCancelBtnClickListener.onClick");
            mMobilePhonePrefix.setEnabled(false);
            mMobilePhone.setEnabled(false);
            mMobilePhoneCancelBtn.setVisibility(View.GONE);
            mMobilePhoneEditBtn.setText("Aggiorna");

            mMobilePhoneVerifiedBox.setVisibility(View.GONE);
            mMobilePhoneNotVerifiedBox.setVisibility(View.VISIBLE);

            mValidateNowButton.setEnabled(false);

        }
    };

    /**
     * Saves the current number with the addProperty action and, if the server accepts it, opens
     * the SMS verification screen for that number.
     */
    private View.OnClickListener onVerifyNowSMSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "onVerifyNowSMSClickListener.onClick");
            OnHttpGETListener callback = new OnHttpGETListener() {
                @Override
                public void onHttpGETDone(String response) {
                    Log.i(TAG, "callback.onHttpGETDone");
                    // A response counts as accepted when it is present and its text contains
                    // neither "404" nor "403"; a "403" on its own is reported as a number already
                    // in use, the same test the other save callbacks apply.
                    if (response != null && !response.contains("404") && !response.contains("403")) {
                        startSMSVerificationActivity();
                    } else {
                        if (response != null && response.contains("403")) {
                            Toast.makeText(MyApp.getInstance(), "Numero di telefono già in uso", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MyApp.getInstance(), "Impossibile salvare. Riprova", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };

            // Stores the number without its prefix first; if isValidMobilePhone passes it
            // overwrites this with prefix plus number, otherwise property keeps the unprefixed
            // text.
            property.setMobilePhoneNumber(mMobilePhone.getText().toString());

            if (isValidMobilePhone()) {
                // The save is asynchronous; the verification activity can start only after the
                // callback above receives an accepted response.
                userPropertiesService.save(callback, "addProperty", property);
            } else {
                Toast.makeText(UserPropertiesActivity.this, "numero di telefono non valido", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Callback for the updateType save sent by saveUserType.
     */
    private OnHttpGETListener onPropertyUserTypeSavedClickListener = new OnHttpGETListener() {
        @Override
        public void onHttpGETDone(String response) {
            Log.i(TAG, "onPropertyUserTypeSavedClickListener.onHttpGETDone");
            if (response != null && !response.contains("404") && !response.contains("403")) {
                // Locks the box before the flag below is set, since toggleUserTypeEditing ignores
                // calls once the flag is true. Worked case: for a private user saveUserType sends
                // updateType and updateUserTaxCode; whichever success arrives first locks the box,
                // and the second finds the flag set and leaves the views alone.
                toggleUserTypeEditing();

                // blocks any further toggling of the user type box
                isUserTypeBtnsToggled = true;

                Toast.makeText(MyApp.getInstance(), "Salvataggio della tipologia di utente avvenuto con successo", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(MyApp.getInstance(), "Impossibile salvare. Riprova", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Callback for the updateMobilePhoneNumber save; on success toggleMobilePhoneEditing returns
     * the fields to locked and also disables the verify button, which was on during editing.
     */
    private OnHttpGETListener onPropertyMobilePhoneSavedClickListener = new OnHttpGETListener() {
        @Override
        public void onHttpGETDone(String response) {
            Log.i(TAG, "onPropertyMobilePhoneSavedClickListener.onHttpGETDone");
            if (response != null && !response.contains("404") && !response.contains("403")) {
                toggleMobilePhoneEditing();
                Toast.makeText(MyApp.getInstance(), "Salvataggio del numero di telefono avvenuto con successo", Toast.LENGTH_SHORT).show();
            } else {
                if (response != null && response.contains("403")) {
                    Toast.makeText(MyApp.getInstance(), "Numero di telefono già in uso", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MyApp.getInstance(), "Impossibile salvare. Riprova", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Shared by the updateUserTaxCode and updateVatNumber saves, so when both boxes are visible
     * both responses arrive here.
     */
    private OnHttpGETListener onPropertyUserTaxCodeOrVatNumberSavedClickListener = new OnHttpGETListener() {
        @Override
        public void onHttpGETDone(String response) {
            Log.i(TAG, "onPropertyUserTaxCodeOrVatNumberSavedClickListener.onHttpGETDone");
            if (response != null && !response.contains("404") && !response.contains("403")) {
                toggleUserTypeEditing();

                // blocks any further toggling of the user type box
                isUserTypeBtnsToggled = true;

                Toast.makeText(MyApp.getInstance(), "Salvataggio del codice fiscale o partita iva avvenuto con successo", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MyApp.getInstance(), "Impossibile salvare. Riprova", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Callback for updateAddress. saveUserLocation can send up to three saves (address, city,
     * province), and the visibility test below lets only the first success toggle the box back to
     * locked; later successes only show their message.
     */
    private OnHttpGETListener onPropertyAddressSavedClickListener = new OnHttpGETListener() {
        @Override
        public void onHttpGETDone(String response) {
            Log.i(TAG, "onPropertyAddressSavedClickListener.onHttpGETDone");
            if (response != null && !response.contains("404") && !response.contains("403")) {
                if (mAddressCancelBtn.getVisibility() == View.VISIBLE) {
                    toggleUserLocationEditing();
                }

                Toast.makeText(MyApp.getInstance(), "Salvataggio dell\'indirizzo avvenuto con successo", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MyApp.getInstance(), "Impossibile salvare. Riprova", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Callback for updateCity; it follows the same lock-once rule as the address callback.
     */
    private OnHttpGETListener onPropertyCitySavedClickListener = new OnHttpGETListener() {
        @Override
        public void onHttpGETDone(String response) {
            Log.i(TAG, "onPropertyCitySavedClickListener.onHttpGETDone");
            if (response != null && !response.contains("404") && !response.contains("403")) {
                if (mAddressCancelBtn.getVisibility() == View.VISIBLE) {
                    toggleUserLocationEditing();
                }

                Toast.makeText(MyApp.getInstance(), "Salvataggio del comune avvenuto con successo", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MyApp.getInstance(), "Impossibile salvare. Riprova", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Callback for updateProvince; it follows the same lock-once rule as the address callback.
     */
    private OnHttpGETListener onPropertyProvinceSavedClickListener = new OnHttpGETListener() {
        @Override
        public void onHttpGETDone(String response) {
            Log.i(TAG, "onPropertyProvinceSavedClickListener.onHttpGETDone");
            if (response != null && !response.contains("404") && !response.contains("403")) {
                if (mAddressCancelBtn.getVisibility() == View.VISIBLE) {
                    toggleUserLocationEditing();
                }

                Toast.makeText(MyApp.getInstance(), "Salvataggio della provincia avvenuto con successo", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MyApp.getInstance(), "Impossibile salvare. Riprova", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Runs on each spinner choice, including the one made by initDefaultUserType after loading; it
     * writes the chosen text into property straight away and shows the tax code box, the VAT
     * number box or both.
     */
    private AdapterView.OnItemSelectedListener onUserTypeItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.i(TAG, "onUserTypeItemSelectedListener.onItemSelected");

            String selectedUserType = parent.getItemAtPosition(position).toString();
            Log.i(TAG, "selectedUserType == "+selectedUserType);

            property.setType(selectedUserType);

            // The comparison uses the user_type_authority and user_type_private string resources,
            // so the user_type array entries must match them exactly; any other entry shows both
            // boxes.
            if (selectedUserType.compareTo(getString(R.string.user_type_authority)) == 0) {
                mBoxTaxCode.setVisibility(View.GONE);
                mBoxVatNumber.setVisibility(View.VISIBLE);
            } else if (selectedUserType.compareTo(getString(R.string.user_type_private)) == 0) {
                mBoxTaxCode.setVisibility(View.VISIBLE);
                mBoxVatNumber.setVisibility(View.GONE);
            } else {
                mBoxTaxCode.setVisibility(View.VISIBLE);
                mBoxVatNumber.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * Order matters: views must be bound before they are configured and given listeners, and
     * initServices must create the service and open the database before initDefaultProperty issues
     * the GET.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_properties);

        registerViews();
        initViews();
        initListeners();
        initServices();

        initDefaultProperty();
    }

    /**
     * Binds each view field from activity_user_properties; every later method assumes these fields
     * are set.
     */
    private void registerViews() {
        Log.i(TAG, "registerViews");
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        mMobilePhone = (EditText) findViewById(R.id.mobile_phone_edit);
        mMobilePhonePrefix = (EditText) findViewById(R.id.mobile_phone_prefix_edit);
        mMobilePhoneEditBtn = (Button) findViewById(R.id.mobile_phone_edit_btn);
        mMobilePhoneCancelBtn = (Button) findViewById(R.id.mobile_phone_cancel_btn);
        mMobilePhoneVerifiedBox = (LinearLayout) findViewById(R.id.mobile_phone_verified);
        mMobilePhoneNotVerifiedBox = (LinearLayout) findViewById(R.id.mobile_phone_not_verified);

        mValidateNowButton = (Button) findViewById(R.id.mobile_phone_validate_now_button);

        mUserTypeEditBtn = (Button) findViewById(R.id.user_type_edit_btn);
        mUserTypeCancelBtn = (Button) findViewById(R.id.user_type_cancel_btn);
        mUserTypeSpinner =  (Spinner) findViewById(R.id.user_type_spinner);
        mBoxTaxCode = (LinearLayout) findViewById(R.id.box_tax_code);
        mBoxVatNumber = (LinearLayout) findViewById(R.id.box_vat_number);
        mTaxCodeLabelEdit = (EditText) findViewById(R.id.tax_code_label_edit);
        mVatNumberLabelEdit = (EditText) findViewById(R.id.vat_number_label_edit);

        mAddressLabelEdit = (EditText) findViewById(R.id.address_label_edit);
        mAddressEditBtn = (Button) findViewById(R.id.address_edit_btn);
        mAddressCancelBtn = (Button) findViewById(R.id.address_cancel_btn);
        mCityEditText = (AutoCompleteTextView) findViewById(R.id.search_city);
        mProvince = (TextView) findViewById(R.id.province);

        mEmailCertification = (TextView) findViewById(R.id.email_certification);


    }

    /**
     * Puts every box in its locked state before any data arrives; the listeners are attached
     * afterwards in initListeners.
     */
    private void initViews() {
        Log.i(TAG, "initViews");
        initToolbar();
        initMobilePhoneNumberBox();
        initUserTypeBox();
        initUserLocationBox();
    }

    private void initMobilePhoneNumberBox() {
        Log.i(TAG, "initMobilePhoneNumberBox");
        // Shows the default prefix from a string resource until a loaded number replaces it
        // through initDefaultMobilePhoneNumberPrefix.
        String defaultPhonePrefix = getString(R.string.user_info_mobile_phone_default_prefix_hint_label);
        mMobilePhonePrefix.setText(defaultPhonePrefix);

        mMobilePhonePrefix.setEnabled(false);
        mMobilePhone.setEnabled(false);
        mMobilePhoneCancelBtn.setVisibility(View.GONE);
        mMobilePhoneEditBtn.setText("Aggiorna");

        mMobilePhoneVerifiedBox.setVisibility(View.GONE);
        mMobilePhoneNotVerifiedBox.setVisibility(View.VISIBLE);

        mValidateNowButton.setEnabled(false);
    }

    private void initUserTypeBox() {
        Log.i(TAG, "initUserTypeBox");
        // Tax code shown and VAT number hidden is the private-user layout;
        // onUserTypeItemSelectedListener resets both boxes from the actual selection.
        mBoxTaxCode.setVisibility(View.VISIBLE);
        mBoxVatNumber.setVisibility(View.GONE);

        // The spinner lists the entries of the user_type array and sits at position 0 until
        // initDefaultUserType selects the loaded type.
        userTypeSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.user_type, android.R.layout.simple_spinner_item);
        userTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mUserTypeSpinner.setAdapter(userTypeSpinnerAdapter);

        mUserTypeSpinner.setEnabled(false);
        mTaxCodeLabelEdit.setEnabled(false);
        mVatNumberLabelEdit.setEnabled(false);
        mUserTypeCancelBtn.setVisibility(View.GONE);
        mUserTypeEditBtn.setText("Aggiorna");

    }

    /**
     * The city field is disabled as well, so typing cannot start suggestion queries until the box
     * is unlocked.
     */
    private void initUserLocationBox() {
        Log.i(TAG, "initUserLocationBox");
        mAddressLabelEdit.setEnabled(false);
        mCityEditText.setEnabled(false);
        mAddressCancelBtn.setVisibility(View.GONE);
        mAddressEditBtn.setText("Aggiorna");
    }

    /**
     * The spinner listener is attached before the property loads, so the selection made later by
     * initDefaultUserType reaches onUserTypeItemSelectedListener.
     */
    private void initListeners() {
        Log.i(TAG, "initListeners");
        mMobilePhoneEditBtn.setOnClickListener(onMobilePhoneEditBtnClickListener);
        mMobilePhoneCancelBtn.setOnClickListener(onMobilePhoneCancelBtnClickListener);

        mValidateNowButton.setOnClickListener(onVerifyNowSMSClickListener);

        mUserTypeSpinner.setOnItemSelectedListener(onUserTypeItemSelectedListener);
        mUserTypeEditBtn.setOnClickListener(onUserTypeEditBtnClickListener);
        mUserTypeCancelBtn.setOnClickListener(onUserTypeCancelBtnClickListener);

        mCityEditText.addTextChangedListener(onCityTextChangeListener);
        mAddressEditBtn.setOnClickListener(onAddressEditBtnClickListener);
        mAddressCancelBtn.setOnClickListener(onAddressCancelBtnClickListener);

        mEmailCertification.setOnClickListener(onEmailCertificationClickListener);
    }

    private void initToolbar() {
        Log.i(TAG, "initToolbar");
        setSupportActionBar(mToolbar);
        // Shows the up arrow, which onOptionsItemSelected handles as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initServices() {
        Log.i(TAG, "initServices");
        // One service object for this activity; every GET and save goes through it with a
        // callback.
        userPropertiesService = new UserPropertiesServiceImpl();

        connectToDatabase();
    }

    /**
     * Initialize the related db open helper and open the database
     */
    private void connectToDatabase() {
        // Opens the local comuni.db through DatabaseCityDAO; the text watcher's queries depend on
        // this having run.
        dbOpenHelper = new DatabaseCityDAO(this, "comuni.db");
        dbOpenHelper.openDataBase();
    }



    /**
     * Builds the starting property from the app name resource and the logged-in user's username,
     * then asks the service for the stored values; until they arrive property holds only these two
     * keys.
     */
    private void initDefaultProperty() {
        Log.i(TAG, "initDefaultProperty");
        String appId = getString(R.string.app_name);

        // Relies on MyApp having a logged-in user at this point.
        String userid = MyApp.getInstance().getUserLogged().getUsername();

        property = new UserProperty(userid, appId);

        // The GET is asynchronous; its raw response arrives in onDefaultPropertyRetrieved.
        userPropertiesService.get(onDefaultPropertyRetrieved, property);
    }

    /**
     * Splits the loaded number into prefix and rest, then applies the verified lock if the number
     * qualifies.
     */
    private void initDefaultMobilePhoneNumber(UserProperty property) {
        Log.i(TAG, "initDefaultMobilePhoneNumber");
        String mobilePhoneNumber = property.getMobilePhoneNumber();
        initDefaultMobilePhoneNumberPrefix(mobilePhoneNumber);
        initDefaultMobilePhoneNumberWithouPrefix(mobilePhoneNumber);
        initValidatedPhoneNumber(mobilePhoneNumber);
    }



    /**
     * Leaves the default prefix in place when StringUtils rejects the loaded number.
     */
    private void initDefaultMobilePhoneNumberPrefix(String mobilePhoneNumber) {

        if (StringUtils.isValidString(mobilePhoneNumber)) {
            String mobilePhonePrefix = getMobilePhonePrefix(mobilePhoneNumber);
            mMobilePhonePrefix.setText(mobilePhonePrefix);
        }
    }

    private void initDefaultMobilePhoneNumberWithouPrefix(String mobilePhoneNumber) {

        if (StringUtils.isValidString(mobilePhoneNumber)) {
            String mobilePhoneWithoutPrefix = getMobilePhoneWithoutPrefix(mobilePhoneNumber);
            mMobilePhone.setText(mobilePhoneWithoutPrefix);
        }
    }

    /**
     * Locks the phone box when a number is present and Utils.readSMSVerificationFromStorage
     * returns true: both fields disabled, edit and cancel buttons disabled and hidden, verified
     * box shown. This class has no step that reverses the lock, so it holds for the rest of this
     * activity instance.
     */
    private void initValidatedPhoneNumber(String mobilePhoneNumber) {
        if (StringUtils.isValidString(mobilePhoneNumber)) {
            if (Utils.readSMSVerificationFromStorage(this)) {
                mMobilePhonePrefix.setEnabled(false);
                mMobilePhone.setEnabled(false);
                mMobilePhoneEditBtn.setEnabled(false);
                mMobilePhoneEditBtn.setVisibility(View.GONE);
                mMobilePhoneCancelBtn.setEnabled(false);
                mMobilePhoneCancelBtn.setVisibility(View.GONE);
                mMobilePhoneVerifiedBox.setVisibility(View.VISIBLE);
                mMobilePhoneNotVerifiedBox.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Retrieve the phone prefix from a given phone number
     * @param mobilePhone
     * @return the first two characters of the phone number
     */
    private String getMobilePhonePrefix(String mobilePhone) {
        Log.i(TAG, "getMobilePhonePrefix");
        // Takes the characters at index 0 and 1. Worked example: "12345678" gives "12", and
        // getMobilePhoneWithoutPrefix gives "345678", reversing the prefix plus number join in
        // isValidMobilePhone when the prefix has two characters.
        return mobilePhone.substring(0, 2);
    }

    /**
     * Removes the prefix code from a given phone number and return it
     * @param mobilePhoneWithPrefix
     * @return the phone number without its first two characters
     */
    private String getMobilePhoneWithoutPrefix(String mobilePhoneWithPrefix) {
        Log.i(TAG, "getMobilePhoneWithoutPrefix");
        return mobilePhoneWithPrefix.substring(2, mobilePhoneWithPrefix.length());
    }



    /**
     * Selects the spinner entry equal to the loaded type, or position 0 when the type is empty;
     * the resulting selection runs onUserTypeItemSelectedListener, which writes the type back into
     * property and sets the box visibility.
     */
    private void initDefaultUserType(UserProperty property) {
        Log.i(TAG, "initDefaultUserType");

        String userType = property.getType();
        int spinnerPosition = 0;
        if (StringUtils.isValidString(userType)) {
            spinnerPosition = userTypeSpinnerAdapter.getPosition(userType);
        }

        mUserTypeSpinner.setSelection(spinnerPosition);
    }

    private void initDefaultTaxCode(UserProperty property) {
        Log.i(TAG, "initDefaultTaxCode");
        mTaxCodeLabelEdit.setText(property.getUserTaxCode());
    }

    private void initDefaultVatNumber(UserProperty property) {
        Log.i(TAG, "initDefaultVatNumber");
        mVatNumberLabelEdit.setText(property.getVatNumber());
    }



    private void initDefaultAddress(UserProperty property) {
        Log.i(TAG, "initDefaultAddress");
        mAddressLabelEdit.setText(property.getAddress());
    }

    private void initDefaultCity(UserProperty property) {
        Log.i(TAG, "initDefaultCity");
        // Setting the text fires the city text watcher, so loading a property also runs one
        // database query with the stored city name.
        mCityEditText.setText(property.getCity());
    }

    private void initDefaultProvince(UserProperty property) {
        Log.i(TAG, "initDefaultProvince");
        mProvince.setText(property.getProvince());
    }



    /**
     * Parses the result of a GET HTTP REST service and
     * publishes the result in the interested views
     * @param response The response returned from the GET HTTP REST service
     */
    private void parsePropertyResponse(String response) {
        Log.i(TAG, "parsePropertyResponse");
        // Hands the raw text to UserPropertyJSONParserTask; its result comes back through
        // onJSONUserPropertyParsedCallback, which calls initRetrievedProperty.
        new UserPropertyJSONParserTask(this, onJSONUserPropertyParsedCallback).execute(response);
    }

    /**
     * Show every information related to the retrieved property
     * @param property
     */
    private void initRetrievedProperty(UserProperty property) {
        Log.i(TAG, "initRetrievedProperty");
        // The object built in initDefaultProperty is dropped here; later edits and saves go to the
        // parsed one.
        this.property = property;
        initDefaultMobilePhoneNumber(property);
        initDefaultUserType(property);
        initDefaultTaxCode(property);
        initDefaultVatNumber(property);
        initDefaultAddress(property);
        initDefaultCity(property);
        initDefaultProvince(property);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The toolbar's up arrow acts like the back button and the event is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Each isValid method follows one pattern: read the field and, only when StringUtils accepts
     * it, copy it into property and return true, so it must run before the matching save. A
     * rejected value leaves property's previous value in place.
     */
    private boolean isValidAddress() {
        Log.i(TAG, "isValidAddress");
        boolean result = false;

        String address = mAddressLabelEdit.getText().toString();
        if (StringUtils.isValidString(address)) {
            property.setAddress(address);
            result = true;
        }
        return result;
    }

    private boolean isValidMobilePhone() {

        Log.i(TAG, "isValidMobilePhone");

        boolean result = false;

        String prefix = mMobilePhonePrefix.getText().toString();
        String mobilePhone = mMobilePhone.getText().toString();

        if (StringUtils.isValidString(prefix) && StringUtils.isValidString(mobilePhone))  {
            // Worked example: prefix "12" and number "345678" are stored as "12345678".
            property.setMobilePhoneNumber(prefix + mobilePhone);
            result = true;
        }

        return result;
    }

    /**
     * Reads the typed text, so a name typed without choosing a suggestion is also saved as the
     * city.
     */
    private boolean isValidCity() {
        Log.i(TAG, "isValidCity");
        boolean result = false;

        String city = mCityEditText.getText().toString();
        if (StringUtils.isValidString(city)) {
            property.setCity(city);
            result = true;
        }
        return result;
    }

    /**
     * Reads the province TextView, which only a suggestion click or the loaded property fills.
     */
    private boolean isValidProvince() {
        Log.i(TAG, "isValidProvince");
        boolean result = false;

        String province = mProvince.getText().toString();
        if (StringUtils.isValidString(province)) {
            property.setProvince(province);
            result = true;
        }
        return result;
    }

    /**
     * Checks the type already held in property, set by the spinner listener, rather than reading
     * the spinner itself.
     */
    private boolean isValidUserType() {
        Log.i(TAG, "isValidUserType");

        boolean result = false;

        String type = property.getType();
        if (StringUtils.isValidString(type))  {
            property.setType(type);
            result = true;
        }

        return result;
    }

    private boolean isValidVatNumber() {
        Log.i(TAG, "isValidVatNumber");

        boolean result = false;

        String vatNumber = mVatNumberLabelEdit.getText().toString();
        if (StringUtils.isValidString(vatNumber))  {
            property.setVatNumber(vatNumber);
            result = true;
        }

        return result;
    }

    private boolean isValidUserTaxcode() {
        Log.i(TAG, "isValidUserTaxcode");

        boolean result = false;

        String userTaxCode = mTaxCodeLabelEdit.getText().toString();
        if (StringUtils.isValidString(userTaxCode))  {
            property.setUserTaxCode(userTaxCode);
            result = true;
        }

        return result;
    }

    /**
     * Create a new adapter containing the data returned from the onCityQueryPerformedListener listener.
     * Set the adapter to the related edit text field.
     * @param comuniArrayList the data containing the retrieved Ente objects
     */
    private void setCityAdapter(ArrayList<Ente> comuniArrayList) {
        // A new EntiAdapter for each query result, built with the application context; row clicks
        // go to onCityAdapterItemClickListener.
        mCityAdapter = new EntiAdapter(MyApp.getInstance(), onCityAdapterItemClickListener, R.layout.row_enti, comuniArrayList);
        mCityEditText.setAdapter(mCityAdapter);
    }

    /**
     * Handles the return from SMSTokenVerificationActivity; on RESULT_OK the phone box is
     * refreshed from property, and the verified lock takes effect only if the stored verification
     * flag now reads true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // 98: SMS token validation request
        if (requestCode == I_SMSVerificationService.REQUEST_SMS_TOKEN_VALIDATION) {
            Log.i(TAG, "requestCode == I_SMSVerificationService.REQUEST_SMS_TOKEN_VALIDATION");
            if (resultCode == Activity.RESULT_OK) {
                initValidatedPhoneNumber(property.getMobilePhoneNumber());
                initDefaultMobilePhoneNumber(property);
            }
        }
    }

    /**
     * Passes the full number, prefix included, in the EXTRA_RECIPIENT_NUMBER extra; the result
     * comes back to onActivityResult under the same request code.
     */
    private void startSMSVerificationActivity() {
        Log.i(TAG, "startSMSVerificationActivity");
        String recipientNumber = property.getMobilePhoneNumber();
        Intent intent = new Intent(getApplicationContext(), SMSTokenVerificationActivity.class);
        intent.putExtra("EXTRA_RECIPIENT_NUMBER", recipientNumber);
        startActivityForResult(intent, I_SMSVerificationService.REQUEST_SMS_TOKEN_VALIDATION);
    }

    /**
     * Second click of the phone edit button; the save is sent only if both prefix and number pass,
     * and its callback relocks the box.
     */
    private void saveMobilePhone() {

        Log.i(TAG, "saveMobilePhone");

        if (isValidMobilePhone()) {
            userPropertiesService.save(onPropertyMobilePhoneSavedClickListener, "updateMobilePhoneNumber", property);
        } else {
            Toast.makeText(this, "numero di telefono non valido", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends up to three independent saves: the type, then the tax code if its box is visible, then
     * the VAT number if its box is visible. Each check runs whatever the others returned, so a
     * rejected type still lets the codes be saved, and each invalid value shows its own message.
     */
    private void saveUserType() {

        Log.i(TAG, "saveUserType");

        if (isValidUserType()) {
            userPropertiesService.save(onPropertyUserTypeSavedClickListener, "updateType", property);
        } else {
            Toast.makeText(this, "tipologia utente non valida", Toast.LENGTH_SHORT).show();
        }

        // private or professional
        if (mBoxTaxCode.getVisibility() == View.VISIBLE) {
            if (isValidUserTaxcode())  {
                userPropertiesService.save(onPropertyUserTaxCodeOrVatNumberSavedClickListener, "updateUserTaxCode", property);
            } else {
                Toast.makeText(this, "codice fiscale non valido", Toast.LENGTH_SHORT).show();
            }
        }

        // authority or professional
        if (mBoxVatNumber.getVisibility() == View.VISIBLE) {
            if (isValidVatNumber()) {
                userPropertiesService.save(onPropertyUserTaxCodeOrVatNumberSavedClickListener, "updateVatNumber", property);
            } else {
                Toast.makeText(this, "partita iva non valida", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Same scheme for location: address, city and province are each checked and saved separately,
     * so one invalid value does not stop the others; up to three responses return to their own
     * callbacks.
     */
    private void saveUserLocation() {

        Log.i(TAG, "saveUserLocation");

        if (isValidAddress()) {
            userPropertiesService.save(onPropertyAddressSavedClickListener, "updateAddress", property);
        } else {
            Toast.makeText(this, "Indirizzo non valido", Toast.LENGTH_SHORT).show();
        }

        if (isValidCity()) {
            userPropertiesService.save(onPropertyCitySavedClickListener, "updateCity", property);
        } else {
            Toast.makeText(this, "comune non valido", Toast.LENGTH_SHORT).show();
        }

        if (isValidProvince()) {
            userPropertiesService.save(onPropertyProvinceSavedClickListener, "updateProvince", property);
        } else {
            Toast.makeText(this, "provincia non valida", Toast.LENGTH_SHORT).show();
        }



    }

    /**
     * Flips each phone field's enabled state and derives the buttons from the result: both fields
     * locked gives "Aggiorna" with no cancel button, otherwise "Salva" with cancel shown.
     */
    private void toggleMobilePhoneEditing() {

        Log.i(TAG, "toggleMobilePhoneEditing");

        if(!mMobilePhonePrefix.isEnabled())
            mMobilePhonePrefix.setEnabled(true);
        else
            mMobilePhonePrefix.setEnabled(false);

        if(!mMobilePhone.isEnabled())
            mMobilePhone.setEnabled(true);
        else
            mMobilePhone.setEnabled(false);

        // The verify button turns on only when it was off and the number is not already verified;
        // in every other case it turns off, so leaving edit mode disables it.
        if(!mValidateNowButton.isEnabled() && !Utils.readSMSVerificationFromStorage(this))
            mValidateNowButton.setEnabled(true);
        else
            mValidateNowButton.setEnabled(false);


        if (!mMobilePhonePrefix.isEnabled() && !mMobilePhone.isEnabled()) {
            mMobilePhoneEditBtn.setText("Aggiorna");
            mMobilePhoneCancelBtn.setVisibility(View.GONE);
        } else {
            mMobilePhoneEditBtn.setText("Salva");
            mMobilePhoneCancelBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips the address and city fields; the button label and cancel visibility follow the same
     * rule as the phone box.
     */
    private void toggleUserLocationEditing() {
        Log.i(TAG, "toggleUserLocationEditing");

        if(!mAddressLabelEdit.isEnabled())
            mAddressLabelEdit.setEnabled(true);
        else
            mAddressLabelEdit.setEnabled(false);

        if(!mCityEditText.isEnabled())
            mCityEditText.setEnabled(true);
        else
            mCityEditText.setEnabled(false);

        if (!mAddressLabelEdit.isEnabled() && !mCityEditText.isEnabled()) {
            mAddressEditBtn.setText("Aggiorna");
            mAddressCancelBtn.setVisibility(View.GONE);
        } else {
            mAddressEditBtn.setText("Salva");
            mAddressCancelBtn.setVisibility(View.VISIBLE);
        }
    }

    private void toggleUserTypeEditing() {

        // Skips the whole toggle once a user type, tax code or VAT number save has succeeded.
        if (isUserTypeBtnsToggled == false) {

            Log.i(TAG, "toggleUserLocationEditing");

            if(!mUserTypeSpinner.isEnabled())
                mUserTypeSpinner.setEnabled(true);
            else
                mUserTypeSpinner.setEnabled(false);

            if(!mVatNumberLabelEdit.isEnabled())
                mVatNumberLabelEdit.setEnabled(true);
            else
                mVatNumberLabelEdit.setEnabled(false);

            if(!mTaxCodeLabelEdit.isEnabled())
                mTaxCodeLabelEdit.setEnabled(true);
            else
                mTaxCodeLabelEdit.setEnabled(false);

            // Any one unlocked control is enough to show "Salva"; all three must be locked to
            // return to "Aggiorna".
            if( mUserTypeSpinner.isEnabled() || mVatNumberLabelEdit.isEnabled() || mTaxCodeLabelEdit.isEnabled()) {
                mUserTypeEditBtn.setText("Salva");
                mUserTypeCancelBtn.setVisibility(View.VISIBLE);
            } else {
                mUserTypeEditBtn.setText("Aggiorna");
                mUserTypeCancelBtn.setVisibility(View.GONE);
            }

            isUserTypeBtnsToggled = false;



        }
    }


}
