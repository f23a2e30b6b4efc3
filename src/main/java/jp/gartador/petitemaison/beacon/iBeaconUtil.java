package jp.gartador.petitemaison.beacon;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for the beacon data kept in beacon.dat.
 */
public class iBeaconUtil {

	/**
	 * time_stamp is the save date (yyyy/MM/dd, local time) read from beacon.dat. Returns true
	 * when it is not today's date, that is when the day has changed since the last save (or
	 * nothing was saved), so that the per-day counts start again.
	 */
	public static boolean check_timestamp(String time_stamp) {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe. The pattern
		// must match how the save date is written, or every call returns true.
		SimpleDateFormat timestamp = new SimpleDateFormat("yyyy/MM/dd");
		String today = timestamp.format(new Date());
		// A null time_stamp also returns true.
		return !today.equals(time_stamp);
	}
}
