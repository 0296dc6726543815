/*
 * Checks ResReplacer on framework ids only. call() goes through XposedBridge.invokeHooked, so the
 * hooks that ReplaceResources installs run as they would on a device. Mapped ids give patch
 * values, unmapped ones give their own, and unreplaceRes restores the originals.
 */
package com.taobao.hotpatch.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.taobao.android.dexposed.XposedBridge;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResReplacerTest {
	private final Resources res = RuntimeEnvironment.getApplication().getResources();
	private final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

	/**
	 * toString lets text and colors compare as strings: an int color of 0xff00ff00 becomes
	 * "-16711936".
	 */
	private Object call(String getter, int id) throws Throwable {
		Method method = Resources.class.getMethod(getter, int.class);
		return XposedBridge.invokeHooked(method, res, id).toString();
	}

	@Test
	public void hookedGettersServeMappedIdsFromThePatch() throws Throwable {
		map.put(android.R.string.ok, PatchResourcesTest.PATCH_TITLE);
		map.put(android.R.color.black, PatchResourcesTest.PATCH_ACCENT);

		assertTrue(ResReplacer.ReplaceResources(RuntimeEnvironment.getApplication(), res,
				PatchResourcesTest.PATCH, map));

		assertEquals("New title", call("getText", android.R.string.ok));
		assertEquals(String.valueOf(0xff00ff00), call("getColor", android.R.color.black));
		// cancel is unmapped, so it keeps its framework text.
		assertEquals("Cancel", call("getText", android.R.string.cancel));

		ResReplacer.unreplaceRes();
		assertEquals("OK", call("getText", android.R.string.ok));
		assertEquals(String.valueOf(0xff000000), call("getColor", android.R.color.black));
	}

	@Test
	public void styledAttributesReferringToMappedIdsGetThePatchValue() throws Throwable {
		Resources.Theme theme = res.newTheme();
		theme.applyStyle(android.R.style.Theme_Material_Light, true);
		TypedArray styled = theme.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
		// The id the theme gives colorBackground, as a view would read it; mapping this id patches
		// that attribute.
		int background = styled.getResourceId(0, 0);
		map.put(background, PatchResourcesTest.PATCH_ACCENT);
		assertTrue(ResReplacer.ReplaceResources(RuntimeEnvironment.getApplication(), res,
				PatchResourcesTest.PATCH, map));

		// a view passes the id it reads to its Resources
		Object id = XposedBridge.invokeHooked(
				TypedArray.class.getMethod("getResourceId", int.class, int.class), styled, 0, 0);
		assertEquals(String.valueOf(0xff00ff00), call("getColor", (Integer) id));
		// TypedArray.getColor on the styled array must give the patch value too, without asking
		// Resources by id.
		assertEquals(0xff00ff00, XposedBridge.invokeHooked(
				TypedArray.class.getMethod("getColor", int.class, int.class), styled, 0, 0));
	}

	@Test
	public void emptyPathOrMissingFileIsRefused() throws Exception {
		assertFalse(ResReplacer.ReplaceResources(RuntimeEnvironment.getApplication(), res, "", map));
		assertFalse(ResReplacer.ReplaceResources(RuntimeEnvironment.getApplication(), res,
				"target/packages/missing.apk", map));
	}
}
