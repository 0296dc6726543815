/*
 * Runs the whole flow once against a local gateway. The query hands the package URL to a listener,
 * and the Build and VM values are set so both device checks pass. PatchMain.load then installs the
 * package's hooks. Greeter is the target, and GreetingPatch is the entry class whose @replace
 * method takes over greet. Calls go through XposedBridge.invokeHooked so the hooks apply.
 */
package com.taobao.hotpatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import com.taobao.android.dexposed.XposedBridge;
import com.taobao.hotpatch.util.PatchParser;
import com.taobao.hotpatch.util.WriteHelper;
import com.taobao.hotpatch.util.replace;
import com.taobao.updatecenter.hotpatch.HostParam;
import com.taobao.updatecenter.hotpatch.IPatch;
import com.taobao.updatecenter.hotpatch.PatchCallback;
import com.taobao.updatecenter.hotpatch.PatchMain;
import com.taobao.updatecenter.query.HotPatchBusiness;
import com.taobao.updatecenter.query.HotPatchInfo;
import com.taobao.updatecenter.query.QueryResultListener;

import gateway.HotPatchGateway;

import java.io.File;
import java.lang.reflect.Method;

import mtopsdk.mtop.intf.Mtop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * What an app does: asks the gateway for a patch, loads the package it names, and calls the
 * method that package patches. Run with: mvn -B test -Dtest=HotPatchExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.taobao.updatecenter.hotpatch") // its native library loads
public class HotPatchExample {

	public static class Greeter {
		public String greet(String name) {
			return "Hello, " + name;
		}
	}

	/** The entry class that target/packages/example.apk names. */
	public static class GreetingPatch extends WriteHelper implements IPatch {
		/**
		 * PatchMain.load calls this; parse reads the class's annotations and hooks the methods
		 * they name.
		 */
		@Override
		public void handlePatch(PatchCallback.PatchParam param) {
			new PatchParser(this).parse();
		}

		/**
		 * A nested class needs its $ binary name, and this method's name and parameter types match
		 * Greeter.greet.
		 */
		@replace(className = "com.taobao.hotpatch.HotPatchExample$Greeter")
		public String greet(String name) {
			return "Hi, " + name + " (patched)";
		}
	}

	@Test
	public void run() throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		HotPatchGateway gateway = new HotPatchGateway(new File("src/test/resources/patches.json"));
		System.setProperty(Mtop.GATEWAY_PROPERTY, gateway.start());
		// A one-slot array carries the listener's result out, since captured locals must be
		// effectively final.
		final HotPatchInfo[] update = new HotPatchInfo[1];
		HotPatchBusiness.getInstance().setQueryResult(new QueryResultListener() {
			@Override
			public void notifyToDownload(String group, boolean support, HotPatchInfo info) {
				update[0] = info;
				System.out.println("1. gateway: group " + group + ", url " + info.getPackageUrl() + ", size " + info.getSize());
			}

			@Override
			public void queryNextGroup(String group) {
				System.out.println("1. gateway: no update for group " + group);
			}
		});
		// The assertion after the gateway stops relies on the listener having run by the time this
		// returns.
		HotPatchBusiness.getInstance().queryHotPatchUpdateInfo(app, "4.0.0", "0", "main");
		gateway.stop();
		assertNotNull(update[0]);

		// a device the hook engine supports: Dalvik on Android 4.4
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
		System.setProperty("java.vm.version", "1.6.0");
		HostParam host = new HostParam();
		host.packageName = app.getPackageName();
		host.packageVersion = "4.0.0";
		host.classLoader = app.getClassLoader();
		Method greet = Greeter.class.getMethod("greet", String.class);
		System.out.println("2. before the patch: " + XposedBridge.invokeHooked(greet, new Greeter(), "world"));
		// Runs the entry class with host's values; it returns false if any check refuses the
		// package.
		boolean loaded = PatchMain.load(app, update[0].getPackageUrl(), host);
		System.out.println("3. PatchMain.load: " + loaded);
		assertTrue(loaded);
		// The same call now meets the replace hook, whose result takes the original's place.
		Object patched = XposedBridge.invokeHooked(greet, new Greeter(), "world");
		System.out.println("4. after the patch: " + patched);
		assertEquals("Hi, world (patched)", patched);
	}
}
