/*
 * Stand-in for the support library's WakefulBroadcastReceiver, which support-v4 r7 lacks.
 * startWakefulService starts the service and holds a partial wake lock until the service calls
 * completeWakefulIntent with the same intent (an id extra ties the two together).
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "android.support.v4.content.WakefulBroadcastReceiver.id";
	// the lock is let go by itself after this time if the service never completes
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	private static final SparseArray<PowerManager.WakeLock> wake_locks = new SparseArray<PowerManager.WakeLock>();
	private static int next_id = 1;

	public static ComponentName startWakefulService(Context context, Intent intent) {
		synchronized (wake_locks) {
			int id = next_id;
			next_id++;
			if (next_id <= 0) {
				next_id = 1;
			}
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			ComponentName comp = context.startService(intent);
			if (comp == null) {
				return null;
			}
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"wake:" + comp.flattenToShortString());
			lock.setReferenceCounted(false);
			lock.acquire(WAKE_LOCK_TIMEOUT);
			wake_locks.put(id, lock);
			return comp;
		}
	}

	/**
	 * Releases the wake lock taken for intent. Returns false when the intent holds none.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (wake_locks) {
			PowerManager.WakeLock lock = wake_locks.get(id);
			if (lock == null) {
				// An id that has no held lock gives false here, unlike the support library, which
				// logs and returns true.
				return false;
			}
			lock.release();
			wake_locks.remove(id);
			return true;
		}
	}
}
