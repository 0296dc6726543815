/*
 * Runs HotPatchBusiness.queryHotPatchUpdateInfo against a local gateway serving patches.json and
 * records each listener call as one line in told. Each case checks the whole list: one update, a
 * move to the next group, an unserved group, or replies that call neither method.
 */
package com.taobao.updatecenter.query;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import gateway.HotPatchGateway;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mtopsdk.mtop.intf.Mtop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotPatchBusinessTest {
	/**
	 * Cleared before each query, so each returned list holds only that query's calls.
	 */
	private final List<String> told = new ArrayList<String>();
	private HotPatchGateway gateway;
	private Application app;

	@Before
	public void setUp() throws Exception {
		gateway = new HotPatchGateway(new File("src/test/resources/patches.json"));
		System.setProperty(Mtop.GATEWAY_PROPERTY, gateway.start());
		app = RuntimeEnvironment.getApplication();
		HotPatchBusiness.getInstance().setQueryResult(new QueryResultListener() {
			@Override
			public void notifyToDownload(String group, boolean support, HotPatchInfo info) {
				// An unserved group's null info leaves out the url and size.
				told.add(group + " " + support + (info == null ? "" : " " + info.getPackageUrl() + " " + info.getSize()));
			}

			@Override
			public void queryNextGroup(String group) {
				told.add("next " + group);
			}
		});
	}

	@After
	public void tearDown() {
		gateway.stop();
		// The singleton keeps its ttid across tests, so it is reset for later ones.
		HotPatchBusiness.getInstance().setTtid(null);
	}

	private List<String> query(String mainVersion, String patchVersion, String group) {
		told.clear();
		HotPatchBusiness.getInstance().queryHotPatchUpdateInfo(app, mainVersion, patchVersion, group);
		return told;
	}

	@Test
	public void updateIsToldToTheListener() {
		assertEquals(Arrays.asList("main true target/packages/example.apk 654"), query("4.0.0", "0", "main"));
	}

	@Test
	public void noUpdateMovesOnAndAnUnknownGroupIsNotSupported() {
		// With patch version 2 there is no update for main, so only queryNextGroup is told.
		assertEquals(Arrays.asList("next main"), query("4.0.0", "2", "main"));
		assertEquals(Arrays.asList("games false"), query("4.0.0", "0", "games"));
	}

	@Test
	public void emptyUrlSizeZeroAndErrorRepliesTellNothing() {
		assertEquals(Collections.emptyList(), query("4.0.0", "0", "fonts"));
		assertEquals(Collections.emptyList(), query("4.1.0", "0", "fonts"));
		assertEquals(Collections.emptyList(), query(null, "0", "main"));
		// With the gateway down the request fails, and the listener hears nothing.
		gateway.stop();
		assertEquals(Collections.emptyList(), query("4.0.0", "0", "main"));
	}

	@Test
	public void ttidIsUsedWhenSet() {
		HotPatchBusiness.getInstance().setTtid("700000");

		assertEquals(Arrays.asList("main true target/packages/example.apk 654"), query("4.0.0", "0", "main"));
	}
}
