package io.dcloud.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the servers the launcher names (service.example, stream.example). The app
 * reaches it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort); every answer is
 * computed from the sample apps in stubs/sampleapps and the launcher version in
 * stubs/launcher.json. Statistics requests are recorded.
 */
public class StubServer implements HttpHandler {
	private static StubServer sInstance;

	private final File mApps = new File("stubs/sampleapps");
	private final File mLauncher = new File("stubs/launcher.json");
	/** The statistics requests received, as path?query. */
	public final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());
	/** While set, every request fails with 503. */
	public volatile boolean offline;

	/** Starts the server once, on 127.0.0.1 at the port http.proxyPort names. */
	public static synchronized StubServer start() throws IOException {
		if (sInstance == null) {
			sInstance = new StubServer();
			int port = Integer.parseInt(System.getProperty("http.proxyPort", "18765"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", sInstance);
			server.start();
		}
		return sInstance;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		Map<String, String> query = parseQuery(uri.getRawQuery());
		byte[] body = null;
		try {
			if (!offline) {
				body = answer(host, uri.getPath(), query, uri.getRawPath() + "?" + uri.getRawQuery());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int code = offline ? 503 : body == null ? 404 : 200;
		exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private byte[] answer(String host, String path, Map<String, String> query, String request) throws Exception {
		String appid = query.get("appid");
		File app = appid == null ? null : new File(mApps, appid);
		boolean knownApp = app != null && new File(app, "manifest.json").isFile();
		if ("service.example".equals(host)) {
			if (path.equals("/apps/list")) {
				return utf8(appList());
			}
			if (path.equals("/check/update") && "native".equals(query.get("type"))) {
				return utf8(launcherUpdate(query.get("version")));
			}
			if (path.equals("/resource/icon") && knownApp) {
				return Files.readAllBytes(new File(app, "icon.png").toPath());
			}
		} else if ("stream.example".equals(host)) {
			if (path.equals("/resource/stream") && knownApp) {
				return utf8(appStreamJson(appid));
			}
			if (path.equals("/resource/index.zip") && knownApp) {
				return zip(app, "index.html", "manifest.json");
			}
			if (path.startsWith("/files/")) {
				File file = new File(mApps, path.substring("/files/".length()));
				return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			}
			if (path.equals("/check/update") && knownApp) {
				return utf8(appUpdate(appid, query.get("version")));
			}
			if (path.startsWith("/collect/")) {
				statistics.add(request);
				return utf8("{\"ret\":0}");
			}
		}
		if (path.equals("/resource/wgt") && knownApp) {
			return zip(app, app.list());
		}
		return null;
	}

	private JSONObject manifest(String appid) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(mApps, appid + "/manifest.json").toPath()),
				StandardCharsets.UTF_8));
	}

	/** appid -> name, summary, version, url, sortindex (the appid) and size (bytes, as a string). */
	private String appList() throws Exception {
		JSONObject list = new JSONObject();
		for (String appid : mApps.list()) {
			JSONObject manifest = manifest(appid);
			long size = 0;
			for (File file : new File(mApps, appid).listFiles()) {
				size += file.length();
			}
			list.put(appid, new JSONObject()
					.put("name", manifest.optString("name"))
					.put("summary", manifest.optString("description"))
					.put("version", manifest.optString("version"))
					.put("url", "http://stream.example/files/" + appid + "/index.html")
					.put("sortindex", appid)
					.put("size", String.valueOf(size)));
		}
		return list.toString();
	}

	/**
	 * The main page is index.html, with manifest.json in its index.zip and icon.png fetched on its
	 * own; each other .html file is a page; any other file is an idle resource.
	 */
	private String appStreamJson(String appid) throws Exception {
		JSONObject pages = new JSONObject();
		JSONArray idle = new JSONArray();
		String[] files = new File(mApps, appid).list();
		java.util.Arrays.sort(files);
		for (String name : files) {
			if (name.endsWith(".html") && !name.equals("index.html")) {
				pages.put(name.substring(0, name.length() - ".html".length()),
						new JSONObject().put("href", name).put("resources", new JSONArray()));
			} else if (!name.equals("index.html") && !name.equals("manifest.json") && !name.equals("icon.png")) {
				idle.put(name);
			}
		}
		JSONObject index = new JSONObject().put("href", "index.html")
				.put("resources", new JSONArray().put("manifest.json").put("icon.png"))
				.put("zip", "http://stream.example/resource/index.zip?appid=" + appid);
		return new JSONObject().put("rooturl", "http://stream.example/files/" + appid + "/")
				.put("index", index).put("pages", pages)
				.put("idle", new JSONObject().put("resources", idle)).toString();
	}

	private String launcherUpdate(String version) throws Exception {
		JSONObject launcher = new JSONObject(new String(Files.readAllBytes(mLauncher.toPath()), StandardCharsets.UTF_8));
		if (compareVersions(launcher.getString("version"), version) <= 0) {
			return "{\"status\":0}";
		}
		return new JSONObject().put("status", 1).put("version", launcher.getString("version"))
				.put("desc", launcher.optString("desc")).put("url", launcher.getString("url")).toString();
	}

	/** A newer sample version is an update of type 0: the whole package replaces www. */
	private String appUpdate(String appid, String version) throws Exception {
		String current = manifest(appid).getString("version");
		if (compareVersions(current, version) <= 0) {
			return "{\"status\":0}";
		}
		return new JSONObject().put("status", 1).put("type", 0).put("version", current)
				.put("url", "http://stream.example/resource/wgt?appid=" + appid).toString();
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int diff = number(x, i) - number(y, i);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private byte[] zip(File folder, String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(Files.readAllBytes(new File(folder, name).toPath()));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}
}
