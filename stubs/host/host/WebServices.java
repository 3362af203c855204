/*
 * Host stand-in for the web services the dashboard calls, which can't be reached from here: World
 * Weather Online's feed/weather.ashx and Discogs' database/search, masters and the images those masters name. One
 * HTTP server on 127.0.0.1:80; the JVM setting -Djdk.net.hosts.file=stubs/hosts points the
 * services' host names at it, so the URLs in the code stay as they are.
 *
 * Weather rule: the temperature in Celsius is 27 at the equator, less 0.45 per degree of latitude,
 * plus a seasonal swing of |latitude| / 6 that is warmest at the hemisphere's midsummer (15 July in
 * the north, 15 January in the south) and coldest half a year later; Fahrenheit is worked out from
 * the rounded Celsius value.
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebServices {
	private static HttpServer sServer;
	private static final String DISCOGS = "http://api.discogs.com";
	private static final String WEATHER = "http://free.worldweatheronline.com";
	private static final String WEATHER_ICON = "/images/wsymbol_0001_sunny.png";

	/** Starts the server once per JVM. */
	public static synchronized void start() throws IOException {
		if (sServer != null) return;
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		sServer.createContext("/", WebServices::handle);
		sServer.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/feed/weather.ashx")) {
				send(exchange, 200, "application/json", weather(query.get("q")).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/database/search")) {
				// No token or key is checked here, whereas Discogs requires authentication for
				// database/search.
				send(exchange, 200, "application/json", search(query.get("q")).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/masters/")) {
				JsonObject master = master(path.substring("/masters/".length()));
				send(exchange, master.has("images") ? 200 : 404, "application/json", master.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals(WEATHER_ICON)) {
				send(exchange, 200, "image/png", data("/web/weather.png"));
			} else if (path.matches("/images/\\d+\\.png") && master(path.replaceAll("\\D", "")).has("images")) {
				send(exchange, 200, "image/png", data("/web/cover.png"));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	public static JsonObject weather(String q) {
		JsonObject data = new JsonObject();
		double lat, lon;
		try {
			String[] parts = q.split(",");
			lat = Double.parseDouble(parts[0]);
			lon = Double.parseDouble(parts[1]);
			if (parts.length != 2 || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException();
		} catch (RuntimeException e) {
			JsonArray error = new JsonArray();
			JsonObject msg = new JsonObject();
			msg.addProperty("msg", "Unable to find any matching weather location to the query submitted!");
			error.add(msg);
			data.add("error", error);
			return wrap(data);
		}
		int day = LocalDate.now().getDayOfYear();
		int midsummer = lat >= 0 ? 196 : 15;
		double celsius = 27 - 0.45 * Math.abs(lat) + Math.abs(lat) / 6 * Math.cos(2 * Math.PI * (day - midsummer) / 365.0);
		long c = Math.round(celsius);
		JsonObject current = new JsonObject();
		current.addProperty("temp_C", String.valueOf(c));
		current.addProperty("temp_F", String.valueOf(Math.round(c * 9 / 5.0 + 32)));
		JsonArray icon = new JsonArray();
		JsonObject value = new JsonObject();
		value.addProperty("value", WEATHER + WEATHER_ICON);
		icon.add(value);
		current.add("weatherIconUrl", icon);
		JsonArray conditions = new JsonArray();
		conditions.add(current);
		data.add("current_condition", conditions);
		return wrap(data);
	}

	private static JsonObject wrap(JsonObject data) {
		JsonObject root = new JsonObject();
		root.add("data", data);
		return root;
	}

	/** Masters whose artist and title hold every word of q. */
	static JsonObject search(String q) throws IOException {
		List<String> wanted = words(q == null ? "" : q);
		JsonArray results = new JsonArray();
		for (String[] master : catalog()) {
			if (!wanted.isEmpty() && words(master[1] + " " + master[2]).containsAll(wanted)) {
				JsonObject result = new JsonObject();
				result.addProperty("id", Integer.parseInt(master[0]));
				result.addProperty("title", master[1] + " - " + master[2]);
				result.addProperty("type", "master");
				results.add(result);
			}
		}
		JsonObject pagination = new JsonObject();
		pagination.addProperty("items", results.size());
		// per_page is fixed at 1 and only the first match is returned, whatever per_page or page
		// the request asks for. Discogs' own search pages results 50 to a page by default and
		// honours both parameters.
		pagination.addProperty("per_page", 1);
		JsonObject root = new JsonObject();
		root.add("pagination", pagination);
		JsonArray page = new JsonArray();
		if (results.size() > 0) page.add(results.get(0));
		root.add("results", page);
		return root;
	}

	static JsonObject master(String id) throws IOException {
		JsonObject root = new JsonObject();
		for (String[] master : catalog()) {
			if (master[0].equals(id)) {
				root.addProperty("id", Integer.parseInt(id));
				root.addProperty("title", master[2]);
				JsonArray images = new JsonArray();
				JsonObject image = new JsonObject();
				image.addProperty("type", "primary");
				image.addProperty("uri", DISCOGS + "/images/" + id + ".png");
				images.add(image);
				root.add("images", images);
				return root;
			}
		}
		root.addProperty("message", "Release not found.");
		return root;
	}

	private static List<String[]> catalog() throws IOException {
		List<String[]> masters = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				WebServices.class.getResourceAsStream("/web/catalog.txt"), StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) masters.add(line.split("\\|"));
		}
		reader.close();
		return masters;
	}

	private static List<String> words(String text) {
		List<String> words = new ArrayList<String>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
		words.removeIf(String::isEmpty);
		return words;
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	private static byte[] data(String name) throws IOException {
		InputStream in = WebServices.class.getResourceAsStream(name);
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
