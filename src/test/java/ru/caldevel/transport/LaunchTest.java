/*
 * Checks that launching the app with the demo screen off opens StartActivity with its register
 * view, and saves a screenshot.
 */
package ru.caldevel.transport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** J1: the app started from its launcher reaches the start screen (also the README's start command). */
public class LaunchTest extends AppTestBase {
	@Test
	public void launcherOpensStartScreen() throws Exception {
		// The demo screen is turned off so that launch returns StartActivity.
		TransportHelper.setShowDemoScreen(false);
		Activity start = launch();
		assertTrue(start instanceof StartActivity);
		assertNotNull(start.findViewById(R.id.tvRegister));
		screenshot(start, "start");
	}

}
