package jp.gartador.petitemaison.beacon.data;

/**
 * One parsed iBeacon advertisement: uuid, major and minor as hex strings, and the measured
 * power (the signal strength at 1 m the beacon announces).
 */
public class iBeaconData {

	private final String uuid;
	private final String major;
	private final String minor;
	private final int rssi;

	public iBeaconData(String uuid, String major, String minor, int rssi) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.rssi = rssi;
	}

	public String getUuid() {
		return uuid;
	}

	public String getMajor() {
		return major;
	}

	public String getMinor() {
		return minor;
	}

	public int getRssi() {
		return rssi;
	}
}
