package com.ralrovex.common;

import com.ralrovex.jni.TVAddressExtraInfoItem;
import com.ralrovex.jni.TVAddressItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the native map engine's Java face (the engine renders the map, routes, searches
 * addresses and decodes ortho pictures; it is not part of this project). It draws nothing: it keeps
 * what the app hands it (markers, shapes, flags, line buffers, routes, pictures, view state) in
 * the static fields below so a run can read it back. A route is the straight line between the two
 * points it is given. Address search looks the cp1252 query up in addresses.txt beside this file
 * (one row a line: street;number;town;county;x;y; number 0 marks a place name).
 */
public class AddressIndex {
	public static final int TYPE_ADDRESS = 0;
	public static final int TYPE_STREET = 1;
	public static final int TYPE_PLACE = 2;
	public static final int TYPE_ROAD = 3;
	public static final int TYPE_BUILDING = 4;
	public static final int TYPE_ROUTE = 5;
	public static final int ROAD_ROUTING = 6;
	public static final int SEA_ROUTING = 7;
	public static final int SNOWMOBILE_ROUTING = 8;
	public static final int ROUTER_ROAD = ROAD_ROUTING;
	public static final int ROUTER_SEA = SEA_ROUTING;
	public static final int ROUTER_SNOWMOBILE = SNOWMOBILE_ROUTING;

	public static final int FLAG_SMALL_GAME = 1;
	public static final int FLAG_GAME = 2;
	public static final int FLAG_FIELD = 4;
	public static final int FLAG_PROPERTY = 8;
	public static final int FLAG_AREA_FILL = 16;
	public static final int FLAG_DOWNLOAD_AREAS = 32;
	public static final int FLAG_SNOWMOBILE_ROUTES = 64;
	public static final int FLAG_MGRS_GRID = 128;
	public static final int FLAG_AVIAMAPS_BORDERS = 256;
	public static final int FLAG_HIDDEN = 512;
	public static final int FLAG_AVIAMAPS_AREAS = 1024;
	public static int defaultFlags = 0;

	/** The address list; a run may point it elsewhere before the first search. */
	public static String addressFile = "stubs/com/ralrovex/common/addresses.txt";

	/** A marker or shape as handed over. */
	public static class Item {
		public long layer, id;
		public int kind, typeCode, icon, color, flags;
		public float x, y;
		public String name;
		public int[] indices;
		public float[] coords;
	}

	public static final Map<Long, Item> markers = new HashMap<Long, Item>();
	public static final Map<Long, Item> shapes = new HashMap<Long, Item>();
	/** Line data by kind and id: "buffer:0", "polyline:7", "segment:7:2", "route:7", "arrows:7". */
	public static final Map<String, float[]> lines = new HashMap<String, float[]>();
	public static final Map<Long, String> pictures = new HashMap<Long, String>();
	public static final Map<Long, Float> textures = new HashMap<Long, Float>();
	public static int flags = 0;
	public static boolean nightMode = false;
	public static float fontScale = 1.0f;
	public static String style;
	/** The routing data files last handed over. */
	public static String[] routingFiles = new String[0];
	public static boolean rendererReady = false;
	public static int width, height, frames, invalidations;
	public static double[] view = new double[4];
	public static double[] ownLocation = new double[8];

	private static ArrayList<String[]> rows;

	// ---- renderer

	public static void initRenderer() { rendererReady = true; }

	public static void resize(int w, int h) { width = w; height = h; }

	public static void setView(double centerX, double centerY, double zoom, float rotation) {
		view = new double[]{centerX, centerY, zoom, rotation};
	}

	public static void setOwnLocation(int mode, double x, double y, float heading, float speed,
			float accuracy, boolean fix, float lead) {
		ownLocation = new double[]{mode, x, y, heading, speed, accuracy, fix ? 1 : 0, lead};
	}

	public static void draw() { frames++; }

	public static void loadStyle(String file) { style = file; }

