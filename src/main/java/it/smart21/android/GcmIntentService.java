package it.smart21.android;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.smart21.android.utils.MyApplication;

import java.util.Calendar;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {

	public static final String TAG = "GcmIntentService";

	public static final int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		// The name is used for the service's worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		Log.d(TAG, "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
		Log.d(TAG, messageType);
		Log.d(TAG, extras.toString());
		Log.d(TAG, "TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT");
		// A message without extras shows nothing, but the wake lock is still released after this
		// block.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type. Just ignore any message
			 * types you're not interested in, or that you don't recognize.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				// Send errors and deletion notices are only logged. Only MESSAGE_TYPE_MESSAGE
				// produces a notification.
				Log.d(TAG, "It's an error.");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d(TAG, "Deleted messages on the server.");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// notify user

				sendNotification(extras);
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds the notification from the "Type" extra. like_msg puts "From" into a string resource.
	 * alert, uri and chat use "Message", and chat also uses "senderID" as the title. Any other
	 * type gets an empty text under the app name. With no Type, nothing is shown.
	 */
	private void sendNotification(Bundle extras) {
		Log.d(TAG, "sendNotification");
		String notification_title = getResources().getString(R.string.app_name);
		String notification_message = "";
		String notification_type = extras.getString("Type");
		if (notification_type != null) {

			/* Notification Identification */
			int notificationId = (int) Calendar.getInstance().getTimeInMillis();

			// like_msg
			if (notification_type.equals("like_msg")) {
				String notification_from = extras.getString("From");
				notification_message = String.format(getResources().getString(R.string.notification_like_msg),
						notification_from);
			} else if (notification_type.equals("alert")) {
				// alert
				notification_message = extras.getString("Message");
			} else if (notification_type.equals("uri")) {
				// uri
				notification_message = extras.getString("Message");
			} else if (notification_type.equals("chat")) {
				// chat
				notification_message = extras.getString("Message");
				String senderID = extras.getString("senderID");
				// For chat, the sender ID replaces the app name as the title.
				notification_title = senderID;
			}

			/* Notification onClick */
			Class<? extends Activity> splashScreenActivity = MyApplication.getInstance().getSplashScreenActivity(); // Ricavo la classe SplashScreenActivity specifica per l'applicazione in cui avverrà la notifica
			Intent notificationIntent = new Intent(this, splashScreenActivity);
			notificationIntent.putExtra("NotificationPresent", true);
			// The splash screen receives the flag and the original push extras.
			notificationIntent.putExtra("notification_bundle_extras", extras);
			// The request code is the notification's id, so a newer push does not cancel the
			// PendingIntent of a notification still shown.
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Image
			int largeIcon = R.mipmap.ic_logo_app;
			int smallIcon = R.drawable.ic_stat_notify_like;
			Bitmap icon = BitmapFactory.decodeResource(this.getResources(), largeIcon);

			/* Builder */
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setLargeIcon(icon)
					.setSmallIcon(smallIcon).setContentTitle(notification_title).setContentText(notification_message)
					.setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true).setContentIntent(pendingNotificationIntent);

			/* Send notification */
			NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is derived from the current time, so each push adds a new notification rather
			// than replacing the last one.
			mNotifyMgr.notify(notificationId, mBuilder.build());
		}

	}

}
