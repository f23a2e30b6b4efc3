/*
 * Checks what iBeaconDataList.save_param writes to beacon.dat. The file holds a date line, then
 * one comma-separated line per schedule. A remaining-use count carries over only when the stored
 * date is today, and a long message is stored encrypted and Base64-encoded in a single record.
 */
package jp.gartador.petitemaison.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.gartador.petitemaison.common.data.accessor.DataFileAccessor;
import jp.gartador.petitemaison.common.method.CommonCrypt;

@RunWith(RobolectricTestRunner.class)
public class iBeaconDataListTest {

	private static final String UUID = "00000000-0000-0000-0000-000000000001";
	// one beacon allowed 5 times a day, as BEACON_REQUEST answers
	private static final String XML = "<root><resource><id>1</id><device_id>door</device_id><uuid>" + UUID + "</uuid>"
			+ "<major>0001</major><minor>0002</minor><ibeacons_settings_id>1</ibeacons_settings_id><ibeacons_ads_id>1</ibeacons_ads_id>"
			+ "<setting><id>1</id><title>Welcome</title><function>stamp</function><image_files_id>30</image_files_id>"
			+ "<time_limit>5</time_limit><weekday_sun>1</weekday_sun>"
			+ "<list><resource><id>1</id><ibeacons_settings_id>1</ibeacons_settings_id><start_time>09:00</start_time>"
			+ "<end_time>21:00</end_time></resource></list></setting>"
			+ "<ad><id>1</id><ad_name>spring</ad_name><title>Hello</title><image_files_id>31</image_files_id>"
			+ "<always_display_flag>0</always_display_flag><message_flag>1</message_flag><message>Welcome!</message></ad>"
			+ "</resource></root>";

	/**
	 * Seeds beacon.dat with the given date and a schedule line showing 2 uses left, saves the
	 * parsed list over it, and returns field 2 of the rewritten schedule line.
	 */
	private String save_with_stored_date(Context ctx, iBeaconDataList list, String stored_date) {
		String sep = System.getProperty("line.separator");
		// two uses are left from the last save
		DataFileAccessor.onFileSave(ctx, "beacon.dat", stored_date + sep + UUID + ",5,2,1,09:00,21:00,stamp,30,x" + sep);
		list.save_param(ctx);
		String[] lines = DataFileAccessor.onFileLoad(ctx, "beacon.dat").split(sep);
		return lines[1].split(",")[2];
	}

	@Test
	public void remainingCountsCarryOverOnlyWithinTheSameDay() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		iBeaconDataList list = new iBeaconDataList();
		list.init_param();
		list.Parse(XML);

		SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
		String today = day.format(new Date());
		String yesterday = day.format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));

		// Stored today, the 2 uses left are kept; stored yesterday, the count resets to the
		// reply's time_limit of 5.
		assertEquals("2", save_with_stored_date(ctx, list, today));
		assertEquals("5", save_with_stored_date(ctx, list, yesterday));
	}

	@Test
	public void longMessageStaysInItsRecord() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String message = "ご来店ありがとうございます。本日のスタンプをどうぞ";
		iBeaconDataList list = new iBeaconDataList();
		list.init_param();
		list.Parse(XML.replace("Welcome!", message));
		list.save_param(ctx);

		// the date, then the beacon's one schedule
		String[] lines = DataFileAccessor.onFileLoad(ctx, "beacon.dat").split(System.getProperty("line.separator"));
		// Exactly two lines shows the encoded multi-byte message added no line break that would
		// split its record.
		assertEquals(2, lines.length);
		// Field 8 holds the message; Base64 decoding and then CommonCrypt decryption must give
		// back the original UTF-8 text.
		byte[] stored = Base64.decode(lines[1].split(",")[8], Base64.DEFAULT);
		assertEquals(message, new String(new CommonCrypt(ctx).decrypt(stored), "UTF-8"));
	}
}
