/*
 * Robolectric tests of the settings screens Setting_2 and Setting. Each test binds the service
 * through Host before building a screen, then finds the preferences in the fragment that sits in
 * android.R.id.content. The tests check the default summaries, and check that changing station,
 * direction or the enable box sets push tags and stopped state, which JPushInterface keeps and
 * reports back. They also check that an empty ringtone is stored with its own summary and that the
 * screen survives recreation.
 */
package com.misator.bobantang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * The preference fragment is the one placed in android.R.id.content; every preference lookup
	 * goes through it.
	 */
	private static PreferenceFragment fragment(Setting_2 screen) {
		return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void settingsShowChoicesAndSetPushTags() {
		Host.bindService();
		Setting_2 screen = Robolectric.buildActivity(Setting_2.class).setup().get();
		ListPreference station = (ListPreference) fragment(screen).findPreference("setting_station");
		ListPreference direction = (ListPreference) fragment(screen).findPreference("setting_direction");
		assertEquals("北二总站", station.getSummary().toString());
		assertEquals("往正门方向", direction.getSummary().toString());

		// The expected tags read as the direction value followed by the station value: station 5
		// with the starting direction gives 15, and direction 0 then gives 05.
		station.setValue("5");
		assertEquals(screen.getResources().getStringArray(R.array.station)[5], station.getSummary().toString());
		assertEquals(Collections.singleton("15"), JPushInterface.getTags());
		direction.setValue("0");
		assertEquals("往北二方向", direction.getSummary().toString());
		assertEquals(Collections.singleton("05"), JPushInterface.getTags());

		CheckBoxPreference enable = (CheckBoxPreference) fragment(screen).findPreference("setting_enable");
		// Checking the box must resume push and keep tag 05. Unchecking it must stop push and
		// replace the tags with 999.
		enable.setChecked(true);
		assertFalse(JPushInterface.isPushStopped(screen));
		assertEquals(Collections.singleton("05"), JPushInterface.getTags());
		enable.setChecked(false);
		assertTrue(JPushInterface.isPushStopped(screen));
		assertEquals(Collections.singleton("999"), JPushInterface.getTags());
	}

	@Test
	public void silentRingtoneIsStoredAndTheScreenSurvivesRecreation() {
		Host.bindService();
		ActivityController<Setting_2> controller = Robolectric.buildActivity(Setting_2.class).setup();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
		// A non-empty ringtone is stored first, so changing it to the empty string is a real
		// change.
		prefs.edit().putString("setting_ringtone", "content://settings/system/ringtone").commit();
		Preference ringtone = fragment(controller.get()).findPreference("setting_ringtone");
		// The listener is called directly and setValue is never called, so the stored empty value
		// and the summary show that the listener writes them itself.
		ringtone.getOnPreferenceChangeListener().onPreferenceChange(ringtone, "");
		assertEquals("", prefs.getString("setting_ringtone", null));
		assertEquals("静音", ringtone.getSummary().toString());
		// After recreation the new activity's fragment must still show the default station
		// summary.
		controller.recreate();
		assertEquals("北二总站", fragment(controller.get()).findPreference("setting_station").getSummary().toString());
	}

	@Test
	public void oldSdkSettingIsTheSameScreen() {
		Host.bindService();
		// The older Setting activity must show the same preference fragment, with the same default
		// station summary.
		Setting screen = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals("北二总站", fragment(screen).findPreference("setting_station").getSummary().toString());
	}
}