	public static void release() { rendererReady = false; }

	public static void invalidate(long id) { invalidations++; }

	public static void setNightMode(boolean night) { nightMode = night; }

	public static void setFontScale(float scale) { fontScale = scale; }

	public static void addFlag(int flag) { flags |= flag; }

	public static void removeFlag(int flag) { flags &= ~flag; }

	// ---- markers, shapes and lines

	public static void addMarker(long id, float x, float y, byte[] label, int rgba, int flags, Object extra) {
		Item m = new Item();
		m.id = id;
		m.x = x;
		m.y = y;
		m.name = label == null ? null : GeoUtils.decodeCp1252Text(label);
		m.color = rgba;
		m.flags = flags;
		markers.put(id, m);
	}

	public static void removeMarker(long id) { markers.remove(id); }

	public static void pause(int layer) { }

	public static void insertShape(long layer, long id, int kind, int typeCode, float x, float y,
			byte[] name, int icon, int color, int[] indices, float[] coords) {
		Item s = new Item();
		s.layer = layer;
		s.id = id;
		s.kind = kind;
		s.typeCode = typeCode;
		s.x = x;
		s.y = y;
		s.name = name == null ? null : GeoUtils.decodeCp1252Text(name);
		s.icon = icon;
		s.color = color;
		s.indices = indices;
		s.coords = coords;
		shapes.put(id, s);
	}

	public static void flush() { }

	public static void setBuffer(long id, float[] xy) { lines.put("buffer:" + id, xy); }

	public static void setPolyline(long id, int[] sizes, int[] colors, float[] points, boolean dirty) {
		lines.put("polyline:" + id, points);
	}

	public static void setPolylineSegment(long id, int segment, int color, float[] vertices, boolean dirty) {
		lines.put("segment:" + id + ":" + segment, vertices);
	}

	public static void setRouteCoords(long id, float[] xy) { lines.put("route:" + id, xy); }

	public static void setRouteArrows(long id, float[] shape, float[] extra, float[] vertices, int rgb) {
		lines.put("arrows:" + id, vertices);
	}

	// ---- ortho pictures

	public static boolean loadPicture(String file, long key, int width, int height, GeoUtils.Bounds bounds) {
		// Only checks that the file exists and records its name under key; width, height and
		// bounds go unused, and nothing is decoded as the engine does.
		if (file == null || !new File(file).isFile()) return false;
		pictures.put(key, file);
		return true;
	}

	public static void freePicture(long key) { pictures.remove(key); }

	public static boolean prepareTexture(long key, int first, int limit, float depth) {
		if (!pictures.containsKey(key)) return false;
		textures.put(key, depth);
		return true;
	}

	public static void freeTexture(long key) { textures.remove(key); }

	// ---- routing

	/** Every index and router is there: search reads the list, routing needs no data. */
	public static boolean isEnabled(int kind) { return true; }

	public static void loadRoutingData(String[] files) { routingFiles = files; }

	/** The straight line from the first point to the second, as x, y pairs. */
	public static float[] route(int router, double x1, double y1, double x2, double y2,
			int offsetX10, int offsetY10, float maxSpeedKmh) {
		// The router, the offsets and maxSpeedKmh are ignored, so every router gives the same two
		// points; the engine works the route out itself.
		return new float[]{(float) x1, (float) y1, (float) x2, (float) y2};
	}

	/** The speed a route of this router is travelled at: the given limit, else the router's own. */
	public static double routeSpeedKmh(int router, float maxSpeedKmh) {
		if (maxSpeedKmh > 0) return maxSpeedKmh;
		return router == ROUTER_SEA ? 30 : router == ROUTER_SNOWMOBILE ? 40 : 60;
	}

	// ---- address search

