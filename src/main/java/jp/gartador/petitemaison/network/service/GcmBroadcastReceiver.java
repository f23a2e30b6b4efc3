/*
 * Wakes the screen briefly and sends each incoming broadcast to one of three intent services,
 * chosen by RootActivityImpl.boot_app and the intent's action. startWakefulService holds a wake
 * lock until the chosen service calls completeWakefulIntent. The static setPower cancels any alarm
 * whose pending intent targets this receiver with action "SET_POWER".
 */
package jp.gartador.petitemaison.network.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.beacon.service.iBeaconIntentService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			WakeLock wakeLock = powerManager.newWakeLock(                                      
                  PowerManager.SCREEN_BRIGHT_WAKE_LOCK                                      
                  | PowerManager.FULL_WAKE_LOCK 
                  | PowerManager.ACQUIRE_CAUSES_WAKEUP                                      
                  | PowerManager.ON_AFTER_RELEASE,                
                  "PalletBiz"); 
				// The lock is timed, so it releases itself after 1500 ms and needs no release
				// call.
				wakeLock.acquire(1500);
				
				// When the app is already running, the message goes to GcmIntentService.
				if(RootActivityImpl.boot_app == true){
					
					ComponentName comp = new ComponentName(context.getPackageName(),
							GcmIntentService.class.getName());

					// Start the service, keeping the device awake while it is
					// launching.
					startWakefulService(context, (intent.setComponent(comp)));
					setResultCode(Activity.RESULT_OK);
				}else{

					// When the app is not running and the action is this class's name, the intent
					// goes to iBeaconIntentService with RESULT_CANCELED. Any other action goes to
					// GcmSleepIntentService with RESULT_OK.
					if (GcmBroadcastReceiver.class.getName().equals(intent.getAction()) && RootActivityImpl.boot_app == false) {
						// iBeacon
						ComponentName comp = new ComponentName(context.getPackageName(),
								iBeaconIntentService.class.getName());

						// Start the service, keeping the device awake while it is
						// launching.
						startWakefulService(context, (intent.setComponent(comp)));
						setResultCode(Activity.RESULT_CANCELED);
					} else {
					// GCM
					
					ComponentName comp = new ComponentName(context.getPackageName(),
							GcmSleepIntentService.class.getName());

					// Start the service, keeping the device awake while it is
					// launching.
					startWakefulService(context, (intent.setComponent(comp)));
					setResultCode(Activity.RESULT_OK);
					}
				}


		} catch (Exception e) {
			// Errors are only printed, so a failed service start leaves no result code set.
			e.printStackTrace();
		}
	}

	//電源管理の設定
	public static void setPower(Context context) {
		Intent intent = new Intent(context, GcmBroadcastReceiver.class);
		intent.setAction("SET_POWER");
		// AlarmManager.cancel removes alarms whose pending intent matches this one, meaning the
		// same action, component and request code 0; extras are not compared.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		am.cancel(sender);
	}
}
