/*
 * Stand-in for the bundle container the app runs in (a host program). It holds the bundles and
 * bundle listeners it is given, no more.
 */
package android.taobao.atlas.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osgi.framework.BundleListener;

public class Atlas {
	private static final Atlas instance = new Atlas();
	private final HashMap<String, BundleImpl> bundles = new HashMap<String, BundleImpl>();
	private final List<BundleListener> listeners = new ArrayList<BundleListener>();

	public static Atlas getInstance() {
		return instance;
	}

	public synchronized BundleImpl getBundle(String location) {
		// Always null, because nothing installs bundles in this stub, unlike the real container.
		return bundles.get(location);
	}

	public synchronized void addBundleListener(BundleListener listener) {
		listeners.add(listener);
	}
}
