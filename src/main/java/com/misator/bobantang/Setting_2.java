/*
 * Shows the notification settings and turns their changes into JPush tag updates. The nested
 * fragment loads the preference XML and writes each setting back with its stored value or a
 * default. It also fills summaries and hands the ringtone and about preferences to the activity,
 * whose onResume attaches listeners to them, so the fragment must have run first. While the
 * activity is resumed, a shared-preference listener reacts to changes: turning notifications off
 * sets the tag "999" and stops push, and turning them on or changing station or direction sets a
 * tag from make_tag. The activity also binds RefreshService and calls its resetAlert on each pause
 * once bound.
 */
package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.LinkedHashSet;
import java.util.Set;

public class Setting_2 extends Activity {
	/**
	 * The fragment's PreferenceManager, set in the fragment's onCreate; the change listener uses
	 * it to find the ListPreference for a changed key.
	 */
	private PreferenceManager manager;
	private Preference aboutPreference;
	private RingtonePreference ringtonePreference;
	/**
	 * The app's default shared preferences, the same file the fragment writes and the preference
	 * screen saves into.
	 */
	private SharedPreferences sp_activity;
	/**
	 * Null until onServiceConnected runs, which happens asynchronously after bindService, so
	 * onPause checks it first.
	 */
	private RefreshService mService;
	private RefreshService.LocalBinder serviceBinder;

	public static final String DEFAULT_RINGTONE = RingtoneManager
			.getDefaultUri(RingtoneManager.TYPE_ALL).toString();

	/**
	 * Builds the preference screen inside the activity and fills the activity's manager,
	 * ringtonePreference and aboutPreference fields that later callbacks use.
	 */
	@SuppressLint({"NewApi", "ValidFragment"})
	public static class PrefsFragement extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A static class, as the framework recreates fragments; it works on its activity. A
			// recreated fragment runs before the activity's onCreate has set sp_activity.
			Setting_2 activity = (Setting_2) getActivity();
			SharedPreferences sp_activity = PreferenceManager.getDefaultSharedPreferences(activity);
			activity.manager = getPreferenceManager();
			addPreferencesFromResource(R.xml.activity_setting_2);
			activity.setContentView(R.layout.activity_setting);
			
			// Writing each key back with its current value, or on first run a default (enable
			// false, station "11", direction "1", ringtone ""), stores every key before the
			// listener reads it. These writes come before onResume registers the listener, so they
			// push no tags.
			SharedPreferences.Editor editor = sp_activity.edit();
			editor.putBoolean("setting_enable",
					sp_activity.getBoolean("setting_enable", false));
			editor.putString("setting_station",
					sp_activity.getString("setting_station", "11"));
			editor.putString("setting_direction",
					sp_activity.getString("setting_direction", "1"));
			editor.putString("setting_ringtone",
					sp_activity.getString("setting_ringtone", ""));

			editor.commit();

			ListPreference pref;
			pref = (ListPreference) findPreference("setting_station");
			// getEntry is null when the stored value matches no entry in the list, so a fixed
			// label is shown instead.
			if (pref.getEntry() == null) {
				pref.setSummary("北二总站");

			} else {
				pref.setSummary(pref.getEntry());
			}

			pref = (ListPreference) findPreference("setting_direction");
			if (pref.getEntry() == null) {
				pref.setSummary("往正门方向");

			} else {
				pref.setSummary(pref.getEntry());
			}

			// Kept on the activity so onResume and ringtoneListener can reach it.
			RingtonePreference ringtonePreference = activity.ringtonePreference = (RingtonePreference) findPreference("setting_ringtone");

			Uri uri = Uri.parse(sp_activity.getString("setting_ringtone", ""));
			String name = activity.getRingtonName(uri);
			ringtonePreference.setSummary(name);