	/**
	 * Address hits need a house number, given or as the last word of the street ("KAUPPAKATU
	 * 5"); streets and places match by name prefix. The town, when given, must start the row's
	 * town. Road and building indexes are not in the list: null.
	 */
	public static ArrayList<TVAddressItem> search(int type, byte[] street, int streetNumber, byte[] town) {
		if (type != TYPE_ADDRESS && type != TYPE_STREET && type != TYPE_PLACE) return null;
		String name = decode(street), townName = decode(town);
		int number = streetNumber;
		int space = name.lastIndexOf(' ');
		if (type == TYPE_ADDRESS && space > 0) {
			try {
				number = Integer.parseInt(name.substring(space + 1));
				name = name.substring(0, space).trim();
			} catch (NumberFormatException e) {
			}
		}
		LinkedHashMap<String, TVAddressItem> hits = new LinkedHashMap<String, TVAddressItem>();
		for (String[] row : rows()) {
			int rowNumber = Integer.parseInt(row[1]);
			if (!row[2].startsWith(townName)) continue;
			boolean match = type == TYPE_ADDRESS ? number > 0 && rowNumber == number && row[0].equals(name)
					: (type == TYPE_STREET) == (rowNumber > 0) && row[0].startsWith(name);
			if (!match) continue;
			TVAddressItem item = hits.get(row[0]);
			if (item == null) {
				item = new TVAddressItem();
				item.type = type;
				item.streetName = GeoUtils.encodeCp1252Bytes(row[0]);
				item.fullMatch = row[0].equals(name);
				item.searchedStreetNumber = number;
				hits.put(row[0], item);
			}
			int county = Integer.parseInt(row[3]);
			boolean known = false;
			for (TVAddressExtraInfoItem extra : item.extraInfo) known |= extra.countyNumber == county;
			if (!known) item.extraInfo.add(extra(row, type + 1, type == TYPE_ADDRESS ? rowNumber : 0));
		}
		return new ArrayList<TVAddressItem>(hits.values());
	}

	/** Every place of the name in the county (house number streetNumber, or all for -1). */
	public static ArrayList<TVAddressItem> searchByName(int type, byte[] name, int streetNumber, int county) {
		TVAddressItem item = new TVAddressItem();
		item.type = type;
		item.streetName = name;
		item.fullMatch = true;
		String wanted = decode(name);
		for (String[] row : rows()) {
			int rowNumber = Integer.parseInt(row[1]);
			if (row[0].equals(wanted) && Integer.parseInt(row[3]) == county
					&& (streetNumber < 0 || rowNumber == streetNumber)) {
				item.extraInfo.add(extra(row, 1, rowNumber));
			}
		}
		ArrayList<TVAddressItem> result = new ArrayList<TVAddressItem>();
		if (!item.extraInfo.isEmpty()) result.add(item);
		return result;
	}

	/** The town name of the county, or null when the list has none. */
	public static byte[] getNameBytes(int type, int county) {
		for (String[] row : rows()) {
			if (Integer.parseInt(row[3]) == county) return GeoUtils.encodeCp1252Bytes(row[2]);
		}
		return null;
	}

	private static TVAddressExtraInfoItem extra(String[] row, int priority, int streetNumber) {
		TVAddressExtraInfoItem extra = new TVAddressExtraInfoItem();
		extra.countyNumber = Integer.parseInt(row[3]);
		extra.x = Integer.parseInt(row[4]);
		extra.y = Integer.parseInt(row[5]);
		extra.priority = priority;
		extra.streetNumber = streetNumber;
		return extra;
	}

	private static String decode(byte[] text) {
		return text == null ? "" : GeoUtils.decodeCp1252Text(text).trim().toUpperCase();
	}

	private static synchronized ArrayList<String[]> rows() {
		if (rows == null) {
			rows = new ArrayList<String[]>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(addressFile), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null; ) {
					String[] row = line.trim().split(";");
					if (row.length == 6) {
						row[0] = row[0].toUpperCase();
						row[2] = row[2].toUpperCase();
						rows.add(row);
					}
				}
			} catch (Exception e) {
				// No list: every search finds nothing.
			}
		}
		return rows;
	}
}
