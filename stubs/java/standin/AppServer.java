package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the app's server and the campus route server, which can't be had here. The app's
 * addresses stay as written; a run points them here with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT.
 *
 * GET of a path answers the body stored for it, or 404 when there is none (/bus, /version, /announce, /notice ...), which the
 * data file gives at start (a properties file of path=body) and PUT replaces. POST /feedback
 * keeps the text (GET /feedback lists it, one a line, and a feedback file gets it too).
 * GET .../shortestRoute.shtml?startX=&startY=&endX=&endY= computes a straight route between the
 * two points in map coordinates, a point every 100 units, with its length in metres
 * (route.metresPerUnit of the data file), unless a body was PUT for that path.
 *
 * Run: java stubs/java/standin/AppServer.java PORT DATA_FILE [FEEDBACK_FILE]
 */
public class AppServer {
	private final Map<String, String> bodies = new HashMap<String, String>();
	private final List<String> feedback = new ArrayList<String>();
	private final String feedbackFile;
	private final double metresPerUnit;
	private final HttpServer server;

	public AppServer(int port, String dataFile, String feedbackFile) throws IOException {
		Properties data = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			data.load(reader);
		}
		for (String key : data.stringPropertyNames()) {
			bodies.put(key, data.getProperty(key));
		}
		metresPerUnit = Double.parseDouble(data.getProperty("route.metresPerUnit", "1"));
		this.feedbackFile = feedbackFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public AppServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Replaces the body served at path. */
	public synchronized void set(String path, String body) {
		bodies.put(path, body);
	}

	public synchronized List<String> getFeedback() {
		return new ArrayList<String>(feedback);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		if (method.equals("PUT")) {
			set(path, body);
			answer(exchange, 204, "");
		} else if (method.equals("POST") && path.equals("/feedback")) {
			feedback.add(body);
			if (feedbackFile != null) {
				try (OutputStream out = new FileOutputStream(feedbackFile, true)) {
					out.write((body.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
				}
			}
			answer(exchange, 200, "{\"ok\":true}");
		} else if (path.equals("/feedback")) {
			answer(exchange, 200, String.join("\n", feedback));
		} else if (bodies.get(path) != null) {
			answer(exchange, 200, bodies.get(path));
		} else if (path.endsWith("shortestRoute.shtml")) {
			answer(exchange, 200, route(exchange.getRequestURI().getQuery()));
		} else {
			answer(exchange, 404, "{}");
		}
	}

	/** A straight route from (startX, startY) to (endX, endY), a point about every 100 units. */
	private String route(String query) {
		Map<String, Double> q = new HashMap<String, Double>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && !kv[0].equals("_")) {
				q.put(kv[0], Double.parseDouble(kv[1]));
			}
		}
		double sx = q.get("startX"), sy = q.get("startY"), ex = q.get("endX"), ey = q.get("endY");
		double length = Math.hypot(ex - sx, ey - sy);
		int steps = Math.max(1, (int) Math.ceil(length / 100));
		StringBuilder coord = new StringBuilder();
		for (int i = 0; i <= steps; i++) {
			coord.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT, "{\"x\":%.1f,\"y\":%.1f}",
					sx + (ex - sx) * i / steps, sy + (ey - sy) * i / steps));
		}
		return String.format(Locale.ROOT, "{\"routes\":[{\"totalDistance\":%.1f,\"segments\":[{\"coord\":[%s]}]}]}",
				length * metresPerUnit, coord);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		AppServer server = new AppServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null).start();
		System.out.println("stand-in server on 127.0.0.1:" + server.getPort());
	}
}
