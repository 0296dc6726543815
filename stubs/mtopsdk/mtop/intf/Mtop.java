/*
 * Stand-in for the gateway client. The gateway's address is the system property
 * "mtop.gateway" (e.g. http://127.0.0.1:PORT/gw); README names it.
 */
package mtopsdk.mtop.intf;

import android.content.Context;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class Mtop {
	public static final String GATEWAY_PROPERTY = "mtop.gateway";

	public static Mtop instance(Context context) {
		// Each call returns a new instance and ignores the context and ttid, whereas the real
		// client hands out one shared instance per instance id.
		return new Mtop();
	}

	public static Mtop instance(Context context, String ttid) {
		return new Mtop();
	}

	public MtopBuilder build(IMTOPDataObject request, String ttid) {
		return new MtopBuilder(request, ttid, System.getProperty(GATEWAY_PROPERTY));
	}
}
