/*
 * Collects a message from the user before a chat starts and hands it back to the caller as an
 * activity result. onCreate inflates the layout, looks up the views, fills the toolbar and the two
 * hint texts from the optional contact and content extras, then attaches the listeners. This order
 * matters because each later step uses the view fields that registerViews sets. Every edit re-runs
 * validateMessage, which enables or disables the start button. A click validates again, puts the
 * hint message text in front of the typed text and returns it with RESULT_OK, while back or the
 * toolbar's up arrow ends with RESULT_CANCELED.
 */
package it.smart21.android.gootta.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.smart21.android.gootta.R;
import it.smart21.android.model.Content;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

public class PrepareChatActivity extends AppCompatActivity {

    private static final String TAG = PrepareChatActivity.class.getName();
    private Toolbar mToolbar;
    private TextView mHintTitle;
    private TextView mHintMessage;
    private EditText mMessage;
    private Button mStartChatBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prepare_chat);

        registerViews();
        initViews();
        initListeners();
    }

    /**
     * Reads the contact extra on every call. getExtras() must be non-null, so the activity has to
     * be launched with extras. A missing key gives null, which initHintTitle treats as the case
     * with no recipient.
     */
    private User getContact() {
        return (User) getIntent().getExtras().get("EXTRA_PREPARE_ACTIVITY_CONTACT");
    }

    /**
     * Same lookup as getContact, for the content extra; null when the key is missing.
     */
    private Content getContent() {
        return (Content) getIntent().getExtras().get("EXTRA_PREPARE_ACTIVITY_CONTENT");
    }

    /**
     * get reference UI views
     */
    private void registerViews() {
        Log.i(TAG, "registerViews");
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mHintTitle = (TextView) findViewById(R.id.hint_title);
        mHintMessage = (TextView) findViewById(R.id.hint_message);
        mMessage = (EditText) findViewById(R.id.edit_message);
        mStartChatBtn = (Button) findViewById(R.id.start_chat);
    }

    /**
     * init and set views
     */
    private void initViews() {
        Log.i(TAG, "initViews");
        initToolbar();
        initHintTitle();
        initHintMessage();
    }

    private void initHintTitle() {
        // With a contact, the title includes its username; without one, a generic title is shown.
        if (getContact() != null) {

            // chat case
            mHintTitle.setText(getString(R.string.activity_prepare_chat_request_information_to, getContact().getUsername()));

        }
        else {

            mHintTitle.setText(getString(R.string.activity_prepare_chat_request_information));
        }
    }

    /**
     * set hint message
     */
    private void initHintMessage() {

        // Without a content, the hint message keeps whatever text the layout gives it, and that
        // text is still put in front of the message on send.
        if (getContent() != null) {
            mHintMessage.setText(getString(R.string.activity_prepare_chat_interested_to, getContent().getTitle()));
        }
    }

    /*
        Listeners
     */

    /**
     * init listeners
     */
    private void initListeners() {
        Log.i(TAG, "initListeners");
        mMessage.addTextChangedListener(onEditingMessageListener);
        mStartChatBtn.setOnClickListener(onStartChatClickListener);
    }

    /**
     * init toolbar
     */
    private void initToolbar() {
        Log.i(TAG, "initToolbar");
        setSupportActionBar(mToolbar);
        // setSupportActionBar must run first so an action bar exists to show the up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * validate message method
     *
     * @param message
     */
    private String validateMessage(String message) {
        // Returns its input unchanged; the work is in the side effects. A message accepted by
        // FUtils.isValidString enables the start button. Anything else disables it, moves focus to
        // the field and shows an error there.
        Log.i(TAG, "validateMessage");
        if (FUtils.isValidString(message)) {
            mStartChatBtn.setEnabled(true);
        }
        else {
            mMessage.requestFocus();
            mMessage.setError(getString(R.string.activity_prepare_chat_not_valid_text));
            mStartChatBtn.setEnabled(false);
        }

        return message;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean status;
        // The up arrow goes through onBackPressed, so it also reports RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            status = true;

        }
        else {
            status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before the superclass finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /*
        listeners
     */

    private TextWatcher onEditingMessageListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            /** NOT NEEDED **/
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            /** NOT NEEDED **/
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.i(TAG, "afterTextChanged");
            // Validating after each edit keeps the button state in step with the text as it is
            // typed.
            validateMessage(mMessage.getText().toString());
        }
    };

    private View.OnClickListener onStartChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onStartChatClickListener");
            // The click validates the current text again and stops on an invalid message, so
            // nothing is returned for it.
            String message = validateMessage(mMessage.getText().toString());
            if (!FUtils.isValidString(message)) {
                return;
            }
            // the message is done: the field gives up its focus (not while the user types in it)
            mMessage.clearFocus();
            // The hint text and a space go before the typed text: hint "X" and message "hi" give
            // "X hi".
            message = (mHintMessage.getText() + " ") + message;

            // prepare return intent
            Log.i(TAG, "message == " + message);
            // The launching intent is reused as the result, so its contact and content extras
            // travel back together with the new message extra.
            Intent returnIntent = getIntent();
            returnIntent.putExtra("EXTRA_PREPARE_ACTIVITY_MESSAGE", message);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    };
}
