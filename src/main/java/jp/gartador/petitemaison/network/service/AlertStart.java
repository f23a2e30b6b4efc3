/*
 * Relays a broadcast's "message" extra to RootActivityImpl, started in a new task with the type
 * "notification"; a missing extra is passed on as null.
 */
package jp.gartador.petitemaison.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gartador.petitemaison.RootActivityImpl;

public class AlertStart extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		String txt = intent.getStringExtra("message");
		
		Intent ViewActivity = new Intent(context, RootActivityImpl.class);
        // NEW_TASK is required because a receiver's context is not an activity.
        ViewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ViewActivity.setType("notification");
        ViewActivity.putExtra("message", txt);
        
        context.startActivity(ViewActivity);
	}

}
