/*
 * Part of the navigation server's stand-in (see NavigationServer): routes on its own city's
 * streets (City), shortest by length over the street grid (Dijkstra from crossing to crossing),
 * from the origin (the phone's position, the first fix the request carries, or its origin
 * operand) through an optional via point to the destination, each snapped to its nearest street.
 *
 * A route is answered as the client's MapDataResponse reads it: category 15, the route node
 * (values [2, id, start time, the start velocity's north and east parts, as GpsFix.splitTile
 * makes them, from the phone's speed along the route's first street]) with one run per street it
 * follows (values [3, length, turn at its end, kind, speed, street label, next street label,
 * priority], child 0 its three alert nodes, binary the ids of its polylines) and, last, the
 * arrival: a run of no length at the destination. The guidance measures the progress on a run
 * along the line from its first point to its last, and on a route's last run not at all
 * (PathFollower.applyCorrection keeps the line of the run before), so the street a route ends on
 * is followed to the destination and the phone is on the arrival run once there
 * (RouteDirectionsScreen lists no step for it).
 * Category 18 is the geometry: child 0 the Polyline records of the route's blocks, child 1 the
 * street labels (4-byte keys and one message each). Lengths are in 1/100000 degree of latitude, as
 * the client measures them.
 *
 * Routes are kept by id for the follow-up commands. From a position at a crossing, a route from
 * the position (33) asks which of the two streets the phone is on (code 72, their names, when the
 * shortest route and the one that leaves its first block out start on different streets), and the
 * client's choice (32 or 206) picks the route along it.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ByteUtil;
import unnamed.Element;
import unnamed.Polyline;
import unnamed.TxNode;

final class Routes {
	/** Turns at the end of a run; the last run ends in arrival. */
	static final int STRAIGHT = 2, LEFT = 3, RIGHT = 4, BACK = 5, ARRIVE = 6;
	/**
	 * A run's kind by its turn: the prompt PromptBuilder speaks for it (10 left, 14 right, 13
	 * straight on naming both streets, 20 arrival; 0 only the street).
	 */
	static final int[] KINDS = { 0, 0, 13, 10, 14, 0, 20 };
	/**
	 * The prompt clips the guidance asks for: the kinds' prompts and joiners, lead-ins, distances
	 * and units (PromptBuilder), and the route events (RouteController.sendEvent).
	 */
	static final int[][] CLIP_IDS = { { 10, 16 }, { 20, 20 }, { 26, 26 }, { 151, 155 }, { 196, 199 }, { 481, 510 },
			{ 600, 600 }, { 610, 610 }, { 651, 664 } };
	/** Road speed of the streets, in the client's unit of 1/9 m/s (40 km/h). */
	static final int SPEED = 100;
	/** Farthest a point may lie from the streets to be routed, in metres. */
	static final int REACH = 500;
	/** Spacing of the points of a route's polylines, in latitude units (about 50 m). */
	static final int SHAPE_STEP = 45;
	/**
	 * Nearest the phone must be to a route's destination for a route given up there to be arrived,
	 * in metres: the guidance keeps a phone on the arrival run up to its tolerance from the
	 * destination (Rules, 67 m) and gives the route up three fixes later.
	 */
	static final int ARRIVED = 150;
	/** Farthest a place may lie from a route to be found along it, in metres. */
	static final int ALONG = 100;
	/** Nearest a point must lie to a street to count as on it, in metres. */
	static final int NEAR = 20;

	/** One stretch of a route along one street. */
	static final class Leg {
		City.Street street;
		List<int[]> points = new ArrayList<int[]>();
	}

	static final class Plan {
		int id;
		List<Leg> legs;
		int length;

		int[] destination() {
			List<int[]> last = legs.get(legs.size() - 1).points;
			return last.get(last.size() - 1);
		}
	}

	private final City city;
	private final Map<Integer, Plan> plans = new HashMap<Integer, Plan>();
	/** Per phone, the routes last offered to choose from. */
	private final Map<String, List<Plan>> offered = new HashMap<String, List<Plan>>();
	private int lastId = 1000;

	Routes(City city) {
		this.city = city;
	}

	Plan plan(int id) {
		return plans.get(id);
	}

	/** The street nearest a point and the point's foot on it, or null beyond reach. */
	private Object[] snap(int lat, int lon) {
		Object[] best = null;
		int nearest = REACH;
		for (City.Street street : city.streets) {
			int[] foot = City.foot(street, lat, lon);
			int distance = City.metres(lat, lon, foot[0], foot[1]);
			if (distance <= nearest) {
				nearest = distance;
				best = new Object[] { street, foot };
			}
		}
		return best;
	}

	/**
	 * The shortest route through the points, each snapped to the streets; with avoid, the first
	 * block of that route is left out (the other way round). Null when a point is off the streets
	 * or no way leads through; without legs when the points meet.
	 */
	synchronized Plan route(int[][] points, int[][] avoid) {
		List<Object[]> stops = new ArrayList<Object[]>();
		for (int[] point : points) {
			Object[] stop = snap(point[0], point[1]);
			if (stop == null) {
				return null;
			}
			stops.add(stop);
		}
		List<int[]> path = new ArrayList<int[]>();
		for (int i = 0; i + 1 < stops.size(); i++) {
			List<int[]> part = shortest(stops, (int[]) stops.get(i)[1], (int[]) stops.get(i + 1)[1], i == 0 ? avoid : null);
			if (part == null) {
				return null;
			}
			path.addAll(path.isEmpty() ? part : part.subList(1, part.size()));
		}
		Plan plan = new Plan();
		plan.legs = legs(path);
		plan.id = ++lastId;
		for (int i = 0; i + 1 < path.size(); i++) {
			plan.length += units(path.get(i), path.get(i + 1));
		}
		plans.put(plan.id, plan);
		return plan;
	}

	/**
	 * The route that sets off the way the phone heads (within 90 degrees of heading): the route
	 * given, or the one that leaves out its first block when that block lies behind; the route
	 * given when there is no other.
	 */
	Plan ahead(Plan plan, int[][] points, int heading) {
		if (plan == null || plan.legs.isEmpty()) {
			return plan;
		}
		List<int[]> first = plan.legs.get(0).points;
		int off = Math.abs(((bearing(first.get(0), first.get(1)) - heading) % 360 + 540) % 360 - 180);
		Plan other = off <= 90 ? null : route(points, new int[][] { first.get(0), first.get(1) });
		return other == null ? plan : other;
	}

	/** How far a point lies from a route, in metres: from the nearest point of its legs. */
	static int metres(Plan plan, int lat, int lon) {
		int nearest = Integer.MAX_VALUE;
		for (Leg leg : plan.legs) {
			int[] a = leg.points.get(0), b = leg.points.get(leg.points.size() - 1);
			int footLat = Math.max(Math.min(lat, Math.max(a[0], b[0])), Math.min(a[0], b[0]));
			int footLon = Math.max(Math.min(lon, Math.max(a[1], b[1])), Math.min(a[1], b[1]));
			nearest = Math.min(nearest, City.metres(lat, lon, footLat, footLon));
		}
		return nearest;
	}

	/** The client's distance between two points, in latitude units. */
	static int units(int[] a, int[] b) {
		return ByteUtil.distance(a[0], a[1], b[0], b[1], ByteUtil.scaleFactor(a[0]));
	}

	/** The points of a street in order along it: its ends, its crossings and the stops on it. */
	private List<int[]> pointsOn(City.Street street, List<Object[]> stops) {
		List<int[]> on = new ArrayList<int[]>();
		on.add(new int[] { street.lat1, street.lon1 });
		on.add(new int[] { street.lat2, street.lon2 });
		for (City.Street other : city.streets) {
			int[] crossing = City.crossing(street, other);
			if (crossing != null) {
				on.add(crossing);
			}
		}
		for (Object[] stop : stops) {
			if (stop[0] == street) {
				on.add((int[]) stop[1]);
			}
		}
		final boolean eastWest = street.lat1 == street.lat2;
		on.sort((a, b) -> eastWest ? a[1] - b[1] : a[0] - b[0]);
		return on;
	}

	/** Dijkstra over the blocks between the points of every street. */
	private List<int[]> shortest(List<Object[]> stops, int[] from, int[] to, int[][] avoid) {
		Map<String, int[]> nodes = new HashMap<String, int[]>();
		Map<String, List<String>> next = new HashMap<String, List<String>>();
		for (City.Street street : city.streets) {
			List<int[]> on = pointsOn(street, stops);
			for (int i = 0; i + 1 < on.size(); i++) {
				int[] a = on.get(i), b = on.get(i + 1);
				if (Arrays.equals(a, b) || avoid != null && (Arrays.equals(a, avoid[0]) && Arrays.equals(b, avoid[1])
						|| Arrays.equals(b, avoid[0]) && Arrays.equals(a, avoid[1]))) {
					continue;
				}
				for (int[][] edge : new int[][][] { { a, b }, { b, a } }) {
					nodes.put(key(edge[0]), edge[0]);
					nodes.put(key(edge[1]), edge[1]);
					if (!next.containsKey(key(edge[0]))) {
						next.put(key(edge[0]), new ArrayList<String>());
					}
					next.get(key(edge[0])).add(key(edge[1]));
				}
			}
		}
		Map<String, Integer> cost = new HashMap<String, Integer>();
		Map<String, String> previous = new HashMap<String, String>();
		List<String> open = new ArrayList<String>();
		cost.put(key(from), 0);
		open.add(key(from));
		while (!open.isEmpty()) {
			String here = open.get(0);
			for (String node : open) {
				if (cost.get(node) < cost.get(here)) {
					here = node;
				}
			}
			open.remove(here);
			if (here.equals(key(to))) {
				List<int[]> path = new ArrayList<int[]>();
				for (String node = here; node != null; node = previous.get(node)) {
					path.add(0, nodes.get(node));
				}
				return path;
			}
			for (String there : next.containsKey(here) ? next.get(here) : new ArrayList<String>()) {
				int through = cost.get(here) + units(nodes.get(here), nodes.get(there));
				if (!cost.containsKey(there) || through < cost.get(there)) {
					cost.put(there, through);
					previous.put(there, here);
					open.add(there);
				}
			}
		}
		return null;
	}

	private static String key(int[] point) {
		return point[0] + "," + point[1];
	}

	/**
	 * The path cut into runs along one street each, and one more where it turns back on a street
	 * (at a via point off the way): the guidance measures a run along the line from its first point
	 * to its last.
	 */
	private List<Leg> legs(List<int[]> path) {
		List<Leg> legs = new ArrayList<Leg>();
		for (int i = 0; i + 1 < path.size(); i++) {
			City.Street street = streetOf(path.get(i), path.get(i + 1));
			int[] a = i > 0 ? path.get(i - 1) : path.get(i), b = path.get(i), c = path.get(i + 1);
			boolean back = (long) (b[0] - a[0]) * (c[0] - b[0]) + (long) (b[1] - a[1]) * (c[1] - b[1]) < 0;
			if (legs.isEmpty() || legs.get(legs.size() - 1).street != street || back) {
				Leg leg = new Leg();
				leg.street = street;
				leg.points.add(path.get(i));
				legs.add(leg);
			}
			legs.get(legs.size() - 1).points.add(path.get(i + 1));
		}
		return legs;
	}

	private City.Street streetOf(int[] a, int[] b) {
		for (City.Street street : city.streets) {
			boolean eastWest = street.lat1 == street.lat2;
			if (eastWest ? a[0] == street.lat1 && b[0] == street.lat1 : a[1] == street.lon1 && b[1] == street.lon1) {
				return street;
			}
		}
		throw new IllegalStateException("no street through " + key(a) + " " + key(b));
	}

	/** Bearing of a stretch in degrees, north 0, east 90. */
	static int bearing(int[] a, int[] b) {
		double east = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0] / 100000.0));
		return ((int) Math.round(Math.toDegrees(Math.atan2(east, b[0] - a[0]))) + 360) % 360;
	}

	/** The turn from one leg onto the next. */
	static int turn(Leg from, Leg to) {
		int in = bearing(from.points.get(from.points.size() - 2), from.points.get(from.points.size() - 1));
		int out = bearing(to.points.get(0), to.points.get(1));
		int change = ((out - in) % 360 + 540) % 360 - 180;
		return Math.abs(change) < 30 ? STRAIGHT : Math.abs(change) > 150 ? BACK : change < 0 ? LEFT : RIGHT;
	}

	/** The route as MapDataResponse reads it: categories 15 and 18, as children of the status node. */
	TxNode[] encode(Plan plan, long startTime, int startSpeed) {
		TxNode route = new TxNode();
		int heading = bearing(plan.legs.get(0).points.get(0), plan.legs.get(0).points.get(1));
		for (long value : new long[] { 2, plan.id, startTime, ByteUtil.extractX(startSpeed, heading),
				ByteUtil.extractY(startSpeed, heading) }) {
			route.setValue(value);
		}
		java.io.ByteArrayOutputStream lines = new java.io.ByteArrayOutputStream();
		int line = plan.id * 100;
		List<Leg> legs = new ArrayList<Leg>(plan.legs);
		Leg arrival = new Leg();
		arrival.street = legs.get(legs.size() - 1).street;
		arrival.points.add(plan.destination());
		arrival.points.add(plan.destination());
		legs.add(arrival);
		for (int i = 0; i < legs.size(); i++) {
			Leg leg = legs.get(i);
			java.io.ByteArrayOutputStream ids = new java.io.ByteArrayOutputStream();
			int length = 0;
			for (int p = 0; p + 1 < leg.points.size(); p++) {
				Polyline block = new Polyline();
				block.id = ++line;
				block.kind = 1;
				block.startNodeId = label(leg.street);
				block.coords = shape(leg.points.get(p), leg.points.get(p + 1));
				byte[] record = block.getPayload();
				lines.write(record, 0, record.length);
				ids.write(intBytes(block.id), 0, 4);
				length += units(leg.points.get(p), leg.points.get(p + 1));
			}
			boolean arriving = i + 2 >= legs.size();
			TxNode run = new TxNode();
			int turn = arriving ? ARRIVE : turn(leg, legs.get(i + 1));
			for (long value : new long[] { 3, length, turn, KINDS[turn], SPEED,
					label(leg.street), arriving ? -1 : label(legs.get(i + 1).street), 0 }) {
				run.setValue(value);
			}
			run.addChild(alerts());
			run.binary = ids.toByteArray();
			route.addChild(run);
		}
		TxNode routes = new TxNode();
		routes.setValue(15);
		routes.setValue(plan.id);
		routes.addChild(route);

		TxNode geometry = new TxNode();
		geometry.setValue(18);
		TxNode records = new TxNode();
		records.binary = lines.toByteArray();
		geometry.addChild(records);
		TxNode labels = new TxNode();
		java.io.ByteArrayOutputStream keys = new java.io.ByteArrayOutputStream();
		for (City.Street street : city.streets) {
			keys.write(intBytes(label(street)), 0, 4);
			labels.addMessage(street.name);
		}
		labels.binary = keys.toByteArray();
		geometry.addChild(labels);
		return new TxNode[] { routes, geometry };
	}

	/** A block's shape: its ends and a point every SHAPE_STEP units between them, as a road's polyline has. */
	static int[] shape(int[] from, int[] to) {
		int steps = Math.max(1, units(from, to) / SHAPE_STEP);
		int[] coords = new int[2 * (steps + 1)];
		for (int i = 0; i <= steps; i++) {
			coords[2 * i] = from[0] + (to[0] - from[0]) * i / steps;
			coords[2 * i + 1] = from[1] + (to[1] - from[1]) * i / steps;
		}
		return coords;
	}

	/** The key of a street's label: its place in the city's list, from 1. */
	private int label(City.Street street) {
		return city.streets.indexOf(street) + 1;
	}

	/**
	 * The alert group of a run: its near (inner), middle and far (outer) alerts, empty, so that
	 * the prompts are built from the run's kind.
	 */
	private TxNode alerts() {
		TxNode group = new TxNode();
		for (int i = 0; i < 3; i++) {
			group.addChild(new TxNode());
		}
		return group;
	}

	/**
	 * Tag 33, the prompt clips for the client's audio store (ServerRequest: one child each, value 1
	 * its id, binary the clip), sent with the sign-in. Every clip is a tenth of a second of AMR
	 * silence (no-data frames): the stand-in has no voice.
	 */
	static TxNode clips() {
		byte[] silence = new byte[6 + 5];
		System.arraycopy("#!AMR\n".getBytes(), 0, silence, 0, 6);
		Arrays.fill(silence, 6, silence.length, (byte) 0x7C);
		TxNode clips = new TxNode();
		clips.setValue(33);
		for (int[] range : CLIP_IDS) {
			for (int id = range[0]; id <= range[1]; id++) {
				TxNode clip = new TxNode();
				clip.setValue(33);
				clip.setValue(id);
				clip.binary = silence;
				clips.addChild(clip);
			}
		}
		return clips;
	}

	static byte[] intBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/** Whether a point is where two streets cross, within NEAR metres of both. */
	boolean atCrossing(int[] point) {
		int near = 0;
		for (City.Street street : city.streets) {
			int[] foot = City.foot(street, point[0], point[1]);
			near += City.metres(point[0], point[1], foot[0], foot[1]) <= NEAR ? 1 : 0;
		}
		return near > 1;
	}

	/** Routes offered to a phone to choose from, kept until it chooses. */
	void offer(String phone, List<Plan> choices) {
		offered.put(phone, choices);
	}

	Plan chosen(String phone, int index) {
		List<Plan> choices = offered.get(phone);
		return choices == null || index < 0 || index >= choices.size() ? null : choices.get(index);
	}

	static Element element(TxNode node) {
		return node != null && node.getValue(0) == 28 ? Element.fromNode(node) : null;
	}
}
