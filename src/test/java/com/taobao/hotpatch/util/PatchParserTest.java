/*
 * Runs PatchParser through each patch's handlePatch and calls Shop's and Counter's methods through
 * XposedBridge.invokeHooked, so the hooks that parsing installs apply. ShopPatch covers @findClass
 * fields and the @replace, @before and @after kinds of hook. PlainPatch and BundlePatch are cases
 * that parsing leaves alone for now, so Counter must stay unchanged.
 */
package com.taobao.hotpatch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.taobao.android.dexposed.XposedBridge;
import com.taobao.updatecenter.hotpatch.IPatch;
import com.taobao.updatecenter.hotpatch.PatchCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatchParserTest {
	/**
	 * Binary names with $, as class lookup needs for a nested class.
	 */
	private static final String SHOP = "com.taobao.hotpatch.util.PatchParserTest$Shop";
	private static final String COUNTER = "com.taobao.hotpatch.util.PatchParserTest$Counter";

	public static class Shop {
		public String name(String item) {
			return "shop " + item;
		}

		public int price(int base) {
			return base * 2;
		}

		public String label() {
			return "label";
		}

		public String untouched() {
			return "same";
		}

		public int stock() {
			return 5;
		}
	}

	/** A class the patches below name but do not get to hook. */
	public static class Counter {
		public int next(int n) {
			return n + 1;
		}
	}

	public static class ShopPatch extends WriteHelper implements IPatch {
		/**
		 * Static so the test can read which object the replacement ran for.
		 */
		static Object calledOn;

		// neither stops the fields after it from being filled
		public String note;
		@findClass(className = "demo.Missing")
		public Class<?> missingClass;

		@findClass(className = SHOP)
		public Class<?> shopClass;

		@Override
		public void handlePatch(PatchCallback.PatchParam param) {
			new PatchParser(this).parse();
		}

		@replace(className = SHOP)
		public String name(String item) {
			// mInstance is the object the hooked call was made on.
			calledOn = mInstance;
			return "patched " + item;
		}

		@replace(className = SHOP)
		public int stock() {
			// Sets the result and returns the same value, so either way the call gives 9.
			setResult(9);
			return 9;
		}

		@before(className = SHOP)
		public void price(int base) {
			// The original sees the changed argument: price(10) runs as price(11) and returns 22.
			setArgs(base + 1);
		}

		@after(className = SHOP)
		public String label() {
			// getResult is the original's "label", so the call gives "label!".
			String result = getResult() + "!";
			setResult(result);
			return result;
		}
	}

	/** Not a WriteHelper: its annotations are not parsed. */
	public static class PlainPatch implements IPatch {
		@Override
		public void handlePatch(PatchCallback.PatchParam param) {
			new PatchParser(this).parse();
		}

		@replace(className = COUNTER)
		public int next(int n) {
			return 0;
		}
	}

	/** Its bundle is not loaded, so parsing waits for the bundle to start. */
	public static class BundlePatch extends WriteHelper implements IPatch {
		public String BUNDLE_NAME = "demo.bundle";

		@Override
		public void handlePatch(PatchCallback.PatchParam param) {
			new PatchParser(this).parse();
		}

		@replace(className = COUNTER)
		public int next(int n) {
			return 0;
		}
	}

	private static Object call(Object target, String name, Class<?> type, Object... args) throws Throwable {
		// A null type means a method with no parameters.
		Class<?>[] types = type == null ? new Class<?>[0] : new Class<?>[] {type};
		return XposedBridge.invokeHooked(target.getClass().getMethod(name, types), target, args);
	}

	@Test
	public void parsedPatchFillsClassesAndHooksItsMethods() throws Throwable {
		ShopPatch patch = new ShopPatch();
		patch.handlePatch(null);
		Shop shop = new Shop();

		assertSame(Shop.class, patch.shopClass);
		assertEquals("patched tea", call(shop, "name", String.class, "tea"));
		assertSame(shop, ShopPatch.calledOn);
		assertEquals(9, call(shop, "stock", null));
		assertEquals(22, call(shop, "price", int.class, 10));
		assertEquals("label!", call(shop, "label", null));
		// untouched is not declared in ShopPatch, so it has no hook and the original runs.
		assertEquals("same", call(shop, "untouched", null));
	}

	@Test
	public void patchesThatAreNotParsedNowLeaveMethodsAlone() throws Throwable {
		new PlainPatch().handlePatch(null);
		new BundlePatch().handlePatch(null);

		// Counter.next(3) still gives the original's 3 + 1.
		assertEquals(4, call(new Counter(), "next", int.class, 3));
	}
}
