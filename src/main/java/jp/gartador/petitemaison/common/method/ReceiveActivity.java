/*
 * Receives both the boot broadcast and the app's own alarm, and reschedules the reminder in either
 * case. On an alarm it posts a notification if the hour is 20, wakes the screen briefly and, when
 * the app is not running, opens a dialog activity. It then makes sure
 * RootActivityImpl.reserve_list is loaded and calls setNotification. setNotification rebuilds the
 * static alert_time list with 20:00 on the day before each qualifying reservation and sets one RTC
 * alarm for the earliest time still in the future. cancelNotification builds an equal
 * PendingIntent so it can remove that alarm.
 */
package jp.gartador.petitemaison.common.method;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.data.accessor.DataFileAccessor;
import jp.gartador.petitemaison.data.ReserveDataList;
import jp.gartador.petitemaison.network.service.SleepAlertDialogActivity;

public class ReceiveActivity extends BroadcastReceiver {
	static String TAG="ReceiveActivity";
    /**
     * Static and shared by all calls; setNotification empties it and get_settime refills it each
     * time.
     */
    static ArrayList<Long> alert_time=new ArrayList<Long>();

	/**
	 * 20:00:00 is both the hour that push_alert checks and the clock time of every alarm.
	 */
	private static final int HOUR = 20;
	private static final int MINUTE = 0;
	private static final int SECOND = 0;

