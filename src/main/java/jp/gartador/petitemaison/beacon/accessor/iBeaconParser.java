/*
 * Turns a BLE scan record into an iBeaconData by reading fixed byte offsets: sixteen bytes from
 * index 9 as a dashed hex UUID, two bytes each for major and minor as hex, and byte 29 as a signed
 * measured power.
 */
package jp.gartador.petitemaison.beacon.accessor;

import jp.gartador.petitemaison.beacon.data.iBeaconData;

public class iBeaconParser {

	// The tag of this class.
	private static final String TAG = "iBeaconParser";

	public iBeaconData Parse(byte data[]) {
		// Construct the String objects.
		iBeaconData dat = null;

		// Records of 30 bytes or fewer give null, which callers must check before use.
		if (data.length > 30) {
			String uuid = "" + IntToHex2(data[9] & 0xff) + IntToHex2(data[10] & 0xff) + IntToHex2(data[11] & 0xff)
					+ IntToHex2(data[12] & 0xff) + "-" + IntToHex2(data[13] & 0xff) + IntToHex2(data[14] & 0xff) + "-" + IntToHex2(data[15] & 0xff)
					+ IntToHex2(data[16] & 0xff) + "-" + IntToHex2(data[17] & 0xff) + IntToHex2(data[18] & 0xff) + "-" + IntToHex2(data[19] & 0xff)
					+ IntToHex2(data[20] & 0xff) + IntToHex2(data[21] & 0xff) + IntToHex2(data[22] & 0xff) + IntToHex2(data[23] & 0xff)
					+ IntToHex2(data[24] & 0xff);
			String major = "" + IntToHex2(data[25] & 0xff) + IntToHex2(data[26] & 0xff);
			String minor = "" + IntToHex2(data[27] & 0xff) + IntToHex2(data[28] & 0xff);
			// There is no & 0xff here, so the byte stays signed: 0xC5 gives -59.
			int measuredPower = data[29];

			dat = new iBeaconData(uuid, major, minor, measuredPower);
		}
		return dat;
	}

	/**
	 * Each nibble becomes one digit: 0xAB gives 'a' and 'b', upper-cased to "AB", and 5 gives
	 * "05".
	 */
	public static String IntToHex2(int i) {
		char hex_2[] = { Character.forDigit((i >> 4) & 0x0f, 16), Character.forDigit(i & 0x0f, 16) };
		return new String(hex_2).toUpperCase();
	}
}
