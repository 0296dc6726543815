/*
 * Tests PatchMain.load on built packages, and Callback.callAll directly. load must pass the device
 * checks, find the native library, match host's packageVersion and find entry classes, and it logs
 * a reason under HOTPATCH for each refusal. RecordingPatch is an entry class that records the
 * param it is given. Build.VERSION.SDK_INT and java.vm.version are global, so setUp saves them and
 * tearDown restores them.
 */
package com.taobao.updatecenter.hotpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PatchMainTest {
	// Robolectric turns System.loadLibrary into a no-op in instrumented packages, as a device
	// with the hook engine's native library would load it
	private static final String NATIVE_LIBRARY = "com.taobao.updatecenter.hotpatch";
	/**
	 * Set by RecordingPatch when load runs it; reset in setUp so that a refused load leaves it
	 * null.
	 */
	private static PatchCallback.PatchParam received;

	public static class RecordingPatch implements IPatch {
		@Override
		public void handlePatch(PatchCallback.PatchParam param) {
			received = param;
		}
	}

	private Application app;
	private HostParam host;
	private int sdk;
	private String vmVersion;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host = new HostParam();
		host.packageName = "demo.host";
		host.packageVersion = "4.0.1";
		host.packageTtid = "700000";
		host.classLoader = app.getClassLoader();
		received = null;
		sdk = Build.VERSION.SDK_INT;
		vmVersion = System.getProperty("java.vm.version");
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		System.setProperty("java.vm.version", vmVersion);
	}

	/**
	 * 19 lies in 9..19 and "1.6.0" starts with "1.", so both device checks pass.
	 */
	private void dalvikDevice() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
		System.setProperty("java.vm.version", "1.6.0");
	}

	private boolean load(String name) {
		return PatchMain.load(app, "target/packages/" + name + ".apk", host);
	}

	private static void assertLogged(String reason) {
		// Any HOTPATCH line that contains the reason counts, so messages may carry more text.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HOTPATCH")) {
			if (item.msg.contains(reason)) {
				return;
			}
		}
		throw new AssertionError("not logged: " + reason);
	}

	@Test
	@Config(instrumentedPackages = NATIVE_LIBRARY)
	public void loadCallsEachEntryClassWithTheHostsParam() {
		dalvikDevice();

		assertTrue(load("patch"));

		assertSame(app, received.context);
		assertSame(app.getClassLoader(), received.classLoader);
		assertEquals("demo.host", received.packageName);
		assertEquals("4.0.1", received.packageVersion);
		assertEquals("700000", received.packageTtid);
		// patch.apk also names demo.Unknown; that class is logged as missing, yet load still
		// succeeds.
		assertLogged("class not found : demo.Unknown");
	}

	@Test
	@Config(instrumentedPackages = NATIVE_LIBRARY)
	public void loadRefusesWhatItCannotPatch() {
		// Without dalvikDevice, the runner's own SDK and VM values fail the device check.
		assertFalse(load("patch"));
		assertLogged("device not suppot");

		dalvikDevice();
		// patch.apk loads for 4.0.1, so a different host version is refused.
		host.packageVersion = "4.1.0";
		assertFalse(load("patch"));
		assertLogged("version not match");
		host.packageVersion = "4.0.1";
		assertFalse(load("missing"));
		assertLogged("File does not exist");
		assertFalse(load("noentry"));
		assertLogged("patch entry not found");
		assertFalse(load("badentry"));
		assertLogged("All class not found");
		// None of the refused loads ran an entry class.
		assertNull(received);
	}

	@Test
	public void loadFailsWithoutTheNativeLibrary() {
		dalvikDevice();

		assertFalse(load("patch"));
		assertLogged("load lib failed");
	}

	@Test
	public void callAllSucceedsWhenAnyCallbackDoes() {
		ReadWriteSet<PatchCallback> callbacks = new ReadWriteSet<PatchCallback>();
		callbacks.add(new PatchCallback() {
			@Override
			public void handlePatch(PatchParam param) {
				throw new IllegalStateException("broken patch");
			}
		});
		// The throwing callback is caught: callAll returns false rather than propagating the
		// exception.
		assertFalse(Callback.callAll(new PatchCallback.PatchParam(callbacks)));

		// The throwing callback stays first in the set; true shows that callAll goes on past it
		// and that one success is enough.
		callbacks.add(new IPatch.Wrapper(new RecordingPatch()));
		PatchCallback.PatchParam param = new PatchCallback.PatchParam(callbacks);
		Object value = new Object();
		param.setObjectExtra("key", value);
		assertTrue(Callback.callAll(param));
		assertSame(param, received);
		assertSame(value, received.getObjectExtra("key"));
		assertNull(received.getObjectExtra("other"));
	}
}