			activity.aboutPreference = findPreference("setting_about");
		}
	}

	/**
	 * Takes the service instance from the local binder once the bind completes; a disconnect
	 * leaves mService as it was.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			serviceBinder = (RefreshService.LocalBinder) service;
			mService = serviceBinder.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ExitApplication.getInstance().addActivity(this);
		// API 11 and below get no title bar; later versions get an action bar with the app icon
		// and an up arrow, handled as android.R.id.home.
		if (Build.VERSION.SDK_INT <= 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		} else {
			ActionBar actionBar = getActionBar();
			actionBar.setIcon(R.drawable.actionbar_icon);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The fragment's onCreate runs later, when the transaction executes, and before onResume,
		// which relies on the fields it sets.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefsFragement()).commit();
		sp_activity = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent = new Intent();
		intent.setClass(this, RefreshService.class);
		// BIND_AUTO_CREATE starts RefreshService if it is not running; the binding is released in
		// onDestroy.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private String getRingtonName(Uri uri) {
		Ringtone r = RingtoneManager.getRingtone(this, uri);
		// No Ringtone comes back for a uri that can't be played, such as the silent ""
		if (r == null) {
			return "静音";
		}
		return r.getTitle(this);

	}

	/**
	 * NO_HISTORY keeps About off the back stack and finish() closes this screen, so leaving About
	 * does not return here.
	 */
	private void StartAbout() {
		Intent intent = new Intent(this, About.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		finish();

	}

	// 创建选项菜单
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_bbt, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_refresh);
		// The settings screen has nothing to refresh, so the shared menu's refresh item is hidden.
		menuItem.setVisible(false);
		return true;
	}

	// 选择菜单中的项
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Every branch but quit starts its target and then finishes this screen; home uses
		// CLEAR_TOP so an existing BBT in the task comes forward with the activities above it
		// removed.
		switch (item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this, BBT.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		case R.id.menu_system:
			intent = new Intent(this, SystemNotice.class);
			startActivity(intent);
			finish();
			break;

		case R.id.menu_feedback:
			intent = new Intent(this, FeedBack.class);
			startActivity(intent);
			finish();
			break;
		case R.id.menu_quit:
			ExitApplication.getInstance().exit();
			break;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, setting changes no longer update push tags; the service, if bound, has its
		// alert reset.
		sp_activity
				.unregisterOnSharedPreferenceChangeListener(this.listener);

		if (mService != null)
			mService.resetAlert();
	}

	/**
	 * Stores the chosen uri string itself, with "" for silent, and sets the summary to the
	 * ringtone's title. Its commit fires the shared-preference listener with key setting_ringtone,
	 * which that listener leaves alone.
	 */
	private Preference.OnPreferenceChangeListener ringtoneListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			// An empty value means silent, and is stored as such.
			if (newValue.toString().equals("")) {
				sp_activity.edit().putString("setting_ringtone", "").commit();
				ringtonePreference.setSummary("静音");
			} else {
				String ringtone_name = getRingtonName(Uri.parse(newValue
						.toString()));
				sp_activity.edit()
						.putString("setting_ringtone", newValue.toString())
						.commit();
				ringtonePreference.setSummary(ringtone_name);
			}

			return false;// 不保存，需要手动保存
		}
	};

	/**
	 * Opens About when the about item is tapped.
	 */
	private Preference.OnPreferenceClickListener aboutListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			StartAbout();
			return false;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Attached here rather than in onCreate because the preferences exist only after the
		// fragment has run.
		ringtonePreference.setOnPreferenceChangeListener(ringtoneListener);
		sp_activity.registerOnSharedPreferenceChangeListener(this.listener);
		aboutPreference.setOnPreferenceClickListener(aboutListener);
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}

	/**
	 * Each branch builds a one-element tag set and passes it to setTags with a null callback.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			if (key.equals("setting_enable")) {
				boolean station_notice=sharedPreferences.getBoolean("setting_enable", false);
				// Off: the tag becomes "999", and push is stopped after the tag call.
				if (station_notice == false) {
					JPushInterface.setLatestNotifactionNumber(
							getApplicationContext(), 1);
					TagAliasCallback callback_jp = null;
					Set<String> tag_jp = new LinkedHashSet<String>();
					tag_jp.add("999");
					JPushInterface.setTags(getApplicationContext(), tag_jp,
							callback_jp);
					JPushInterface.stopPush(getApplicationContext());
					Log.v("zzk_test", tag_jp.toString());
				} else {
					// On: push is resumed first, then the tag for the stored station and direction
					// is set, e.g. station "5" with direction "1" gives "15".
					JPushInterface.setLatestNotifactionNumber(
							getApplicationContext(), 1);
					JPushInterface.resumePush(getApplicationContext());

					TagAliasCallback callback_jp = null;
					Set<String> tag_jp = new LinkedHashSet<String>();
					String station_int = sharedPreferences.getString(
							"setting_station", "11");
					String station_dir = sharedPreferences.getString(
							"setting_direction", "1");
					String tag_push = make_tag(station_int, station_dir);
					tag_jp.add(tag_push);
					JPushInterface.setTags(getApplicationContext(), tag_jp,
							callback_jp);
					Log.v("zzk_test", tag_jp.toString());

				}
			} else if (key.equals("setting_ringtone")) {
				// 铃声由 ringtoneListener 处理
			} else {
				// Any other key is cast to a ListPreference, i.e. station or direction; its
				// summary follows the new entry and the tag is recomputed. setTags runs whether or
				// not setting_enable is on; station_notice is only logged.
				ListPreference pref = (ListPreference) manager.findPreference(key);
				pref.setSummary(pref.getEntry());

				String station_int = sharedPreferences.getString(
						"setting_station", "11");
				boolean station_notice = sharedPreferences.getBoolean(
						"setting_enable", false);
				String station_dir = sharedPreferences.getString(
						"setting_direction", "1");

				String tag_push = make_tag(station_int, station_dir);
				TagAliasCallback callback_jp = null;
				Set<String> tag_jp = new LinkedHashSet<String>();
				tag_jp.add(tag_push);

				Log.v("zzk_test", tag_push);
				Log.v("zzk_test2",
						station_dir + " " + station_int + " "
								+ station_notice);

				JPushInterface
						.setTags(getApplicationContext(), tag_jp, callback_jp);
			}
		}
	};

	/**
	 * Station "11" always gives "011" and "0" gives "10", ignoring direction; any other station is
	 * prefixed with "1" for direction "1" and "0" otherwise, so station "7" with direction "2"
	 * gives "07". A null station throws.
	 */
	public String make_tag(String station, String dir) {
		String result = null;
		Log.v("zzk_test2", dir);
		if (station.equals("11")) {
			result = "011";
		} else if (station.equals("0")) {
			result = "10";
		} else {
			if (dir.equals("1")) {
				result = "1";
			} else {
				result = "0";
			}
			result = result + station;

		}
		return result;
	}

	public void Help(View view) {
		Toast.makeText(this, "aaa", Toast.LENGTH_LONG).show();
	}

}
