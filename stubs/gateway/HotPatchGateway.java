/*
 * Stand-in for the update gateway: serves the hot-patch query on this machine from a JSON file of
 * patches, {"GROUP": [{"mainVersion": ..., "patchVersion": ..., "packageUrl": ..., "size": ...}]}.
 * A group it holds is supported; the update is the newest patch for the request's main version
 * above its patch version, if there is one.
 */
package gateway;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class HotPatchGateway {
	private static final String API = "mtop.taobao.client.getHotPatchUpdate";
	private static final String VERSION = "2.0";

	private final JsonObject groups;
	private HttpServer server;

	public HotPatchGateway(File patchFile) throws IOException {
		groups = JsonParser.parseString(Files.readString(patchFile.toPath())).getAsJsonObject();
	}

	/** Starts serving on the loopback address, at a free port; returns the gateway's address. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/gw", this::handle);
		server.start();
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/gw";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		JsonObject reply = new JsonObject();
		int status = HttpURLConnection.HTTP_OK;
		if (!API.equals(query.get("api")) || !VERSION.equals(query.get("v"))) {
			status = HttpURLConnection.HTTP_NOT_FOUND;
			reply.addProperty("ret", "API_NOT_FOUND");
		} else {
			try {
				reply.add("data", answer(JsonParser.parseString(query.get("data")).getAsJsonObject()));
				reply.addProperty("ret", "SUCCESS");
			} catch (RuntimeException e) {
				status = HttpURLConnection.HTTP_BAD_REQUEST;
				reply.addProperty("ret", "PARAM_ERROR");
			}
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Throws for a request without a main version or a numeric patch version. */
	private JsonObject answer(JsonObject request) {
		String mainVersion = request.get("mainVersion").getAsString();
		long patchVersion = Long.parseLong(request.get("patchVersion").getAsString());
		JsonElement group = request.get("group");
		JsonObject data = new JsonObject();
		if (group == null || !groups.has(group.getAsString())) {
			data.addProperty("useSupport", "false");
			return data;
		}
		data.addProperty("useSupport", "true");
		JsonObject newest = null;
		for (JsonElement element : groups.getAsJsonArray(group.getAsString())) {
			JsonObject patch = element.getAsJsonObject();
			long version = patch.get("patchVersion").getAsLong();
			if (mainVersion.equals(patch.get("mainVersion").getAsString()) && version > patchVersion
					&& (newest == null || version > newest.get("patchVersion").getAsLong())) {
				newest = patch;
			}
		}
		if (newest != null) {
			JsonObject updateInfo = new JsonObject();
			updateInfo.add("packageUrl", newest.get("packageUrl"));
			updateInfo.add("size", newest.get("size"));
			data.add("updateInfo", updateInfo);
		}
		return data;
	}
}
