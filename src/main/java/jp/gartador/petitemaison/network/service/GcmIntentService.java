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
public class GcmIntentService extends IntentService {
	private static final String TAG = "GcmIntentService";

	private NotificationManager nm;
	private Notification notification;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			// extras is not null-checked, so an intent with no extras throws here and is caught
			// below; completeWakefulIntent still runs in finally.
			Bundle extras = intent.getExtras();

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you
			// received in your IntentService.
			String messageType = gcm.getMessageType(intent);

			// All three message types are only logged; a notification is posted below for every
			// type, and also when extras is empty.
			if (!extras.isEmpty()) {
				// has effect of unparcelling Bundle
				/*
				 * Filter messages based on message type. Since it is likely
				 * that GCM will be extended in the future with new message
				 * types, just ignore any message types you're not interested
				 * in, or that you don't recognize.
				 */
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {

					Log.d(TAG, "messageType: " + messageType + ",body:"
							+ extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					Log.d(TAG, "messageType: " + messageType + ",body:"
							+ extras.toString());
				
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {
					Log.d(TAG, "messageType: " + messageType + ",body:"
							+ extras.toString());
				}
			}

			// Post notification of received message.
			String message = extras.getString("message");
			// Either value is null when the payload lacks that key, and is passed on as null.
			String pushId = extras.getString("push_messages_id");

			Resources resource = getResources();
			String title = resource
					.getString(R.string.dialog_notification_title);
			String buttonText = resource.getString(R.string.dialog_button_close);

			Intent notificationIntentGCM = new Intent(getApplicationContext(),
					RootActivityImpl.class);

			// CLEAR_TOP reuses a running RootActivityImpl instead of stacking a new one.
			notificationIntentGCM
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// 通知がタップされた時に起動するactivityの指定
			
			notificationIntentGCM.setType("notification");
			notificationIntentGCM.putExtra("title", title);
			notificationIntentGCM.putExtra("button", buttonText);
			notificationIntentGCM.putExtra("message", message);
			notificationIntentGCM.putExtra("push_messages_id", pushId);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each push
			// replaces the previous extras; tapping an older notification shows the latest
			// message.
			PendingIntent contentIntentGCM = PendingIntent.getActivity(this, 0,
					notificationIntentGCM, PendingIntent.FLAG_UPDATE_CURRENT);

			String notificationTitle = resource
					.getString(R.string.app_name) + "より";
			String tickerText = notificationTitle + "お知らせ";

			// Pattern in milliseconds: wait 0, vibrate 100, pause 300, vibrate 1000.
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
			// The fixed id R.string.app_name makes each push replace the previous notification
			// instead of adding one.
			nm.notify(R.string.app_name, notification);
			
			
			// Handled by a receiver registered for this action, with the package set so only this
			// app receives it.
			Intent alertStartIntent = new Intent();
			alertStartIntent.putExtra("message", message);
			alertStartIntent.setAction(getPackageName() + ".alertstart.recieve");
			alertStartIntent.setPackage(getPackageName());
			sendBroadcast(alertStartIntent);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases the wake lock taken by startWakefulService, also when handling failed.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	public void onDestroy() {

		super.onDestroy();
	}
}
