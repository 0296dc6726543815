/*
 * Stand-in for the bundle container's listener base class (the container is a host program).
 */
package android.taobao.atlas.runtime;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class BundleLifecycleHandler implements BundleListener {

	@Override
	public void bundleChanged(BundleEvent event) {
	}
}
