/*
 * Stand-in for the gateway client's reply: the HTTP status, the reply's ret code and its body.
 * The checks below read the ret code the gateway sent, or the one the client set when it got no
 * usable reply (NETWORK_ERROR, SDK_ERROR).
 */
package mtopsdk.mtop.domain;

import java.net.HttpURLConnection;

public class MtopResponse {
	public static final String SUCCESS = "SUCCESS";
	public static final String NETWORK_ERROR = "NETWORK_ERROR";
	public static final String SDK_ERROR = "SDK_ERROR";

	private final int responseCode;
	private final String retCode;
	private final byte[] bytedata;

	public MtopResponse(int responseCode, String retCode, byte[] bytedata) {
		this.responseCode = responseCode;
		this.retCode = retCode;
		this.bytedata = bytedata;
	}

	public byte[] getBytedata() {
		return bytedata;
	}

	public boolean isApiSuccess() {
		return responseCode == HttpURLConnection.HTTP_OK && SUCCESS.equals(retCode);
	}

	public boolean isSessionInvalid() {
		return "SESSION_INVALID".equals(retCode);
	}

	public boolean isSystemError() {
		return "SYSTEM_ERROR".equals(retCode) || responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR;
	}

	public boolean isNetworkError() {
		return NETWORK_ERROR.equals(retCode);
	}

	public boolean isExpiredRequest() {
		return "EXPIRED_REQUEST".equals(retCode);
	}

	public boolean is41XResult() {
		return responseCode >= 410 && responseCode < 420;
	}

	public boolean isApiLockedResult() {
		return "API_LOCKED".equals(retCode);
	}

	public boolean isMtopSdkError() {
		return SDK_ERROR.equals(retCode);
	}
}
