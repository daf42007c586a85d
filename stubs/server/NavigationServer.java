/*
 * Stand-in for the navigation service that the navigation MIDlet talks to, which can't be had
 * here: a small HTTP server on this machine, written from the client's code. The client posts one
 * TxNode tree per request to its fixed gateway address; run it with the JVM's http.proxyHost and
 * http.proxyPort pointing here and every request arrives at this server, whatever its URL. The
 * trees are read and written with the client's own TxNode.
 *
 * It answers the sign-in (command 1) from its accounts file (lines "phone pin user-id"): a known
 * pair gets result 64 with the user block the client stores (tag 37), the rules table the
 * navigation reads (tag 46), the preference table (tag 101) and the update information (tag 113);
 * anything else gets result 65 and a message. Every other request must carry a known phone and PIN
 * in its session block (tag 86), or it is refused the same way. Account information (64) and the
 * version check (414) are answered; other commands get "service unavailable".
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
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.TxNode;

public final class NavigationServer implements HttpHandler {
	static final int SIGN_IN = 1;
	static final int ACCOUNT = 64;
	static final int VERSION_CHECK = 414;
	static final int OK = 64;
	static final int ERROR = 65;
	static final int SESSION = 86;
	static final int USER = 37;
	static final int RULES = 46;
	static final int PREFERENCES = 101;
	static final int UPDATE = 113;
	static final int CLIENT = 87;
	static final String REFUSED = "手机号码或密码错误";
	static final String UNSUPPORTED = "服务暂不可用";

	/** Phone number to {PIN, user id}. */
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final HttpServer http;
	/** The client version this server offers. */
	public volatile String version = System.getProperty("server.version", "11");

	public NavigationServer(int port, File accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3 && !fields[0].startsWith("#")) {
				accounts.put(fields[0], new String[] { fields[1], fields[2] });
			}
		}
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
		switch (command) {
		case SIGN_IN:
			reply.addChild(status(command, OK, null));
			reply.addChild(user(phone, account));
			reply.addChild(Rules.node());
			reply.addChild(Rules.preferences());
			reply.addChild(update(block(body, CLIENT).getMessage(20)));
			break;
		case ACCOUNT:
			reply.addChild(status(command, OK, "手机号码: " + phone + "\n用户编号: " + account[1]));
			break;
		case VERSION_CHECK:
			reply.addChild(status(command, OK, null));
			reply.addChild(update(block(body, CLIENT).getMessage(20)));
			break;
		default:
			reply.addChild(status(command, ERROR, UNSUPPORTED));
		}
		return reply;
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
