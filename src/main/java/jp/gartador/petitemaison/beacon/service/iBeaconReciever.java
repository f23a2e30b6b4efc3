/*
 * Turns each beacon broadcast it receives into a launch of iBeaconAlertDialogActivity, copying
 * "message" and "UUID" into the activity's "message" and "uuid" extras.
 */
package jp.gartador.petitemaison.beacon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class iBeaconReciever extends BroadcastReceiver {

	public iBeaconReciever() { //static宣言に必要なので必ずコンストラクタを準備する
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		String txt = intent.getStringExtra("message");
		String uuid = intent.getStringExtra("UUID");
		// アラートダイアログを表示
		Intent ViewActivity = new Intent(context, iBeaconAlertDialogActivity.class);

		// NEW_TASK is needed to start an activity from a receiver's context, and the type
		// "notification" is what the activity's onNewIntent checks for.
		ViewActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ViewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ViewActivity.setType("notification");
		ViewActivity.putExtra("message", txt);
		ViewActivity.putExtra("uuid", uuid);

		context.startActivity(ViewActivity);
	}

}
