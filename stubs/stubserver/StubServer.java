/*
 * Stand-in for the servers the app calls: the update check (updates.genapp.example), the
 * proximity items API (proximity.genapp.example) and the alert log (logapi.example).
 * Written from the app's callers; it answers from the small data files in stubs/data.
 * The app reaches it through -Djdk.net.hosts.file=stubs/hosts (names -> 127.0.0.1), never by
 * editing its URLs. Listens on 80 (HTTP) and 443 (HTTPS, keystore in stub.server.keystore).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static final char[] KEYSTORE_PASS = "stubpass".toCharArray();
	private static final double EARTH_RADIUS_M = 6371000d;

	/** Folder holding updates.json and proximity_items.json, read again on each request. */
	private static File dataDir = new File(System.getProperty("stub.server.data", "stubs/data"));
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final List<Map<String, String>> alerts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static boolean started = false;

	/**
	 * Starts the HTTP (80) and HTTPS (443) listeners once; a port already taken (another
	 * instance) is only logged.
	 */
	public static synchronized void start() {
		if (started) return;
		started = true;
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		};
		InetAddress lo = InetAddress.getLoopbackAddress();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
			http.createContext("/", handler);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
		} catch (IOException e) {
			log("HTTP port 80 not opened: " + e.getMessage());
		}
		String ks = System.getProperty("stub.server.keystore");
		if (ks == null) {
			log("No stub.server.keystore given, HTTPS not started.");
			return;
		}
		try {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(ks)) {
				keyStore.load(in, KEYSTORE_PASS);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEYSTORE_PASS);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", handler);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
		} catch (Exception e) {
			log("HTTPS port 443 not opened: " + e.getMessage());
		}
	}

	/** Points the server at another data folder (read on the next request). */
	public static void setDataDir(File dir) {
		dataDir = dir;
	}

	/** Every request received, as "METHOD /path?query" (live list; tests may clear it). */
	public static List<String> requests() {
		return requests;
	}

	/** Every alert logged, by URL segment name (live list; tests may clear it). */
	public static List<Map<String, String>> alerts() {
		return alerts;
	}

	private static void answer(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		requests.add(ex.getRequestMethod() + " " + uri);
		String path = uri.getRawPath();
		String[] p = path.split("/");
		JsonObject res;
		try {
			if (path.startsWith("/v1/app/log/") && p.length == 18) {
				res = alertLog(p, ex);
			} else if (path.startsWith("/v1/app/") && path.contains("/version/check/")) {
				res = updateCheck(p[3]);
			} else if (path.startsWith("/items/v0/") && p.length == 4) {
				res = proximityItems(p[3], uri.getRawQuery());
			} else {
				res = error(404, "Not found: " + path);
			}
		} catch (Exception e) {
			res = error(500, String.valueOf(e));
		}
		byte[] body = res.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(res.get("errorCode") == null ? 200 : res.get("errorCode").getAsInt(), body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** /v1/app/<app_name>/<platform>/version/check/<key>: the app's "data" from updates.json. */
	private static JsonObject updateCheck(String appName) throws IOException {
		JsonElement data = read("updates.json").get(appName);
		if (data == null) return error(404, "Unknown application " + appName);
		JsonObject res = new JsonObject();
		res.addProperty("errorCode", 200);
		res.add("data", data);
		return res;
	}

	/** /items/v0/<token>?...&location=lat,lng&radius=r: counts the items within r metres. */
	private static JsonObject proximityItems(String token, String query) throws IOException {
		JsonObject file = read("proximity_items.json");
		if (!file.getAsJsonArray("tokens").contains(new JsonPrimitive(token))) {
			return error(401, "Invalid API token");
		}
		Map<String, String> q = new HashMap<String, String>();
		for (String kv : (query == null ? "" : query).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		String[] loc = String.valueOf(q.get("location")).split(",");
		if (loc.length != 2 || q.get("radius") == null) return error(400, "location and radius needed");
		double lat = Double.parseDouble(loc[0]), lng = Double.parseDouble(loc[1]);
		double radius = Double.parseDouble(q.get("radius"));
		int count = 0;
		for (JsonElement e : file.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject();
			if (distance(lat, lng, item.get("lat").getAsDouble(), item.get("lng").getAsDouble()) <= radius) count++;
		}
		JsonObject res = new JsonObject();
		res.addProperty("results_current_count", count);
		res.addProperty("results_total_count", count);
		res.add("results", new JsonArray());
		return res;
	}

	/**
	 * /v1/app/log/<app>/<platform>/<u_token>/vapp/<v>/lat/<lat>/lng/<lng>/loc_alert/<time>/proximity/<n>/<key>:
	 * keeps the alert as app, platform, u_token, vapp, lat, lng, loc_alert, proximity, api_key, and the scheme it came by.
	 */
	private static JsonObject alertLog(String[] p, HttpExchange ex) throws IOException {
		Map<String, String> alert = new LinkedHashMap<String, String>();
		alert.put("app", p[4]);
		alert.put("platform", p[5]);
		alert.put("u_token", URLDecoder.decode(p[6], "UTF-8"));
		for (int i = 7; i < 17; i += 2) alert.put(p[i], URLDecoder.decode(p[i + 1], "UTF-8"));
		alert.put("api_key", p[17]);
		alert.put("scheme", ex instanceof HttpsExchange ? "https" : "http");
		alerts.add(alert);
		log("Alert logged: " + alert);
		return error(200, null);
	}

	/** Haversine distance in metres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
	}

	private static JsonObject read(String name) throws IOException {
		try (Reader r = new FileReader(new File(dataDir, name))) {
			return JsonParser.parseReader(r).getAsJsonObject();
		}
	}

	private static JsonObject error(int code, String message) {
		JsonObject res = new JsonObject();
		res.addProperty("errorCode", code);
		if (message != null) res.addProperty("errorMessage", message);
		return res;
	}

	private static void log(String msg) {
		System.out.println("StubServer: " + msg);
	}
}
