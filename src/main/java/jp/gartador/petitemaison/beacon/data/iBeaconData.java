package jp.gartador.petitemaison.beacon.data;

/**
 * One parsed iBeacon advertisement: uuid, major and minor as hex strings, and the measured
 * power (the signal strength at 1 m the beacon announces).
 */
public class iBeaconData {

	private final String uuid;
	private final String major;
	private final String minor;
	/**
	 * Stored as given; this class never checks or converts any value, so the caller fixes the hex
	 * case and format.
	 */
	private final int measuredPower;

	public iBeaconData(String uuid, String major, String minor, int measuredPower) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.measuredPower = measuredPower;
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

	public int getMeasuredPower() {
		return measuredPower;
	}
}
