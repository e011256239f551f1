package v0;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.Projection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the grid-reference library (not served by any registry), own code: an MGRS grid
 * reference on WGS84, made from a longitude and latitude or parsed from its text ("35V LG 85611
 * 72118", spaces optional, 0 to 5 digits each way), turned back into latitude and longitude with
 * e(). toString() and g() give the text to the metre.
 */
public class i_2 {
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

	private static Projection utm(int zone, boolean south) {
		return new CRSFactory().createFromParameters(null, "+proj=utm +zone=" + zone + (south ? " +south" : "") + " +ellps=WGS84 +units=m").getProjection();
	}

	private static double[] toUtm(double latitude, double longitude, int zone) {
		ProjCoordinate out = utm(zone, latitude < 0).project(new ProjCoordinate(longitude, latitude), new ProjCoordinate());
		return new double[]{out.x, out.y};
	}

	private static e_2 fromUtm(double easting, double northing, int zone, boolean north) {
		ProjCoordinate out = utm(zone, !north).inverseProject(new ProjCoordinate(easting, northing), new ProjCoordinate());
		return new e_2(out.y, out.x);
	}
}
