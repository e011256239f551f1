package v0;

/**
 * Stand-in for the grid-reference library's latitude/longitude point (the library is not served
 * by any registry): c() is the latitude, e() the longitude, both in degrees (WGS84).
 */
public class e_2 {
	private final double latitude;
	private final double longitude;

	public e_2(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double c() {
		return latitude;
	}

	public double e() {
		return longitude;
	}
}
