/*
 * Handles a push message passed on by GcmBroadcastReceiver while the app is not running. It logs
 * the message type and posts a notification whose tap opens RootActivityImpl with the title,
 * button text, message and push id. It then broadcasts the message within the package under action
 * "<package>.sleep.recieve", carrying the "message" extra that SleepReciever reads. Finally it
 * releases the wake lock taken by startWakefulService.
 */
package jp.gartador.petitemaison.network.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmSleepIntentService extends IntentService {
	private static final String TAG = "GcmSleepIntentService";

	private NotificationManager nm;
	private Notification notification;

	public GcmSleepIntentService() {
		super("GcmSleepIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you
		// received in your IntentService.
		String messageType = gcm.getMessageType(intent);

		// The intent must carry extras, since they are read here and below. Every message type is
		// only logged, and the notification is posted whatever the type.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely
			 * that GCM will be extended in the future with new message
			 * types, just ignore any message types you're not interested
			 * in, or that you don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

				Log.d(TAG, "messageType: " + messageType + "," + "body:"
						+ extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				Log.d(TAG, "messageType: " + messageType + "," + "body:"
						+ extras.toString());

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.d(TAG, "messageType: " + messageType + "," + "body:"
						+ extras.toString());
			}
		}

		// Post notification of received message.
		String message = extras.getString("message");
		// A missing key yields null, which is passed on as the extra's value.
		String pushId = extras.getString("push_messages_id");

		Resources resource = getResources();
		String title = resource
				.getString(R.string.dialog_notification_title);
		String buttonText = resource.getString(R.string.dialog_button_close);

		Intent notificationIntentGCM = new Intent(getApplicationContext(),
				RootActivityImpl.class);

		notificationIntentGCM
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 通知がタップされた時に起動するactivityの指定
		notificationIntentGCM.setType("notification");
		notificationIntentGCM.putExtra("title", title);
		notificationIntentGCM.putExtra("button", buttonText);
		notificationIntentGCM.putExtra("message", message);
		notificationIntentGCM.putExtra("push_messages_id", pushId);

		// Request code 0 with FLAG_UPDATE_CURRENT means each message rewrites the extras of one
		// shared pending intent, so a tap always opens with the newest message.
		PendingIntent contentIntentGCM = PendingIntent.getActivity(this, 0,
				notificationIntentGCM, PendingIntent.FLAG_UPDATE_CURRENT);

		String notificationTitle = resource
				.getString(R.string.app_name) + "より";
		String tickerText = notificationTitle + "お知らせ";

		// The vibration pattern is in milliseconds: start at once, vibrate 100, pause 300, vibrate
		// 1000.
		long[] vibrate_ptn = { 0, 100, 300, 1000 };
		Notification.Builder notificationBuilder = new Notification.Builder(
				getApplicationContext());
		notificationBuilder.setContentIntent(contentIntentGCM);
		// 通知をタップした時に起動するintentの指定

		notificationBuilder
				.setSmallIcon(R.drawable.info_icon);
		notificationBuilder.setTicker(tickerText);
		notificationBuilder.setContentTitle(notificationTitle);
		notificationBuilder.setContentText(message);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setOngoing(false);
		notificationBuilder.setAutoCancel(true);

		notification = notificationBuilder.build();

		notification.vibrate = vibrate_ptn;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Because the id R.string.app_name is fixed, each new message replaces the previous
		// notification instead of adding another.
		nm.notify(R.string.app_name, notification);

		Intent sleepIntent = new Intent();
		sleepIntent.putExtra("message", message);
		sleepIntent.setAction(getPackageName() + ".sleep.recieve");
		// setPackage limits delivery of this broadcast to this app's own receivers.
		sleepIntent.setPackage(getPackageName());
		sendBroadcast(sleepIntent);

		// Releases the wake lock that startWakefulService took for this message.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
