package v0;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the grid-reference library (not served by any registry), own code: an MGRS grid
 * reference on WGS84, made from a longitude and latitude or parsed from its text ("35V LG 85611
 * 72118", spaces optional, 0 to 5 digits each way), turned back into latitude and longitude with
 * e(). toString() and g() give the text to the metre.
 */
public class i_2 {
	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double E2 = F * (2 - F);
	private static final double EP2 = E2 / (1 - E2);
	private static final double K0 = 0.9996;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
	private static final String[] COLUMNS = {"STUVWXYZ", "ABCDEFGH", "JKLMNPQR"};
	private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
	private static final Pattern TEXT = Pattern.compile("(\\d{1,2})([C-HJ-NP-X])([A-HJ-NP-Z])([A-HJ-NP-V])(\\d*)");

	private final int zone;
	private final char band;
	private final double easting;
	private final double northing;

	public i_2(double longitude, double latitude) {
		if (latitude < -80 || latitude > 84) throw new IllegalArgumentException("outside MGRS: " + latitude);
		int z = (int) Math.floor((longitude + 180) / 6) + 1;
		if (z > 60) z = 60;
		// Norway and Svalbard zones
		if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) z = 32;
		if (latitude >= 72) {
			if (longitude >= 0 && longitude < 9) z = 31;
			else if (longitude >= 9 && longitude < 21) z = 33;
			else if (longitude >= 21 && longitude < 33) z = 35;
			else if (longitude >= 33 && longitude < 42) z = 37;
		}
		zone = z;
		band = BANDS.charAt(Math.min(19, (int) Math.floor((latitude + 80) / 8)));
		double[] en = toUtm(latitude, longitude, zone);
		easting = en[0];
		northing = en[1];
	}

	public i_2(String text) {
		Matcher m = TEXT.matcher(text.replaceAll("\\s", "").toUpperCase());
		if (!m.matches() || m.group(5).length() % 2 != 0 || m.group(5).length() > 10) {
			throw new IllegalArgumentException("not an MGRS reference: " + text);
		}
		zone = Integer.parseInt(m.group(1));
		band = m.group(2).charAt(0);
		String digits = m.group(5);
		int half = digits.length() / 2;
		double scale = Math.pow(10, 5 - half);
		double e = half == 0 ? 0 : Integer.parseInt(digits.substring(0, half)) * scale;
		double n = half == 0 ? 0 : Integer.parseInt(digits.substring(half)) * scale;
		int column = COLUMNS[zone % 3].indexOf(m.group(3).charAt(0));
		int row = ROWS.indexOf(m.group(4).charAt(0)) - (zone % 2 == 0 ? 5 : 0);
		if (column < 0) throw new IllegalArgumentException("no such column in zone " + zone + ": " + text);
		easting = (column + 1) * 100000.0 + e;
		n += ((row + 20) % 20) * 100000.0;
		// The rows repeat every 2000 km: take the first repeat at or above the band's south edge.
		double bandSouth = -80 + 8 * BANDS.indexOf(band);
		double min = Math.floor(toUtm(bandSouth, 6 * zone - 183, zone)[1] / 100000.0) * 100000.0;
		while (n < min) n += 2000000;
		northing = n;
	}

	/** The latitude and longitude of the reference's south-west corner. */
	public e_2 e() {
		return fromUtm(easting, northing, zone, band >= 'N');
	}

	/** The text of the reference, for a label. */
	public String g() {
		return toString();
	}

	@Override
	public String toString() {
		int column = (int) Math.floor(easting / 100000) - 1;
		int row = (int) Math.floor(northing / 100000) % 20 + (zone % 2 == 0 ? 5 : 0);
		return String.format("%02d%c %c%c %05d %05d", zone, band, COLUMNS[zone % 3].charAt(column),
				ROWS.charAt(row % 20), (int) Math.floor(easting % 100000), (int) Math.floor(northing % 100000));
	}

	private static double meridianArc(double phi) {
		double e4 = E2 * E2, e6 = e4 * E2;
		return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}

	private static double[] toUtm(double latitude, double longitude, int zone) {
		double phi = Math.toRadians(latitude);
		double dLambda = Math.toRadians(longitude - (6 * zone - 183));
		double n = A / Math.sqrt(1 - E2 * Math.sin(phi) * Math.sin(phi));
		double t = Math.tan(phi) * Math.tan(phi);
		double c = EP2 * Math.cos(phi) * Math.cos(phi);
		double a = Math.cos(phi) * dLambda;
		double x = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000;
		double y = K0 * (meridianArc(phi) + n * Math.tan(phi) * (a * a / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		if (latitude < 0) y += 10000000;
		return new double[]{x, y};
	}

	private static e_2 fromUtm(double easting, double northing, int zone, boolean north) {
		double x = easting - 500000, y = north ? northing : northing - 10000000;
		double mu = y / K0 / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * Math.pow(E2, 3) / 256));
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1);
		double n1 = A / Math.sqrt(1 - E2 * sin * sin);
		double t1 = Math.tan(phi1) * Math.tan(phi1);
		double c1 = EP2 * cos * cos;
		double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double d = x / (n1 * K0);
		double phi = phi1 - (n1 * Math.tan(phi1) / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lambda = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		return new e_2(Math.toDegrees(phi), 6 * zone - 183 + Math.toDegrees(lambda));
	}
}
