/*
 * Stand-in for the navigation service that the navigation MIDlet talks to, which can't be had
 * here: a small HTTP server on this machine, written from the client's code. The client posts one
 * TxNode tree per request to its fixed gateway address; run it with the JVM's http.proxyHost and
 * http.proxyPort pointing here and every request arrives at this server, whatever its URL. The
 * trees are read and written with the client's own TxNode.
 *
 * It answers the sign-in (command 1) from its accounts file (lines "phone pin user-id"): a known
 * pair gets result 64 with the user block the client stores (tag 37), the rules table the
 * navigation reads (tag 46), the preference table (tag 101), the update information (tag 113) and
 * the prompt clips (tag 33; Routes);
 * anything else gets result 65 and a message. Every other request must carry a known phone and PIN
 * in its session block (tag 86), or it is refused the same way. Account information (64), the
 * version check (414), the client's reports (155, taken), routes (33, 34, 206, 32 and their
 * follow-ups; Routes), map tiles (199;
 * Tiles), place search (26), address look-up (13), the public-transport route (212)
 * and the favourites and recent places (search 19/20, sync 60; PlaceStore) are answered from the
 * stand-in's own city (City, city.txt beside the accounts file); other commands get "service
 * unavailable". A reply also carries the POI category tree (tag 31) and the province and city
 * table (tag 115) while the versions the client reports in its tag-87 block differ from these.
 *
 * The update information compares the client's version (message 20 of its tag-87 block) with
 * this server's version, the field version (system property server.version, by default the
 * client's own "11"): a newer one comes with the update address, otherwise the client's version
 * is confirmed as the latest.
 *
 *   java -cp <classes> server.NavigationServer [port [accounts file [MicroEmulator arguments]]]
 *
 * With MicroEmulator's arguments after the accounts file, it also starts the emulator in this JVM,
 * pointed at itself.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.Element;
import unnamed.TxNode;

public final class NavigationServer implements HttpHandler {
	static final int SIGN_IN = 1;
	static final int ACCOUNT = 64;
	static final int VERSION_CHECK = 414;
	static final int ROUTE = 33, RECALCULATE = 34, NAVIGATE = 32, CHOOSE = 206, FINISH = 31, SEGMENT = 38,
			MISSING_TILES = 35, OUTLINE = 202, TRACK = 200, CHOICES = 72, NO_ROUTE = 69, REPORT = 155;
	static final String OFF_STREETS = "目的地不在导航范围内", AT_DESTINATION = "已到达目的地";
	static final int TILES = 199, SEARCH = 26, ADDRESS = 13, TRANSIT = 212, SYNC = 60, SEARCH_RECENT = 19, SEARCH_FAVOURITES = 20;
	static final int FOUND = 64, NOTHING_FOUND = 74;
	static final int OK = 64;
	static final int ERROR = 65;
	static final int SESSION = 86;
	static final int USER = 37;
	static final int RULES = 46;
	static final int PREFERENCES = 101;
	static final int UPDATE = 113;
	static final int CLIENT = 87;
	static final int CATEGORIES = 31, CITIES = 115;
	/** The version of the category tree and of the city table, as the client reports them back. */
	static final String DATA_VERSION = "1";
	static final String NO_ADDRESS = "没有找到该地址,请重新输入";
	static final String NO_TRANSIT = "两地之间没有公交线路";
	static final String REFUSED = "手机号码或密码错误";
	static final String UNSUPPORTED = "服务暂不可用";

	/** Phone number to {PIN, user id}. */
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final HttpServer http;
	private final City city;
	private final PlaceStore places = new PlaceStore();
	private final Tiles tiles;
	private final Routes routes;
	/** The client version this server offers. */
	public volatile String version = System.getProperty("server.version", "11");

	public NavigationServer(int port, File accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3 && !fields[0].startsWith("#")) {
				accounts.put(fields[0], new String[] { fields[1], fields[2] });
			}
		}
		city = new City(new File(accountsFile.getParentFile(), "city.txt"));
		tiles = new Tiles(city);
		routes = new Routes(city);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		try {
			reply = TxNode.encode(answer(TxNode.decode(read(exchange.getRequestBody()), 0)));
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/** The request's first child is its body: value 0 the command, messages its arguments. */
	TxNode answer(TxNode request) {
		TxNode body = request.getChild(0);
		int command = (int) body.getValue(0);
		TxNode reply = new TxNode();
		String phone;
		String[] account;
		if (command == SIGN_IN) {
			phone = body.getMessage(0);
			account = known(phone, body.getMessage(1));
		} else {
			TxNode session = block(body, SESSION);
			phone = session == null ? null : session.getMessage(0);
			account = session == null ? null : known(phone, session.getMessage(1));
		}
		if (account == null) {
			reply.addChild(status(command, ERROR, REFUSED));
			return reply;
		}
		TxNode client = block(body, CLIENT);
		switch (command) {
		case SIGN_IN:
			reply.addChild(status(command, OK, null));
			reply.addChild(user(phone, account));
			reply.addChild(Rules.node());
			reply.addChild(Rules.preferences());
			reply.addChild(update(client.getMessage(20)));
			reply.addChild(Routes.clips());
			break;
		case ACCOUNT:
			reply.addChild(status(command, OK, "手机号码: " + phone + "\n用户编号: " + account[1]));
			break;
		case VERSION_CHECK:
			reply.addChild(status(command, OK, null));
			reply.addChild(update(client.getMessage(20)));
			break;
		case ROUTE:
		case RECALCULATE:
		case NAVIGATE:
		case CHOOSE:
		case FINISH:
			reply.addChild(route(command, phone, request, body));
			break;
		case SEGMENT:
			Routes.Plan plan = routes.plan(Integer.parseInt(body.getMessage(0)));
			TxNode segment = status(command, plan == null ? ERROR : OK, null);
			for (String message : new String[] { body.getMessage(0), body.getMessage(1),
					String.valueOf(plan == null ? 0 : plan.legs.size()) }) {
				segment.addMessage(message);
			}
			reply.addChild(segment);
			break;
		case OUTLINE:
			plan = routes.plan(Integer.parseInt(body.getMessage(0)));
			TxNode outline = status(command, plan == null ? ERROR : OK, null);
			if (plan != null) {
				outline.binary = TxNode.encode(routes.encode(plan, 0, 0)[0].getChild(0));
			}
			reply.addChild(outline);
			break;
		case MISSING_TILES:
		case TRACK:
		case REPORT:
			reply.addChild(status(command, OK, null));
			break;
		case TILES:
			for (int i = 0; i < body.getChildCount(); i++) {
				TxNode tile = tile(body.getChild(i));
				if (tile != null) {
					reply.addChild(tile);
				}
			}
			break;
		case SEARCH:
			reply.addChild(search(body));
			break;
		case ADDRESS:
			reply.addChild(lookUp(Element.fromNode(body.getChild(0))));
			break;
		case TRANSIT:
			Element to = Element.fromNode(body.getChild(0)), from = Element.fromNode(body.getChild(1));
			List<String> lines = city.transit(from.latitude, from.longitude, to.latitude, to.longitude);
			reply.addChild(status(command, lines == null ? ERROR : OK, lines == null ? NO_TRANSIT : null));
			for (int i = 0; lines != null && i < lines.size(); i++) {
				reply.getChild(0).addMessage(lines.get(i));
			}
			break;
		case SYNC:
			TxNode synced = status(command, OK, null);
			synced.addChild(places.sync(phone, body.getChild(0)));
			synced.addChild(places.sync(phone, body.getChild(1)));
			reply.addChild(synced);
			break;
		case SEARCH_RECENT:
		case SEARCH_FAVOURITES:
			TxNode found = status(command, OK, null);
			for (Element place : places.search(phone, command == SEARCH_FAVOURITES ? PlaceStore.FAVOURITE : PlaceStore.RECENT,
					body.getMessage(0), Integer.parseInt(body.getMessage(2)))) {
				found.addChild(place.toNode());
			}
			reply.addChild(found);
			break;
		default:
			reply.addChild(status(command, ERROR, UNSUPPORTED));
		}
		if (client != null && !DATA_VERSION.equals(client.getMessage(4))) {
			reply.addChild(categories());
		}
		if (client != null && !DATA_VERSION.equals(client.getMessage(19))) {
			reply.addChild(cities());
		}
		return reply;
	}

	/**
	 * The route commands: a route from the phone's position (33), the first fix the request
	 * carries (the client lists the fixes it keeps newest first, GpsSyncBuffer.getRecentRecords,
	 * whatever their times: the along-route simulation's start comes back-dated), through the
	 * operands' via point to their destination, asking at a crossing which street the phone is on
	 * (72, the names; the index of the one chosen comes back as message 0 of 32, or of 206);
	 * a recalculation (34) from the operand origin; a new route from the position to the
	 * destination of the route the client gave up (31: off the route), setting off the way the
	 * phone heads, or, given up within Routes.ARRIVED of its destination, the arrival. A
	 * destination off the streets, or one already reached, gets 69 and a message.
	 */
	private TxNode route(int command, String phone, TxNode request, TxNode body) {
		Routes.Plan plan = null;
		TxNode fixes = block(request, 51);
		TxNode fix = fixes == null || fixes.getChildCount() == 0 ? null : fixes.getChild(0);
		if (command == CHOOSE || command == NAVIGATE) {
			plan = routes.chosen(phone, Integer.parseInt(body.getMessage(0)));
		} else if (command == FINISH) {
			Routes.Plan broken = routes.plan(Integer.parseInt(body.getMessage(4)));
			int[][] stops = broken == null || fix == null ? null
					: new int[][] { { (int) fix.getValue(1), (int) fix.getValue(2) }, broken.destination() };
			if (stops != null && City.metres(stops[0][0], stops[0][1], stops[1][0], stops[1][1]) <= Routes.ARRIVED) {
				return status(command, NO_ROUTE, AT_DESTINATION);
			}
			plan = stops == null ? null : routes.ahead(routes.route(stops, null), stops, (int) fix.getValue(4));
		} else {
			List<Element> operands = new ArrayList<Element>();
			for (int i = 0; i < body.getChildCount() && Routes.element(body.getChild(i)) != null; i++) {
				operands.add(Routes.element(body.getChild(i)));
			}
			List<int[]> points = new ArrayList<int[]>();
			if (command == ROUTE && fix != null) {
				points.add(new int[] { (int) fix.getValue(1), (int) fix.getValue(2) });
			} else if (command == RECALCULATE && operands.size() > 1) {
				points.add(new int[] { operands.get(1).latitude, operands.get(1).longitude });
			}
			int via = command == ROUTE ? 1 : 2;
			if (operands.size() > via) {
				points.add(new int[] { operands.get(via).latitude, operands.get(via).longitude });
			}
			if (!operands.isEmpty()) {
				points.add(new int[] { operands.get(0).latitude, operands.get(0).longitude });
			}
			int[][] stops = points.size() < 2 ? null : points.toArray(new int[0][]);
			plan = stops == null ? null : routes.route(stops, null);
			Routes.Plan other = plan == null || plan.legs.isEmpty() || command != ROUTE || !routes.atCrossing(stops[0]) ? null
					: routes.route(stops, new int[][] { plan.legs.get(0).points.get(0), plan.legs.get(0).points.get(1) });
			if (other != null && other.legs.get(0).street != plan.legs.get(0).street) {
				routes.offer(phone, Arrays.asList(plan, other));
				TxNode choices = status(command, CHOICES, null);
				choices.addMessage(plan.legs.get(0).street.name);
				choices.addMessage(other.legs.get(0).street.name);
				return choices;
			}
			routes.offer(phone, Arrays.asList(plan));
		}
		if (plan == null || plan.legs.isEmpty()) {
			return status(command, NO_ROUTE, plan == null ? OFF_STREETS : AT_DESTINATION);
		}
		TxNode answer = status(command, OK, null);
		for (TxNode part : routes.encode(plan, fix == null ? 0 : fix.getValue(0), fix == null ? 0 : (int) fix.getValue(3))) {
			answer.addChild(part);
		}
		return answer;
	}

	/**
	 * One tile of a batch (199): the request's values (kind, key or corner, level) and its data,
	 * vector (1234, 1235) or Mercator raster (1301) from Tiles; the raster blocks (1239 to 1241)
	 * get the single byte that the client takes for "no data". Null for the session blocks.
	 */
	private TxNode tile(TxNode asked) {
		int kind = (int) asked.getValue(0);
		int level = (int) asked.getValue(asked.getValueCount() - 1);
		TxNode tile = new TxNode();
		for (int i = 0; i < asked.getValueCount(); i++) {
			tile.setValue(asked.getValue(i));
		}
		if (kind == 1234 || kind == 1235) {
			tile.binary = tiles.vector(asked.getValue(1), level);
		} else if (kind == 1301) {
			try {
				tile.binary = tiles.raster(asked.getValue(1), level);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		} else if (kind >= 1239 && kind <= 1241) {
			tile.binary = new byte[1];
		} else {
			return null;
		}
		return tile;
	}

	/**
	 * Place search (26): messages keyword, category id (-1: none), range in metres, scope, page
	 * size and offset, then either the centre as an operand (a city without a position stands for
	 * its centre) or, in the 13-message form (around a point or along the route), the centre's
	 * position as messages 11 and 12; along a route (message 6 its id) only the places within
	 * Routes.ALONG of it are found. The status carries
	 * how many places are left after this page and the range searched; each row has messages
	 * [more information, name, phone, details, -, summary], value 2 the distance in the client's
	 * unit (1/100000 degree of latitude, Routes.units) and the place as its child.
	 */
	private TxNode search(TxNode body) {
		String keyword = body.getMessage(0) == null ? "" : body.getMessage(0).trim();
		long category = Long.parseLong(body.getMessage(1));
		int range = Integer.parseInt(body.getMessage(2));
		int size = Integer.parseInt(body.getMessage(4)), offset = Integer.parseInt(body.getMessage(5));
		int lat, lon;
		if (body.getMessageCount() >= 13) {
			lat = Integer.parseInt(body.getMessage(11));
			lon = Integer.parseInt(body.getMessage(12));
		} else {
			Element centre = Element.fromNode(body.getChild(0));
			lat = centre.latitude;
			lon = centre.longitude;
			if (lat == 0 && lon == 0) {
				String[] row = city.centre(centre);
				lat = Integer.parseInt(row[2]);
				lon = Integer.parseInt(row[3]);
			}
		}
		List<City.Place> found = city.search(keyword, category, lat, lon, range);
		Routes.Plan along = body.getMessageCount() >= 13 ? routes.plan(Integer.parseInt(body.getMessage(6))) : null;
		if (along != null) {
			found.removeIf(place -> Routes.metres(along, place.lat, place.lon) > Routes.ALONG);
		}
		if (found.isEmpty()) {
			return status(SEARCH, NOTHING_FOUND, null);
		}
		TxNode status = status(SEARCH, FOUND, null);
		int end = Math.min(found.size(), offset + size);
		status.setValue(found.size() - end);
		status.setValue(range);
		for (int i = offset; i < end; i++) {
			City.Place place = found.get(i);
			TxNode row = new TxNode();
			for (String message : new String[] { "", place.name, place.phone, "", "", "" }) {
				row.addMessage(message);
			}
			row.setValue(0);
			row.setValue(0);
			row.setValue(Routes.units(new int[] { lat, lon }, new int[] { place.lat, place.lon }));
			Element element = element(place.lat, place.lon, place.name, place.address);
			element.phone = place.phone;
			row.addChild(element.toNode());
			status.addChild(row);
		}
		return status;
	}

	/**
	 * Address look-up (13): the points the operand's address names in this city, as places named
	 * after the street (with its number), their address the cross street.
	 */
	private TxNode lookUp(Element address) {
		boolean here = address.city == null || address.city.length() == 0 || address.city.equals(city.province());
		List<City.Point> points = here ? city.lookUp(address.address) : new ArrayList<City.Point>();
		if (points.isEmpty()) {
			return status(ADDRESS, ERROR, NO_ADDRESS);
		}
		TxNode status = status(ADDRESS, OK, null);
		for (City.Point point : points) {
			status.addChild(element(point.lat, point.lon, point.street, point.cross).toNode());
		}
		return status;
	}

	/**
	 * A place of this city. The client's Element keeps the province in city and the city in
	 * province, and shows a place as "name%address".
	 */
	private Element element(int lat, int lon, String name, String address) {
		Element element = new Element();
		element.latitude = lat;
		element.longitude = lon;
		element.name = name;
		element.address = address == null ? "" : address;
		element.city = city.province();
		element.province = city.name();
		return element;
	}

	/**
	 * Tag 31, the POI category tree: messages the version and the title of the hot spots; child 0
	 * the root, each node values [0, id] and message 0 its name, its sub-categories its children.
	 */
	private TxNode categories() {
		TxNode block = new TxNode();
		block.setValue(CATEGORIES);
		block.addMessage(DATA_VERSION);
		block.addMessage("城市热点");
		block.addChild(category("0", "查找"));
		return block;
	}

	private TxNode category(String id, String name) {
		TxNode node = new TxNode();
		node.setValue(0);
		node.setValue(Long.parseLong(id));
		node.addMessage(name);
		for (String[] row : city.categories) {
			if (row[1].equals(id)) {
				node.addChild(category(row[0], row[2]));
			}
		}
		return node;
	}

	/**
	 * Tag 115, the province and city table: message 0 the version; child 0's binary one record
	 * per city as PrefStore.loadCities reads it: a skipped field, the province, a skipped field,
	 * the centre's latitude and longitude (little-endian ints) and the city, each text a length
	 * byte and UTF-8.
	 */
	private TxNode cities() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String[] row : city.cities) {
			Tiles.text(bytes, "");
			Tiles.text(bytes, row[0]);
			Tiles.text(bytes, "");
			bytes.write(Routes.intBytes(Integer.parseInt(row[2])), 0, 4);
			bytes.write(Routes.intBytes(Integer.parseInt(row[3])), 0, 4);
			Tiles.text(bytes, row[1]);
		}
		TxNode table = new TxNode();
		table.addMessage(DATA_VERSION);
		table.binary = bytes.toByteArray();
		TxNode block = new TxNode();
		block.setValue(CITIES);
		block.addMessage(DATA_VERSION);
		block.addChild(table);
		return block;
	}

	/**
	 * Tag 113, the update information: messages mandatory and forced ("0"), the latest version,
	 * its address and a question (empty: the client's own).
	 */
	private TxNode update(String clientVersion) {
		boolean newer = compareVersions(version, clientVersion) > 0;
		TxNode info = new TxNode();
		info.addMessage("0");
		info.addMessage("0");
		info.addMessage(newer ? version : clientVersion);
		info.addMessage(newer ? "http://127.0.0.1:" + port() + "/update/navigation.jad" : "");
		info.addMessage("");
		TxNode block = new TxNode();
		block.setValue(UPDATE);
		block.addChild(info);
		return block;
	}

	/** Dotted versions compared number by number ("11" < "12" < "12.1"). */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int difference = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	private String[] known(String phone, String pin) {
		String[] account = phone == null ? null : accounts.get(phone);
		return account != null && account[0].equals(pin) ? account : null;
	}

	private static TxNode block(TxNode body, int tag) {
		for (int i = 0; i < body.getChildCount(); i++) {
			if (body.getChild(i).getValue(0) == tag) {
				return body.getChild(i);
			}
		}
		return null;
	}

	/** [0, command, code] with the message the client shows on an error. */
	static TxNode status(int command, int code, String message) {
		TxNode status = new TxNode();
		status.setValue(0);
		status.setValue(command);
		status.setValue(code);
		if (message != null) {
			status.addMessage(message);
		}
		return status;
	}

	/** Tag 37: the child's messages are user id, PIN, company code and phone; its binary the entitlement record. */
	private static TxNode user(String phone, String[] account) {
		TxNode info = new TxNode();
		info.addMessage(account[1]);
		info.addMessage(account[0]);
		info.addMessage("0");
		info.addMessage(phone);
		info.binary = new byte[0];
		TxNode block = new TxNode();
		block.setValue(USER);
		block.addChild(info);
		return block;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		File accounts = new File(args.length > 1 ? args[1] : "stubs/server/accounts.txt");
		NavigationServer server = new NavigationServer(port, accounts);
		System.out.println("navigation server stand-in on 127.0.0.1:" + server.port());
		if (args.length > 2) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			String[] emulator = new String[args.length - 2];
			System.arraycopy(args, 2, emulator, 0, emulator.length);
			org.microemu.app.Main.main(emulator);
		}
	}
}
