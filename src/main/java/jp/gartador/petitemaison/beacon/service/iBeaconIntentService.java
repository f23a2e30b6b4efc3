/*
 * Runs on IntentService's worker thread once for each beacon alert intent. It posts a status-bar
 * notification that opens RootActivityImpl, then sends an in-app broadcast with the message and
 * UUID under the action of the package name plus ".ibeacon.recieve". The incoming intent must
 * carry "message" and "UUID" extras.
 */
package jp.gartador.petitemaison.beacon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.network.service.GcmBroadcastReceiver;

public class iBeaconIntentService extends IntentService {

	// The tag of this class.
	private final static String TAG = "iBeaconIntentService";
	private NotificationManager nm;
	private Notification notification;

	public iBeaconIntentService() {
		// The name given to super names the worker thread.
		super("GcmSleepIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// getExtras() is used straight away, so an intent without extras throws here.
		Bundle extras = intent.getExtras();

		// 通知パラメータ取得
		String message = extras.getString("message");
		String uuid = extras.getString("UUID");

		// get resources
		Resources res = getResources();

		// notification dialog resources
		String dialogTitle = res.getString(R.string.dialog_notification_title);
		String dialogBtnCancel = res.getString(R.string.dialog_button_close);

		// 通知タップ時に遷移するActivityをRootActivityImplに設定
		Intent notificationIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.setType("notification");
		// titleとbuttonを通知元でセットする
		notificationIntent.putExtra("title", dialogTitle);
		notificationIntent.putExtra("button", dialogBtnCancel);
		notificationIntent.putExtra("message", message);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
		// notification rewrites its extras with the latest message.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0 /* Request code */, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String appname = res.getString(R.string.app_name);
		String title = appname + "より";
		String ticker = title + "お知らせ";

		/* notification dialog display contents */
		Notification.Builder builder = new Notification.Builder(getApplicationContext())
				.setContentIntent(contentIntent)// 通知をクリックしたときに飛ばす画面
				.setSmallIcon(R.drawable.info_icon)
				// 表示アイコン
				.setTicker(ticker)// 通知バーに表示される文言
				.setContentTitle(title)// 通知タイトル
				.setContentText(message)// 通知本文
				.setWhen(System.currentTimeMillis());

		// The pattern is in milliseconds: wait 0, vibrate 100, pause 300, vibrate 1000.
		long[] vibrate_ptn = { 0, 100, 300, 1000 }; // 振動パターン
		builder.setOngoing(false);// ユーザー側で削除できるようにする

		notification = builder.build();
		notification.vibrate = vibrate_ptn; // 振動
		notification.defaults |= Notification.DEFAULT_LIGHTS; // ライト

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Because the id R.string.app_name is fixed, each new alert replaces the previous
		// notification instead of adding another one.
		nm.notify(R.string.app_name, notification);


		// ブロードキャストアラーム処理（アプリ表示中などにアラートダイアログを表示させる）
		Intent intent_broadcast = new Intent();

		intent_broadcast.putExtra("message", message);
		intent_broadcast.putExtra("UUID", uuid);
		intent_broadcast.setAction(getPackageName() + ".ibeacon.recieve");
		// setPackage keeps the broadcast inside this app.
		intent_broadcast.setPackage(getPackageName());
		sendBroadcast(intent_broadcast);

		// This is called last, so the wakeful completion comes after all work for this intent.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
