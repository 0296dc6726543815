/*
 * Stand-in for the gateway client's request: one HTTP GET to the gateway carrying the request
 * object's API name, version, ttid and, as JSON, its data fields.
 */
package mtopsdk.mtop.intf;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopResponse;

public class MtopBuilder {
	private final IMTOPDataObject request;
	private final String ttid;
	private final String gateway;

	MtopBuilder(IMTOPDataObject request, String ttid, String gateway) {
		this.request = request;
		this.ttid = ttid;
		this.gateway = gateway;
	}

	/** GET is the only method there is. */
	public MtopBuilder reqMethod(MethodEnum method) {
		// The argument is ignored, whereas the real builder keeps it to choose the HTTP method of
		// the call.
		return this;
	}

	public MtopResponse syncRequest() {
		JsonObject fields = new Gson().toJsonTree(request).getAsJsonObject();
		JsonObject data = new JsonObject();
		for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
			if (!field.getKey().equals(field.getKey().toUpperCase())) {
				data.add(field.getKey(), field.getValue());
			}
		}
		// Only the API name, version, ttid and data fields are sent, with no signature or device
		// parameters as the real client adds; an unset gateway property yields a malformed URL,
		// which ends in NETWORK_ERROR.
		String query = "api=" + encode(fields.get("API_NAME")) + "&v=" + encode(fields.get("VERSION"))
				+ "&ttid=" + URLEncoder.encode(ttid, StandardCharsets.UTF_8)
				+ "&data=" + URLEncoder.encode(data.toString(), StandardCharsets.UTF_8);
		byte[] body;
		int status;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(gateway + "?" + query).openConnection();
			status = conn.getResponseCode();
			InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(out);
				in.close();
			}
			body = out.toByteArray();
		} catch (IOException e) {
			return new MtopResponse(0, MtopResponse.NETWORK_ERROR, null);
		}
		try {
			String ret = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
					.getAsJsonObject().get("ret").getAsString();
			return new MtopResponse(status, ret, body);
		} catch (RuntimeException e) {
			return new MtopResponse(status, MtopResponse.SDK_ERROR, body);
		}
	}

	private static String encode(JsonElement value) {
		return value == null ? "" : URLEncoder.encode(value.getAsString(), StandardCharsets.UTF_8);
	}
}
