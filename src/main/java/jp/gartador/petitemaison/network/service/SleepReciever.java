/*
 * Opens SleepAlertDialogActivity in a new task and clears any activities above it. It passes on
 * the broadcast's "message" extra and the "notification" type that the activity's onNewIntent
 * checks.
 */
package jp.gartador.petitemaison.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SleepReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String txt = intent.getStringExtra("message");
		
        Intent i = new Intent(context, SleepAlertDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        i.setType("notification");
        i.putExtra("message", txt);
        context.startActivity(i);
	}
}
