/*
 * Stand-in for a bundle of the bundle container the app runs in (a host program).
 */
package android.taobao.atlas.framework;

public class BundleImpl {
	private ClassLoader classLoader;

	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
