// Stand-in for Google Cloud Messaging (Google Play services): register hands out a registration
// id made from the sender id and the app's package (the same on each call); getMessageType reads
// the "message_type" extra of a received message intent, "gcm" (a plain message) when absent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String TAG = "GoogleCloudMessaging";

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
			throw new IOException("MISSING_SENDER");
		StringBuilder key = new StringBuilder(context.getPackageName());
		for (String senderId : senderIds)
			key.append('/').append(senderId);
		String regId = UUID.nameUUIDFromBytes(key.toString().getBytes("UTF-8")).toString();
		Log.d(TAG, "register: " + key);
		return regId;
	}

	public void unregister() throws IOException {
		Log.d(TAG, "unregister");
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
