/*
 * Part of the navigation server's stand-in (see NavigationServer): its own small city, read from
 * a plain text file (city.txt, whose header gives the format): the province and city table, a
 * grid of named streets with house numbers and bus lines, the POI category tree and a few dozen
 * places. Place search, address look-up and public-transport lines are computed from it.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import unnamed.Element;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

final class City {
	/** Metres per 1/100000 degree of latitude. */
	static final double METRES = 1.1132;
	static final int HOUSE_SPACING = 10;
	private static final HanyuPinyinOutputFormat PINYIN = new HanyuPinyinOutputFormat();
	static {
		PINYIN.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		PINYIN.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	static final class Street {
		String name;
		int lat1, lon1, lat2, lon2;
	}

	static final class Place {
		int category, lat, lon;
		String phone, name, address;
	}

	/** A point found for an address: its street parts and position. */
	static final class Point {
		String street, cross;
		int lat, lon;
	}

	/** Rows {province, city, lat, lon} in file order; the first is the city the streets are in. */
	final List<String[]> cities = new ArrayList<String[]>();
	final List<Street> streets = new ArrayList<Street>();
	/** Street name to the bus line along it. */
	final Map<String, String> busLines = new LinkedHashMap<String, String>();
	/** Rows {id, parent id, name}. */
	final List<String[]> categories = new ArrayList<String[]>();
	final List<Place> places = new ArrayList<Place>();

	City(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("city")) {
				cities.add(new String[] { f[1], f[2], f[3], f[4] });
			} else if (f[0].equals("street")) {
				Street street = new Street();
				street.name = f[1];
				street.lat1 = Integer.parseInt(f[2]);
				street.lon1 = Integer.parseInt(f[3]);
				street.lat2 = Integer.parseInt(f[4]);
				street.lon2 = Integer.parseInt(f[5]);
				streets.add(street);
			} else if (f[0].equals("bus")) {
				busLines.put(f[2], f[1]);
			} else if (f[0].equals("category")) {
				categories.add(new String[] { f[1], f[2], f[3] });
			} else if (f[0].equals("place")) {
				Place place = new Place();
				place.category = Integer.parseInt(f[1]);
				place.lat = Integer.parseInt(f[2]);
				place.lon = Integer.parseInt(f[3]);
				place.phone = f[4];
				place.name = f[5];
				place.address = f[6];
				places.add(place);
			}
		}
	}

	/**
	 * The row of the city a place names (the client keeps a city's name in name, city or
	 * province), else the first city of the province it names, else the first row.
	 */
	String[] centre(Element place) {
		for (String[] row : cities) {
			if (row[1].equals(place.name) || row[1].equals(place.city) || row[1].equals(place.province)) {
				return row;
			}
		}
		for (String[] row : cities) {
			if (row[0].equals(place.city) || row[0].equals(place.province)) {
				return row;
			}
		}
		return cities.get(0);
	}

	String province() {
		return cities.get(0)[0];
	}

	String name() {
		return cities.get(0)[1];
	}

	/** Metres between two points, on a plane scaled to the first one's latitude. */
	static int metres(int lat1, int lon1, int lat2, int lon2) {
		double east = (lon2 - lon1) * Math.cos(Math.toRadians(lat1 / 100000.0));
		return (int) Math.round(Math.hypot(lat2 - lat1, east) * METRES);
	}

	String categoryName(long id) {
		for (String[] category : categories) {
			if (Long.parseLong(category[0]) == id) {
				return category[2];
			}
		}
		return "";
	}

	private boolean inCategory(Place place, long id) {
		for (String[] category : categories) {
			if (Integer.parseInt(category[0]) == place.category) {
				return place.category == id || Long.parseLong(category[1]) == id;
			}
		}
		return false;
	}

	/**
	 * Whether a name holds the keyword, as Chinese or as the pinyin the phone's keypad types: for
	 * each character of the name one of its readings in full or its first letter ("YH" and
	 * "yinhang" both find 银行).
	 */
	static boolean holds(String name, String keyword) {
		for (int i = 0; i < name.length(); i++) {
			if (name.startsWith(keyword, i) || spells(name, i, keyword.toLowerCase(), 0)) {
				return true;
			}
		}
		return false;
	}

	private static boolean spells(String name, int i, String keyword, int k) {
		if (k == keyword.length()) {
			return true;
		}
		String[] readings = null;
		try {
			readings = i < name.length() ? PinyinHelper.toHanyuPinyinStringArray(name.charAt(i), PINYIN) : null;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			throw new IllegalStateException(e);
		}
		for (int r = 0; readings != null && r < readings.length; r++) {
			if (keyword.startsWith(readings[r], k) && spells(name, i + 1, keyword, k + readings[r].length())
					|| keyword.charAt(k) == readings[r].charAt(0) && spells(name, i + 1, keyword, k + 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The places of the category (or one of its sub-categories; -1 for any) whose name or category
	 * name holds the keyword (empty for any), within range metres of the centre, nearest first.
	 */
	List<Place> search(String keyword, long category, final int lat, final int lon, int range) {
		List<Place> found = new ArrayList<Place>();
		for (Place place : places) {
			boolean named = keyword.length() == 0 || holds(place.name, keyword) || holds(categoryName(place.category), keyword);
			if (named && (category == -1 || inCategory(place, category))
					&& metres(lat, lon, place.lat, place.lon) <= range) {
				found.add(place);
			}
		}
		Collections.sort(found, new Comparator<Place>() {
			public int compare(Place a, Place b) {
				return metres(lat, lon, a.lat, a.lon) - metres(lat, lon, b.lat, b.lon);
			}
		});
		return found;
	}

	/** Where two streets meet, or null. */
	static int[] crossing(Street a, Street b) {
		boolean aEastWest = a.lat1 == a.lat2, bEastWest = b.lat1 == b.lat2;
		if (aEastWest == bEastWest) {
			return null;
		}
		Street ew = aEastWest ? a : b, ns = aEastWest ? b : a;
		if (ns.lon1 < Math.min(ew.lon1, ew.lon2) || ns.lon1 > Math.max(ew.lon1, ew.lon2)
				|| ew.lat1 < Math.min(ns.lat1, ns.lat2) || ew.lat1 > Math.max(ns.lat1, ns.lat2)) {
			return null;
		}
		return new int[] { ew.lat1, ns.lon1 };
	}

	private List<Street> streetsNamed(String part) {
		List<Street> named = new ArrayList<Street>();
		for (Street street : streets) {
			if (part.length() > 0 && holds(street.name, part)) {
				named.add(street);
			}
		}
		return named;
	}

	/**
	 * The points an address names, its street names as Chinese or pinyin (see holds): "street at
	 * cross" gives the crossings of the streets named by each part (every crossing of the street
	 * when the cross is blank), "street" with a house number ("纬三路16号", "wsl16") the point that
	 * far along each street named so, and a bare street its middle.
	 */
	List<Point> lookUp(String address) {
		List<Point> points = new ArrayList<Point>();
		int at = address.indexOf(" at ");
		if (at >= 0) {
			String cross = address.substring(at + 4).trim();
			for (Street street : streetsNamed(address.substring(0, at).trim())) {
				for (Street other : cross.length() == 0 ? streets : streetsNamed(cross)) {
					int[] crossing = crossing(street, other);
					if (crossing != null) {
						points.add(point(street.name, other.name, crossing[0], crossing[1]));
					}
				}
			}
			return points;
		}
		String name = address.trim();
		if (name.endsWith("号")) {
			name = name.substring(0, name.length() - 1);
		}
		int digits = name.length();
		while (digits > 0 && Character.isDigit(name.charAt(digits - 1))) {
			digits--;
		}
		int number = digits < name.length() ? Integer.parseInt(name.substring(digits)) : -1;
		name = name.substring(0, digits);
		for (Street street : streetsNamed(name)) {
			int length = metres(street.lat1, street.lon1, street.lat2, street.lon2);
			double along = number < 0 ? 0.5 : Math.min(1, (number - 1) * HOUSE_SPACING / (double) length);
			points.add(point(number < 0 ? street.name : street.name + number + "号", null,
					(int) Math.round(street.lat1 + along * (street.lat2 - street.lat1)),
					(int) Math.round(street.lon1 + along * (street.lon2 - street.lon1))));
		}
		return points;
	}

	private static Point point(String street, String cross, int lat, int lon) {
		Point point = new Point();
		point.street = street;
		point.cross = cross;
		point.lat = lat;
		point.lon = lon;
		return point;
	}

	/** The street with a bus line nearest to a point, as {street index, distance in metres}. */
	private int[] nearestLine(int lat, int lon) {
		int[] best = null;
		for (int i = 0; i < streets.size(); i++) {
			Street street = streets.get(i);
			if (!busLines.containsKey(street.name)) {
				continue;
			}
			int[] foot = foot(street, lat, lon);
			int distance = metres(lat, lon, foot[0], foot[1]);
			if (best == null || distance < best[1]) {
				best = new int[] { i, distance };
			}
		}
		return best;
	}

	/** The point of a street nearest to a point. */
	static int[] foot(Street street, int lat, int lon) {
		if (street.lat1 == street.lat2) {
			return new int[] { street.lat1, Math.max(Math.min(lon, Math.max(street.lon1, street.lon2)), Math.min(street.lon1, street.lon2)) };
		}
		return new int[] { Math.max(Math.min(lat, Math.max(street.lat1, street.lat2)), Math.min(street.lat1, street.lat2)), street.lon1 };
	}

	/** Stops of a street's line between two points on it: the crossings passed, plus one. */
	private int stops(Street street, int[] from, int[] to) {
		int count = 1;
		for (Street other : streets) {
			int[] crossing = crossing(street, other);
			if (crossing != null && Math.min(from[0], to[0]) < crossing[0] && crossing[0] < Math.max(from[0], to[0])
					|| crossing != null && Math.min(from[1], to[1]) < crossing[1] && crossing[1] < Math.max(from[1], to[1])) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A public-transport route from one point to another, as the lines a passenger reads: walk to
	 * the nearest bus line, ride it, change where it meets the line nearest to the destination (by
	 * a line across both when they run side by side), and walk the rest; a ride that goes nowhere
	 * is left out. Null when a point is over 2 km from every line.
	 */
	List<String> transit(int fromLat, int fromLon, int toLat, int toLon) {
		int[] board = nearestLine(fromLat, fromLon), alight = nearestLine(toLat, toLon);
		if (board == null || alight == null || board[1] > 2000 || alight[1] > 2000) {
			return null;
		}
		Street first = streets.get(board[0]), last = streets.get(alight[0]);
		int[] start = foot(first, fromLat, fromLon), end = foot(last, toLat, toLon);
		List<Street> legs = new ArrayList<Street>();
		List<int[]> stops = new ArrayList<int[]>();
		legs.add(first);
		stops.add(start);
		if (first != last && crossing(first, last) == null) {
			Street middle = null;
			int shortest = Integer.MAX_VALUE;
			for (Street street : streets) {
				int[] a = crossing(first, street), b = crossing(street, last);
				if (busLines.containsKey(street.name) && a != null && b != null
						&& metres(start[0], start[1], a[0], a[1]) + metres(b[0], b[1], end[0], end[1]) < shortest) {
					shortest = metres(start[0], start[1], a[0], a[1]) + metres(b[0], b[1], end[0], end[1]);
					middle = street;
				}
			}
			if (middle == null) {
				return null;
			}
			legs.add(middle);
			stops.add(crossing(first, middle));
		}
		if (first != last) {
			legs.add(last);
			stops.add(crossing(legs.get(legs.size() - 2), last));
		}
		stops.add(end);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < legs.size(); i++) {
			int[] from = stops.get(i), to = stops.get(i + 1);
			if (from[0] != to[0] || from[1] != to[1]) {
				Street street = legs.get(i);
				String stop = i + 1 < legs.size() ? street.name + legs.get(i + 1).name : street.name;
				if (lines.isEmpty()) {
					lines.add("步行约" + board[1] + "米至" + street.name + "站");
				}
				lines.add((lines.size() == 1 ? "乘坐" : "换乘") + busLines.get(street.name) + "(" + stops(street, from, to)
						+ "站)至" + stop + "站");
			}
		}
		lines.add("步行约" + alight[1] + "米到达终点");
		lines.add("全程约" + (metres(fromLat, fromLon, toLat, toLon) + 50) / 100 / 10.0 + "公里");
		return lines;
	}
}
