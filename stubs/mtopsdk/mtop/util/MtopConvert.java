/*
 * Stand-in for the gateway client's reply converter; Gson maps the JSON.
 */
package mtopsdk.mtop.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;

import mtopsdk.mtop.domain.BaseOutDo;

public class MtopConvert {

	/** Null for no body or one that does not map to the class. */
	public static BaseOutDo jsonToOutputDO(byte[] json, Class<? extends BaseOutDo> outClass) {
		if (json == null) {
			return null;
		}
		try {
			return new Gson().fromJson(new String(json, StandardCharsets.UTF_8), outClass);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
