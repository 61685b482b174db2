/*
 * Stand-in for the eMMa web service, its error endpoint and the reverse geocoder that
 * eMMaLocation asks (servers that cannot be had here). An HTTP server on this machine that keeps
 * its state in memory and answers every operation the SDK sends, in the forms the SDK parses.
 * Campaigns, coupons, GCM sender ids, apps and places come from stubs/emma/server/data.json;
 * "{base}" in its texts stands for this server's address.
 *
 * Start on its own: java ... emma.server.EmmaServer [port] [data file]
 */
package emma.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EmmaServer implements HttpHandler {

	public static final String DATA_FILE = "stubs/emma/server/data.json";

	/** One request as received: the operation, the form fields and the parsed json field. */
	public static class Request {
		public final String operation;
		public final Map<String, String> params;
		public final JSONObject json;

		Request(String operation, Map<String, String> params, JSONObject json) {
			this.operation = operation;
			this.params = params;
			this.json = json;
		}
	}

	private final File dataDir;
	private final JSONObject data;
	private HttpServer server;
	private int port;

	private final List<Request> requests = new ArrayList<Request>();
	private final List<String> errors = new ArrayList<String>();
	private final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
	private final Map<String, Integer> userByUdid = new HashMap<String, Integer>();
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private final Map<Integer, Integer> couponRedeems = new HashMap<Integer, Integer>();
	private final Map<Integer, LinkedList<JSONObject>> pushes = new HashMap<Integer, LinkedList<JSONObject>>();
	private int nextPushId = 1;

	public EmmaServer(File dataFile) throws IOException, JSONException {
		dataDir = dataFile.getAbsoluteFile().getParentFile();
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
	}

	/** Starts listening on 127.0.0.1; port 0 takes a free one. */
	public synchronized EmmaServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		this.port = server.getAddress().getPort();
		return this;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public String base() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** Points the SDK's settings at this server. */
	public void configureSdk() {
		System.setProperty("emma.ws.url", base() + "ws/");
		System.setProperty("emma.errors.url", base() + "errors/ErrorsWS.php");
		System.setProperty("emma.geocode.url", base() + "geocode/json");
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		EmmaServer s = new EmmaServer(new File(args.length > 1 ? args[1] : DATA_FILE)).start(port);
		System.out.println("eMMa web service stand-in on " + s.base() + " (web service " + s.base() + "ws/)");
	}

	// What the server stored, for tests and the example

	public synchronized List<Request> requests(String operation) {
		List<Request> found = new ArrayList<Request>();
		for (Request r : requests) {
			if (r.operation.equals(operation)) found.add(r);
		}
		return found;
	}

	public synchronized JSONObject user(int id) {
		return users.get(id);
	}

	public synchronized JSONObject order(String orderId) {
		return orders.get(orderId);
	}

	public synchronized List<String> errors() {
		return new ArrayList<String>(errors);
	}

	/** Forgets everything stored, as a freshly started server. */
	public synchronized void clear() {
		requests.clear();
		errors.clear();
		users.clear();
		userByUdid.clear();
		orders.clear();
		couponRedeems.clear();
		pushes.clear();
	}

	/** Queues a push for a user; getlastpushnotification hands out the oldest. Returns its id. */
	public synchronized String queuePush(int userId, JSONObject push) throws JSONException {
		String id = String.valueOf(nextPushId++);
		push.put("id", id);
		if (!pushes.containsKey(userId)) pushes.put(userId, new LinkedList<JSONObject>());
		pushes.get(userId).add(push);
		return id;
	}

	// HTTP

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type = "text/plain; charset=utf-8";
		try {
			if (path.startsWith("/files/")) {
				File file = new File(new File(dataDir, "files"), path.substring(7));
				if (path.contains("..") || !file.isFile()) {
					send(exchange, 404, "text/plain", "404".getBytes(StandardCharsets.UTF_8));
					return;
				}
				body = Files.readAllBytes(file.toPath());
				type = file.getName().endsWith(".png") ? "image/png" : "text/html; charset=utf-8";
			} else if (path.startsWith("/geocode/")) {
				body = geocode(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
			} else {
				Map<String, String> params = query(readAll(exchange.getRequestBody()));
				String answer;
				synchronized (this) {
					if (path.startsWith("/errors/")) {
						errors.add(params.get("error"));
						answer = "200";
					} else if (path.startsWith("/ws/")) {
						answer = operation(path.substring(4), params);
					} else {
						send(exchange, 404, type, "404".getBytes(StandardCharsets.UTF_8));
						return;
					}
				}
				body = answer.getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			body = "400".getBytes(StandardCharsets.UTF_8);
		}
		send(exchange, 200, type, body);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	private static Map<String, String> query(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded == null || encoded.isEmpty()) return params;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	// The web service

	private JSONObject app(Map<String, String> params) {
		JSONArray apps = data.optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			JSONObject app = apps.optJSONObject(i);
			if (app.optString("apiUser").equals(params.get("apiUser")) && app.optString("apiKey").equals(params.get("apiKey"))) {
				return app;
			}
		}
		return null;
	}

	private String operation(String op, Map<String, String> params) throws JSONException {
		String jsonField = params.get("json");
		JSONObject json = jsonField == null ? new JSONObject() : new JSONObject(jsonField);
		requests.add(new Request(op, params, json));

		JSONObject app = app(params);
		if (app == null) {
			// Unknown key pair: a failing status, or a failing JSON answer.
			return isJsonOperation(op) ? "{\"error\":\"401\",\"status\":401}" : "401";
		}
		if (op.equals("newuser") && app.optBoolean("disabled")) {
			return "666";
		}

		JSONObject user = findUser(params, json, op.equals("newuser") || op.equals("updateuser"));
		if (op.equals("newuser") || op.equals("updateuser")) {
			JSONObject info = user.getJSONObject("info");
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				if (!key.equals("emma_retrieve") && !key.equals("emma_timestamp")) info.put(key, json.get(key));
			}
			if ("yes".equals(json.optString("emma_retrieve"))) {
				JSONObject response = new JSONObject().put("ideMMaUser", user.getInt("id")).put("info", info);
				return new JSONObject().put("error", "0").put("response", response).toString();
			}
			return "200";
		}
		if (op.equals("firstlogin") || op.equals("newregister")) {
			if (user == null) return "404";
			user.put("customerid", json.opt("customerid"));
			user.put("email", json.opt("email"));
			return "200";
		}
		if (op.equals("addpurchase")) {
			JSONObject order = new JSONObject(json.toString());
			String currency = order.optString("emma_currency_code", "EUR");
			order.put("cancelled", false);
			orders.put(order.optString("orderid"), order);
			// Only EUR, USD and GBP are accepted; another code is stored as EUR.
			if (!currency.equals("EUR") && !currency.equals("USD") && !currency.equals("GBP")) {
				order.put("emma_currency_code", "EUR");
				return "299";
			}
			return "200";
		}
		if (op.equals("updatepurchase")) {
			JSONObject order = orders.get(json.optString("orderid"));
			if (order == null) return "404";
			if ("1".equals(json.optString("estado"))) order.put("cancelled", true);
			return "200";
		}
		if (op.equals("deletetoken")) {
			for (JSONObject u : users.values()) {
				if (json.optString("token").equals(u.optString("token"))) u.remove("token");
			}
			return "200";
		}
		if (op.equals("trackevent") || op.equals("setcommunicationinteract") || op.equals("setviewed")) {
			return "200";
		}
		if (op.equals("checkwebview")) return campaign("webview", json.optString("emma_webview_label", null));
		if (op.equals("checktabbar")) return campaign("tabbar", null);
		if (op.equals("checkadball")) return campaign("adball", json.optString("emma_adball_label", null));
		if (op.equals("checkbanner")) return campaign("banner", json.optString("emma_banner_label", null));
		if (op.equals("checktextbanner")) return campaign("strip", json.optString("emma_strip_label", null));
		if (op.equals("getgcmprojectid")) {
			if (!app.has("gcmSenderId")) return "{\"error\":\"1\"}";
			return new JSONObject().put("error", "0").put("response", app.getString("gcmSenderId")).toString();
		}
		if (op.equals("getlastpushnotification")) {
			LinkedList<JSONObject> queue = user == null ? null : pushes.get(user.getInt("id"));
			if (queue == null || queue.isEmpty()) return "{\"error\":\"1\"}";
			return new JSONObject().put("error", "0").put("response", queue.removeFirst()).toString();
		}
		return coupons(op, json);
	}

	private static boolean isJsonOperation(String op) {
		return op.startsWith("check") || op.equals("newuser") || op.equals("getcoupon")
				|| op.equals("getcouponvalidredeems") || op.startsWith("getlast") || op.equals("getgcmprojectid")
				|| op.equals("updateuser");
	}

	/** The user named by eMMaUserID, else by udid; a new udid gets the next id when create is set. */
	private JSONObject findUser(Map<String, String> params, JSONObject json, boolean create) throws JSONException {
		String udid = json.optString("udid", null);
		Integer id = null;
		if (params.containsKey("eMMaUserID")) id = Integer.valueOf(params.get("eMMaUserID"));
		if ((id == null || !users.containsKey(id)) && udid != null) id = userByUdid.get(udid);
		if ((id == null || !users.containsKey(id)) && create && udid != null) {
			id = users.size() + 1;
			users.put(id, new JSONObject().put("id", id).put("udid", udid).put("info", new JSONObject()));
			userByUdid.put(udid, id);
		}
		JSONObject user = id == null ? null : users.get(id);
		// The token and gcmenabled that updateuser carries are kept on the user for push.
		if (user != null && json.has("token")) {
			user.put("token", json.getString("token"));
		}
		return user;
	}

	/** The first campaign of a kind whose label matches (no label matches one without a label). */
	private String campaign(String kind, String label) throws JSONException {
		JSONArray list = data.optJSONArray(kind);
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject campaign = list.getJSONObject(i);
			String wanted = campaign.optString("label", null);
			if (label == null ? wanted == null : label.equals(wanted)) {
				return withBase(campaign.getJSONObject("answer").toString());
			}
		}
		return kind.equals("strip") ? "{\"status\":404,\"error\":1}" : "{\"error\":\"1\"}";
	}

	private String withBase(String text) {
		return text.replace("{base}", base().replace("/", "\\/"));
	}

	// Coupons: redeem counts are kept per coupon against its MAX_REDEEM.

	private JSONObject coupon(int id) throws JSONException {
		JSONArray list = data.optJSONArray("coupons");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			if (c.getInt("ID") == id) {
				JSONObject copy = new JSONObject(withBase(c.toString()));
				copy.put("CURRENT_REDEEMS", redeems(id));
				return copy;
			}
		}
		return null;
	}

	private int redeems(int id) {
		return couponRedeems.containsKey(id) ? couponRedeems.get(id) : 0;
	}

	private String coupons(String op, JSONObject json) throws JSONException {
		if (op.equals("checkcoupons")) {
			JSONArray all = new JSONArray();
			JSONArray list = data.optJSONArray("coupons");
			for (int i = 0; list != null && i < list.length(); i++) all.put(coupon(list.getJSONObject(i).getInt("ID")));
			return new JSONObject().put("status", 200).put("response", all).toString();
		}
		int id = json.optInt("emma_coupon_id", -1);
		JSONObject coupon = coupon(id);
		if (op.equals("getcoupon")) {
			if (coupon == null) return "{\"status\":404}";
			return new JSONObject().put("status", 214).put("response", coupon).toString();
		}
		if (op.equals("getcouponvalidredeems")) {
			if (coupon == null) return "{\"status\":404}";
			return new JSONObject().put("status", 213).put("response", coupon.getInt("MAX_REDEEM") - redeems(id)).toString();
		}
		if (op.equals("redeemcoupon")) {
			if (coupon == null) return "404";
			if (redeems(id) >= coupon.getInt("MAX_REDEEM")) return "409";
			couponRedeems.put(id, redeems(id) + 1);
			return "200";
		}
		if (op.equals("cancelcoupon")) {
			if (coupon == null) return "404";
			couponRedeems.put(id, Math.max(0, redeems(id) - json.optInt("emma_cancel_count", 1)));
			return "200";
		}
		return "404";
	}

	// Reverse geocoder: the nearest place of the data file's table

	private String geocode(Map<String, String> params) throws JSONException {
		String[] latlng = String.valueOf(params.get("latlng")).split(",");
		JSONArray places = data.optJSONArray("places");
		if (latlng.length != 2 || places == null || places.length() == 0) {
			return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
		}
		double lat = Double.parseDouble(latlng[0]);
		double lng = Double.parseDouble(latlng[1]);
		JSONObject nearest = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			double d = Math.pow(p.getDouble("lat") - lat, 2) + Math.pow(p.getDouble("lng") - lng, 2);
			if (d < best) {
				best = d;
				nearest = p;
			}
		}
		JSONArray results = new JSONArray();
		results.put(result("locality", nearest.getString("city")));
		results.put(result("administrative_area_level_1", nearest.getString("state")));
		results.put(result("country", nearest.getString("country")));
		return new JSONObject().put("status", "OK").put("results", results).toString();
	}

	private static JSONObject result(String type, String name) throws JSONException {
		JSONArray types = new JSONArray().put(type).put("political");
		JSONObject component = new JSONObject().put("long_name", name).put("short_name", name).put("types", types);
		return new JSONObject().put("types", types).put("address_components", new JSONArray().put(component));
	}
}
