package it.smart21.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import it.smart21.android.calendar.Event;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives scheduled alarms and shows a notification for the event of each alarm.
 * On boot it reloads the saved events list into the application.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		// The context is kept in a field because sendNotification builds the intent, the icon and
		// the notification from it.
		this.context = context;
		// On boot, the saved events list is reloaded into the application. Every other intent,
		// including one with no action, is handled as an alarm.
		if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			/* Importo lista eventi se presente e la carico nell'applicazione */
			ArrayList<Event> eventsList = (ArrayList<Event>) StorageUtils.getObjectFromFile("eventsList", context);
			// When no list is returned, an empty list is set so the application never holds null.
			if (eventsList == null) {
				eventsList = new ArrayList<Event>();
			}
			((MyApplication) context.getApplicationContext()).setEvents(eventsList);
		} else {
			// Any failure, such as extras without an Event, is only logged so the receiver does
			// not crash.
			try {
				Bundle bundle = intent.getExtras();
				sendNotification(bundle);
			} catch (Exception e1) {
				Log.e(TAG, e1.getMessage());
			}
		}
	}

	private void sendNotification(Bundle extras) {
		Log.d(TAG, "sendNotification");
		String notification_title = "Evento Artrite Psoriasica";
		// The alarm intent must carry a Serializable Event under the key "Event". Its description
		// becomes the notification text.
		Event event = (Event) extras.getSerializable("Event");
		String notification_message = event.getDescription();

		/* Notification Identification */
		int notificationId = (int) Calendar.getInstance().getTimeInMillis();

		/* Notification onClick */
		Class<? extends Activity> splashScreenActivity = MyApplication.getInstance().getSplashScreenActivity();
		Intent notificationIntent = new Intent(this.context, splashScreenActivity);
		notificationIntent.putExtra("NotificationPresent", true);
		// The splash screen gets a flag and the whole alarm bundle, so the tapped event can be
		// read back from it.
		notificationIntent.putExtra("notification_bundle_extras", extras);
		// The request code is the notification's id, so a newer reminder does not cancel the
		// PendingIntent of a reminder still shown.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this.context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Image
		int largeIcon = R.mipmap.ic_logo_app;
		int smallIcon = R.drawable.ic_stat_notify_like;
		Bitmap icon = BitmapFactory.decodeResource(this.context.getResources(), largeIcon);

		/* Builder */
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context).setLargeIcon(icon)
				.setSmallIcon(smallIcon).setContentTitle(notification_title).setContentText(notification_message)
				.setDefaults(NotificationCompat.DEFAULT_ALL).setAutoCancel(true).setContentIntent(pendingNotificationIntent);
		
		/* Send notification */
		NotificationManager mNotifyMgr = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is the current time in milliseconds cast to int, so each alarm adds a new
		// notification instead of replacing the previous one.
		mNotifyMgr.notify(notificationId, mBuilder.build());

	}

}
