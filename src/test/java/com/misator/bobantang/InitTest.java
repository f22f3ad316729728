/*
 * Checks the Init launch screen. On first use a four-image tutorial gallery appears, and tapping
 * its last image starts RefreshService and the board. Later launches open the board after a delay,
 * and Enter skips that wait. A stored app version older than the installed one clears both
 * preference stores.
 */
package com.misator.bobantang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

	private Gallery gallery(Init init) {
		RelativeLayout layout = (RelativeLayout) init.findViewById(R.id.init_layout);
		return (Gallery) layout.getChildAt(layout.getChildCount() - 1);
	}

	@Test
	public void firstUseShowsTutorialAndLastImageOpensBoard() throws Exception {
		Init init = Robolectric.buildActivity(Init.class).setup().get();
		Gallery gallery = gallery(init);
		// The gallery starts invisible and becomes visible later, so the test waits for it instead
		// of checking at once.
		assertEquals(View.INVISIBLE, gallery.getVisibility());
		assertEquals(4, gallery.getAdapter().getCount());
		assertTrue(Host.waitFor(() -> gallery.getVisibility() == View.VISIBLE));
		// Tapping position 2 must leave the screen open; only position 3, the last image, leaves
		// it.
		gallery.performItemClick(null, 2, 2);
		assertFalse(init.isFinishing());
		gallery.performItemClick(null, 3, 3);
		assertTrue(init.isFinishing());
		Intent next = shadowOf(init).getNextStartedActivity();
		assertEquals(RefreshService.class.getName(), shadowOf(init).getNextStartedService().getComponent().getClassName());
		assertEquals(BBT.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void laterLaunchOpensBoardAfterDelay() throws Exception {
		// The stored version matches the installed one and first_use is false, so no tutorial
		// appears and only the delayed start remains.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("app_version", "2.0").putBoolean("first_use", false).commit();
		Init init = Robolectric.buildActivity(Init.class).setup().get();
		assertTrue(Host.waitFor(init::isFinishing));
		assertEquals(BBT.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void enterOpensBoardAtOnce() {
		Init init = Robolectric.buildActivity(Init.class).setup().get();
		((RelativeLayout) init.findViewById(R.id.init_layout)).getChildAt(1).performClick(); // "进入"
		assertTrue(init.isFinishing());
		assertEquals(BBT.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void screenLeftOrRestartedDuringTheDelayOpensNoOtherBoard() throws Exception {
		ActivityController<Init> first = Robolectric.buildActivity(Init.class).setup();
		assertTrue(Host.waitFor(() -> gallery(first.get()).getVisibility() == View.VISIBLE));
		// The first screen is left and brought back while its delay runs, and a second Init is
		// entered by hand.
		first.pause().stop().restart().resume();
		Init later = Robolectric.buildActivity(Init.class).setup().get();
		later.Enter(null);
		assertEquals(BBT.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
		// After waiting past the delay, no further board start may be queued on the entered
		// screen, and the first screen must still be open.
		Host.idle(2500);
		assertNull(shadowOf(later).getNextStartedActivity());
		assertFalse(first.get().isFinishing());
	}

	@Test
	public void newVersionWipesBothStores() {
		Context app = RuntimeEnvironment.getApplication();
		// Version 1.0 in both stores marks an upgrade: notshow must be cleared, SP must record
		// 2.0, and first_use must read as true again.
		app.getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putString("app_version", "1.0")
				.putBoolean("notshow", true).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_version", "1.0")
				.putBoolean("first_use", false).commit();
		Robolectric.buildActivity(Init.class).setup();
		assertFalse(app.getSharedPreferences("SP", Context.MODE_PRIVATE).getBoolean("notshow", false));
		assertEquals("2.0", app.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("app_version", ""));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_use", true));
	}
}