    @Override
	public void onReceive(Context contex, Intent intent) {
        String action=intent.getAction();
        // Checking for null first keeps an intent without an action out of equals.
        if(action!=null && action.equals(Intent.ACTION_BOOT_COMPLETED)){
            PowerManager pm = (PowerManager) contex.getSystemService(Context.POWER_SERVICE);
            // Held 1.5 s on boot, while the reminder is set again below; it then lets go by itself.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PalletBiz");
            wl.acquire(1500);
        }else{
            push_alert(contex);
            PowerManager pm = (PowerManager)contex.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP with a screen-bright lock turns the screen on, and
            // ON_AFTER_RELEASE keeps it lit a little after the 1.5 s timeout.
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "PalletBiz");
            wl.acquire(1500);
            if(!RootActivityImpl.boot_app){
                String mes=contex.getString(R.string.notice_mes);
                Intent dialog_intent=new Intent(contex,SleepAlertDialogActivity.class);
                dialog_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK is needed because the activity is started from a receiver context
                // rather than from an activity.
                dialog_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialog_intent.setType("notification");
                dialog_intent.putExtra("message", mes);
                contex.startActivity(dialog_intent);
            }
        }
        // After boot, or when the reminder has gone off, the next one is set from the reservations
        // the app saved last, read again if this process has not loaded them.
        if(RootActivityImpl.reserve_list==null){
            RootActivityImpl.reserve_list=new ReserveDataList();
            RootActivityImpl.reserve_list.init_param();
            try{
                // A load or parse failure is printed, and the list keeps whatever init_param gave
                // it.
                RootActivityImpl.reserve_list.Parse(DataFileAccessor.onFileLoad(contex, "reserve.dat"));
            }catch(Exception e){
                e.printStackTrace();
            }
            RootActivityImpl.reserve_list.do_reserve_sort();
        }
        setNotification(contex);
	}
    public static void setNotification(Context root) {
    	Log.d(TAG,"setNotification");
        System.out.println("setNotification");
        Intent intent = new Intent(root, ReceiveActivity.class);
		intent.setAction("ALARM ACTION");
        // Request code 0 and the same component and action as cancelNotification, so both resolve
        // to the same PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(root, 0, intent, 0);
        // Either way, alert_time is empty before get_settime fills it.
        if(alert_time!=null && alert_time.size()>0){
        	alert_time.clear();
        	alert_time=new ArrayList<Long>();
        }
        // Reads RootActivityImpl.reserve_list directly, so the list must be loaded beforehand;
        // onReceive ensures this above.
        get_settime(root);

		AlarmManager am = (AlarmManager) root.getSystemService(Context.ALARM_SERVICE);
        // All alarms share one PendingIntent, so only the soonest future time is set (alert_time is
        // in date order); when it goes off, onReceive sets the next one.
        am.cancel(sender);
        for(long times:alert_time){
            // Past times are skipped so they do not fire immediately, nor again the one going off now.
            if(times>System.currentTimeMillis()){
                Log.d(TAG,"reserve "+String.valueOf(times));
                Log.d(TAG,"System "+String.valueOf(System.currentTimeMillis()));
                // RTC, unlike RTC_WAKEUP, does not wake a sleeping device; the alarm is delivered
                // when the device next wakes.
                am.set(AlarmManager.RTC, times, sender);
                break;
            }
        }
    }
    public static void cancelNotification(Context context) {
        Intent intent = new Intent(context, ReceiveActivity.class);
		intent.setAction("ALARM ACTION");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
    private void push_alert(Context ctx){
		Calendar calendar=Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
    	// Only posts during hour 20, so an alarm delivered at 20:15 notifies but one delivered at
    	// 21:02 does not.
    	if(calendar.get(Calendar.HOUR_OF_DAY)==HOUR){
    		Log.d(TAG,String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
	        String title=ctx.getString(R.string.app_name)+"より";
	        String mes=ctx.getString(R.string.notice_mes);
            Intent _intent = new Intent(ctx, RootActivityImpl.class);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    ctx, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);	        
	        Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon);
	        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
	        builder.setContentIntent(contentIntent);
	        builder.setTicker(title);
	        builder.setSmallIcon(R.drawable.info_icon);
	        builder.setContentTitle(title);
	        builder.setContentText(mes);
	        builder.setLargeIcon(largeIcon);
	        builder.setWhen(System.currentTimeMillis());

	        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
	        builder.setAutoCancel(true);
	
	        NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	        // A fixed id of 0 makes each new reminder replace the previous one.
	        manager.notify(0, builder.getNotification());
    	}
    }
    /**
     * Fills alert_time from non-deleted, non-removed (comment " "), non-"manage" reservations dated
     * strictly after today; the return value is the current time, which the caller ignores.
     */
    private static long get_settime(Context root){
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
    	int year=calendar.get(Calendar.YEAR);
    	int month=calendar.get(Calendar.MONTH)+1;
    	int day=calendar.get(Calendar.DATE);
    	
    	// With no reservations, alert_time stays empty and setNotification sets no alarm.
    	if(RootActivityImpl.reserve_list.getReserve_Data()==null || 
    	   RootActivityImpl.reserve_list.getReserve_Data().isEmpty() || 
    	   RootActivityImpl.reserve_list.getReserve_Data().size()==0){return -1;}
    	
	   	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    	for (ReserveDataList.ReserveData reserve :RootActivityImpl.reserve_list.getReserve_Data()) {
			if(reserve.getReserve_Delete()){continue;}
			if(reserve.getReserve_Comment().equals(" ")){continue;}
    		if(reserve.getReserve_Type().equals("manage")){continue;}
    		// The date is formatted to yyyy/MM/dd and split, so the parts are compared as numbers:
    		// year, then month, then day.
    		String[] dates=sdf.format(reserve.getResreve_Date()).split("/");
    		
    		// Each level falls through to the next only on equality, so only dates strictly after
    		// today qualify; if today is the 10th, a reservation on the 11th of the same month
    		// counts and one on the 10th does not.
    		if(year<Integer.valueOf(dates[0])){
    			add_time(dates[0],dates[1],dates[2]);
    		}else if(year<=Integer.valueOf(dates[0])){
    			if(month<Integer.valueOf(dates[1])){
        			add_time(dates[0],dates[1],dates[2]);
    			}else if(month<=Integer.valueOf(dates[1])){
        			if(day<Integer.valueOf(dates[2])){
	        			add_time(dates[0],dates[1],dates[2]);
        			}
    			}
    		}
    	}
    	if(calendar.getTimeInMillis()<System.currentTimeMillis()){
			return -1;
    	}else{
			return calendar.getTimeInMillis();
    	}
    }
    private static void add_time(String year,String month,String day){
		Calendar calendar = Calendar.getInstance();
		// Starting from now leaves the milliseconds unchanged, because only the fields set below
		// are replaced.
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.YEAR, Integer.valueOf(year));
		calendar.set(Calendar.MONTH, Integer.valueOf(month)-1);
		// Alarms go off the evening before. A reservation on the 1st gives day 0, which the
		// lenient Calendar rolls back to 20:00 on the last day of the previous month.
		calendar.set(Calendar.DATE, (Integer.valueOf(day)-1));
		calendar.set(Calendar.HOUR_OF_DAY, HOUR);
		calendar.set(Calendar.MINUTE, MINUTE);
		calendar.set(Calendar.SECOND, SECOND);
		// The log shows the raw day minus one, so a reservation on the 1st prints day 0.
		Log.d(TAG,year+"/"+month+"/"+String.valueOf(Integer.valueOf(day)-1)+" 20:00");
		alert_time.add(calendar.getTimeInMillis());
    }
}
