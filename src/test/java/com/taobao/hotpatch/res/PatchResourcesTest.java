/*
 * Checks PatchResources against built packages. setUp points the app's sourceDir at app.apk and
 * maps two app ids to patch ids, and each test checks what Resources and new activities return.
 * ReplaceResources also installs an InstrumentationHook in the ActivityThread, so tearDown must
 * put the saved one back.
 */
package com.taobao.hotpatch.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.util.SparseArray;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PatchResourcesTest {
	// ids as aapt numbers them in target/packages/app.apk and respatch.apk (package 0x7e)
	static final int TITLE = 0x7f020000;
	/**
	 * Left out of map, so it keeps the app's own value.
	 */
	static final int SUBTITLE = 0x7f020001;
	static final int ACCENT = 0x7f030000;
	/**
	 * Each pair keeps type and entry and changes only the package byte: TITLE 0x7f020000 maps to
	 * 0x7e020000.
	 */
	static final int PATCH_TITLE = 0x7e020000;
	static final int PATCH_ACCENT = 0x7e030000;
	static final String PATCH = new File("target/packages/respatch.apk").getAbsolutePath();

	private Application app;
	private Object instrumentation;
	private final SparseArray<Integer> map = new SparseArray<Integer>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the app's own package, as a device has it
		app.getApplicationInfo().sourceDir = new File("target/packages/app.apk").getAbsolutePath();
		map.put(TITLE, PATCH_TITLE);
		map.put(ACCENT, PATCH_ACCENT);
		instrumentation = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation");
	}

	/** Robolectric's teardown finishes the app's first Instrumentation. */
	@After
	public void tearDown() {
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInstrumentation", instrumentation);
	}

	@Test
	public void injectedResourcesServeMappedIdsFromThePatch() throws Exception {
		// Takes the app's current Resources and the patch path; true means mapped ids now resolve
		// in the patch.
		assertTrue(PatchResources.ReplaceResources(app, app.getResources(), PATCH, map));

		Resources res = app.getResources();
		assertEquals("New title", res.getString(TITLE));
		assertEquals(0xff00ff00, res.getColor(ACCENT));
		assertEquals("Subtitle", res.getString(SUBTITLE));
		assertTrue(ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation")
				instanceof InstrumentationHook);
		// Created after the swap, so it passes through InstrumentationHook: both its resources and
		// its theme's give the patch title.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		assertEquals("New title", activity.getResources().getString(TITLE));
		assertEquals("New title", activity.getTheme().getResources().getString(TITLE));

		// Afterwards, the Resources object fetched while patched serves the old values again.
		PatchResources.unreplaceRes();
		assertEquals("Old title", res.getString(TITLE));
		assertEquals(0xffff0000, res.getColor(ACCENT));
	}

	@Test
	public void emptyPathOrMissingFileChangesNothing() throws Exception {
		Resources res = app.getResources();

		// Refused before anything is swapped, so the same Resources object stays installed.
		assertFalse(PatchResources.ReplaceResources(app, res, "", map));
		assertFalse(PatchResources.ReplaceResources(app, res, "target/packages/missing.apk", map));
		assertSame(res, app.getResources());
	}
}
