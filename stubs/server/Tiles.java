/*
 * Part of the navigation server's stand-in (see NavigationServer): the map tiles of its own city
 * (City), computed with the client's own tile arithmetic (GridTile, MercatorMath) so that both
 * sides agree on every box.
 *
 * Vector tiles (kinds 1234, 1235) are encoded as GridTile.parse reads them: a coordinate width (2,
 * little-endian shorts), the roads (type, three spare bytes, name index, point count, points as
 * latitude and longitude offsets from the tile centre), the name table, and the places as labels
 * (offsets, icon, name). Raster tiles (kind 1301, the Mercator map the browse screen asks for) are
 * 64-pixel PNG images of the same streets, names and places at the tile's level.
 */
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import unnamed.GridTile;
import unnamed.MercatorMath;

final class Tiles {
	/** Road type of the streets (StyleTable's classes 3 to 6, drawn yellow). */
	static final int STREET = 3;
	static final int RASTER_SIZE = 64;

	private final City city;

	Tiles(City city) {
		this.city = city;
	}

	/** A vector tile of the level's grid: the streets through its box, clipped to it, and its places. */
	byte[] vector(long key, int level) {
		int scale = GridTile.scales[level];
		int lat0 = (int) GridTile.leftOf(key, scale), lon0 = (int) GridTile.topOf(key, scale);
		int latC = lat0 + scale / 2, lonC = lon0 + scale / 2;
		ByteArrayOutputStream roads = new ByteArrayOutputStream();
		List<String> names = new ArrayList<String>();
		int count = 0;
		for (City.Street street : city.streets) {
			int[] a = { street.lat1, street.lon1 }, b = { street.lat2, street.lon2 };
			if (!clip(a, b, lat0, lon0, lat0 + scale, lon0 + scale)) {
				continue;
			}
			roads.write(STREET);
			roads.write(0);
			roads.write(0);
			roads.write(0);
			roads.write(names.size());
			names.add(street.name);
			roads.write(2);
			for (int[] point : new int[][] { a, b }) {
				word(roads, point[0] - latC);
				word(roads, point[1] - lonC);
			}
			count++;
		}
		ByteArrayOutputStream tile = new ByteArrayOutputStream();
		tile.write(2);
		tile.write(count);
		tile.write(roads.toByteArray(), 0, roads.size());
		tile.write(names.size());
		for (String name : names) {
			text(tile, name);
		}
		List<City.Place> inside = new ArrayList<City.Place>();
		for (City.Place place : city.places) {
			if (place.lat >= lat0 && place.lat < lat0 + scale && place.lon >= lon0 && place.lon < lon0 + scale) {
				inside.add(place);
			}
		}
		tile.write(2);
		tile.write(inside.size());
		for (City.Place place : inside) {
			word(tile, place.lat - latC);
			word(tile, place.lon - lonC);
			tile.write(place.category / 10);
			text(tile, place.name);
		}
		return tile.toByteArray();
	}

	/** Cuts the segment a-b to the box (Liang-Barsky); false when none of it is inside. */
	static boolean clip(int[] a, int[] b, int lat0, int lon0, int lat1, int lon1) {
		double t0 = 0, t1 = 1, dLat = b[0] - a[0], dLon = b[1] - a[1];
		double[] p = { -dLat, dLat, -dLon, dLon }, q = { a[0] - lat0, lat1 - a[0], a[1] - lon0, lon1 - a[1] };
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0 && q[i] < 0) {
				return false;
			}
			double r = p[i] == 0 ? 0 : q[i] / p[i];
			if (p[i] < 0 && r > t0) {
				t0 = r;
			} else if (p[i] > 0 && r < t1) {
				t1 = r;
			}
		}
		if (t0 > t1) {
			return false;
		}
		int[] start = { (int) Math.round(a[0] + t0 * dLat), (int) Math.round(a[1] + t0 * dLon) };
		b[0] = (int) Math.round(a[0] + t1 * dLat);
		b[1] = (int) Math.round(a[1] + t1 * dLon);
		a[0] = start[0];
		a[1] = start[1];
		return true;
	}

	/**
	 * A Mercator tile: 64 pixels for 64 << level world pixels; the key is the tile's column << 24
	 * and row, which MercatorMath.unpackTileTo turns into the corner {y, x}.
	 */
	byte[] raster(long key, int level) throws IOException {
		int[] corner = new int[2];
		MercatorMath.unpackTileTo(key, level, corner);
		BufferedImage image = new BufferedImage(RASTER_SIZE, RASTER_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xF2EFE9));
		g.fillRect(0, 0, RASTER_SIZE, RASTER_SIZE);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		for (int pass = 0; pass < 2; pass++) {
			for (City.Street street : city.streets) {
				int[] a = pixel(street.lat1, street.lon1, corner, level), b = pixel(street.lat2, street.lon2, corner, level);
				g.setStroke(new BasicStroke(Math.max(2, 16 >> level) + (pass == 0 ? 2 : 0)));
				g.setColor(pass == 0 ? new Color(0xA09080) : Color.WHITE);
				g.drawLine(a[0], a[1], b[0], b[1]);
			}
		}
		g.setColor(new Color(0x404040));
		for (City.Street street : city.streets) {
			// a name in the middle of each block, drawn by every tile it reaches so that it joins up
			List<int[]> crossings = new ArrayList<int[]>();
			for (City.Street other : city.streets) {
				int[] crossing = City.crossing(street, other);
				if (crossing != null) {
					crossings.add(pixel(crossing[0], crossing[1], corner, level));
				}
			}
			boolean eastWest = street.lat1 == street.lat2;
			for (int i = 0; level <= 2 && i + 1 < crossings.size(); i++) {
				int x = (crossings.get(i)[0] + crossings.get(i + 1)[0]) / 2, y = (crossings.get(i)[1] + crossings.get(i + 1)[1]) / 2;
				if (eastWest) {
					g.drawString(street.name, x - g.getFontMetrics().stringWidth(street.name) / 2, y - 5);
				} else {
					for (int c = 0; c < street.name.length(); c++) {
						g.drawString(street.name.substring(c, c + 1), x + 5, y - 13 * street.name.length() / 2 + 11 + 13 * c);
					}
				}
			}
		}
		for (City.Place place : city.places) {
			int[] p = pixel(place.lat, place.lon, corner, level);
			if (level < 2) {
				g.setColor(new Color(0xC03030));
				g.fillOval(p[0] - 3, p[1] - 3, 6, 6);
				g.drawString(place.name, p[0] + 5, p[1] + 4);
			}
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** Tile pixel {x, y} of a position; both the world point and the corner are {y, x}. */
	private static int[] pixel(int lat, int lon, int[] corner, int level) {
		int[] world = new int[2];
		MercatorMath.convertPoint(new int[] { lat, lon }, world);
		return new int[] { (world[1] - corner[1]) >> level, (world[0] - corner[0]) >> level };
	}

	private static void word(ByteArrayOutputStream out, int value) {
		out.write(value);
		out.write(value >> 8);
	}

	static void text(ByteArrayOutputStream out, String text) {
		byte[] utf8 = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		out.write(utf8.length);
		out.write(utf8, 0, utf8.length);
	}
}
