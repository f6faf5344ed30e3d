// Stand-in for the Facebook SDK: the login button, a plain Button (inflatable from XML). A click
// registers the button's callback on LoginManager and logs in with the read permissions set.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions = new ArrayList<String>();
	private CallbackManager callbackManager;
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Unlike the SDK's button, which offers to log out when someone is already signed in, a
		// click here always starts a new login.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager loginManager = LoginManager.getInstance();
				if (callback != null)
					loginManager.registerCallback(callbackManager, callback);
				loginManager.logInWithReadPermissions(findActivity(), readPermissions);
			}
		});
	}

	public void setReadPermissions(String... permissions) {
		readPermissions = new ArrayList<String>(Arrays.asList(permissions));
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callbackManager = callbackManager;
		this.callback = callback;
	}

	private Activity findActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
