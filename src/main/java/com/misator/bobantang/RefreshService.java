/*
 * Polls the server on a background thread every five seconds while the board is in front or an
 * alert is armed. Each successful fetch replaces the whole bus list, then checks the alert, the
 * version and the announcement. Results go out as package-local broadcasts whose "key" extra is
 * "refresh", "net_error", "new_version" or "new_announce". Clients bind through LocalBinder, call
 * GetBus once to start polling, and read GetBusList. fetch is synchronized, so the poll thread,
 * refresh and direct callers never run two fetches at once.
 */
package com.misator.bobantang;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the buses, the latest version and the latest announcement from the app's server,
 * broadcasts what changed on "com.misator.bobantang.msg", alerts the user when a bus reaches the
 * chosen station, and sends feedback.
 */
public class RefreshService extends Service {
	/** The app's server; SystemNotice reads its /notice. */
	static final String SERVER = "http://203.0.113.1:3000";
	static final String ACTION = "com.misator.bobantang.msg";
	/**
	 * This is the pause in milliseconds after each fetch finishes, so the start of one fetch and
	 * the start of the next are at least this far apart.
	 */
	private static final long PERIOD = 5000;

	private final LocalBinder binder = new LocalBinder();
	private volatile BusList<Bus> busList = new BusList<Bus>();
	private Thread busThread;
	private volatile boolean running = true;
	private volatile boolean isFront = true;
	private boolean alertEnable;
	private int alertStation;
	private boolean alertDirection;
	/**
	 * Holds the name of the last bus alerted for; resetAlert sets it to null, so the next matching
	 * bus alerts again.
	 */
	private String alertedBus;

	public class LocalBinder extends Binder {
		public RefreshService getService() {
			return RefreshService.this;
		}

		/** Code 1: the parcel holds one string of feedback for the server. */
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != 1) {
				return super.onTransact(code, data, reply, flags);
			}
			// The network send runs on its own thread, so the binder call returns true at once
			// without waiting for the server.
			final String feedback = data.readString();
			new Thread() {
				@Override
				public void run() {
					sendFeedback(feedback);
				}
			}.start();
			return true;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resetAlert();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public synchronized void onDestroy() {
		// Being synchronized, this waits for any fetch in progress; the loop then sees running
		// false or gets the interrupt while sleeping.
		running = false;
		if (busThread != null) {
			busThread.interrupt();
		}
		super.onDestroy();
	}

	/** Starts fetching again and again, while the board shows or an alert is armed. */
	public synchronized void GetBus() {
		// A second call does nothing while the thread field is set, so only one poll loop runs;
		// the field is never cleared, so polling cannot restart on this instance.
		if (busThread != null) {
			return;
		}
		busThread = new Thread() {
			@Override
			public void run() {
				while (running) {
					// When neither flag holds, the loop sleeps without network traffic;
					// setIsFront(true), or resetAlert with alerts enabled, resumes fetching within
					// one period.
					if (isFront || alertEnable) {
						fetch();
					}
					try {
						sleep(PERIOD);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		busThread.start();
	}

	/** Fetches at once. */
	public void refresh() {
		new Thread() {
			@Override
			public void run() {
				fetch();
			}
		}.start();
	}

	public BusList<Bus> GetBusList() {
		return busList;
	}

	public void setIsFront(boolean isFront) {
		this.isFront = isFront;
	}

	/** Re-reads the alert settings and re-arms the alert. */
	public synchronized void resetAlert() {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(this);
		alertEnable = setting.getBoolean("setting_enable", false);
		// The station is stored as a string and parsed, with 11 when unset; direction "1" selects
		// TO_THE_START and any other value TO_THE_END.
		alertStation = Integer.parseInt(setting.getString("setting_station", "11"));
		alertDirection = setting.getString("setting_direction", "1").equals("1") ? Bus.TO_THE_START : Bus.TO_THE_END;
		alertedBus = null;
	}

	synchronized void fetch() {
		try {
			JSONArray records = getBusRecords();
			BusList<Bus> newList = new BusList<Bus>();
			for (int i = 0; i < records.length(); i++) {
				newList.add(toBus(records.getJSONObject(i)));
			}
			// The list is swapped in only after every record has parsed; a JSONException partway
			// through keeps the previous list and sends no broadcast.
			busList = newList;
			checkAlert(newList);
			broadcast("refresh");
			// Version and announcement are fetched after the refresh broadcast, so an IOException
			// here still leaves the new buses in place but also sends net_error.
			checkVersion(JSONHelper.getJSONObject(SERVER + "/version"));
			checkAnnounce(JSONHelper.getJSONObject(SERVER + "/announce"));
		} catch (IOException e) {
			Log.e("RefreshService", e.toString());
			broadcast("net_error");
		} catch (JSONException e) {
			Log.e("RefreshService", e.toString());
		}
	}

	/** The bus records the server has now (the map reads them too). */
	static JSONArray getBusRecords() throws IOException, JSONException {
		return JSONHelper.getJSONObject(SERVER + "/bus").getJSONArray("buses");
	}

	private static Bus toBus(JSONObject record) throws JSONException {
		Bus bus = new Bus();
		bus.name = record.getString("Name");
		bus.latitude = (float) record.getDouble("Latitude");
		bus.longitude = (float) record.getDouble("Longitude");
		bus.direction = record.getBoolean("Direction");
		bus.time = record.getLong("Time");
		bus.stop = record.getBoolean("Stop");
		bus.station = record.getString("Station");
		bus.stationIndex = record.getInt("StationIndex");
		bus.percent = (float) record.getDouble("Percent");
		bus.fly = record.getBoolean("Fly");
		return bus;
	}

	/** Alerts once for a running bus of the chosen direction at the chosen station (0-based). */
	private void checkAlert(BusList<Bus> buses) {
		if (!alertEnable) {
			return;
		}
		for (Bus bus : buses) {
			// One is subtracted from stationIndex, so setting_station "3" matches a record with
			// StationIndex 4; stopped buses and the other direction are skipped.
			if (!bus.stop && bus.direction == alertDirection && bus.stationIndex - 1 == alertStation
					&& !bus.name.equals(alertedBus)) {
				// Remembering the name silences this bus on later fetches until another bus alerts
				// or resetAlert clears it.
				alertedBus = bus.name;
				alert();
			}
		}
	}

	private void alert() {
		// An empty preference means no ringtone plays, but the phone still vibrates.
		String ringtone = PreferenceManager.getDefaultSharedPreferences(this).getString("setting_ringtone", "");
		if (!ringtone.equals("")) {
			Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(ringtone));
			if (r != null) {
				r.play();
			}
		}
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] { 0, 500, 300, 500 }, -1);
	}

	/** Stores a version newer than the installed one and tells about it, unless "notshow" is set. */
	private void checkVersion(JSONObject version) throws JSONException {
		SharedPreferences sp = getSharedPreferences("SP", Context.MODE_PRIVATE);
		String installed;
		try {
			installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		long time = version.getLong("time");
		// Version names compare as decimal numbers, so "2.1" counts as newer than "2.0"; a time
		// equal to the stored one means this release was already recorded.
		if (Float.parseFloat(version.getString("version")) <= Float.parseFloat(installed)
				|| time == sp.getLong("time", 0)) {
			return;
		}
		sp.edit().putString("desc", version.getString("desc")).putString("url", version.getString("url"))
				.putLong("time", time).commit();
		// The record is stored even when notshow suppresses the broadcast, so the stored time
		// still blocks repeats.
		if (!sp.getBoolean("notshow", false)) {
			broadcast("new_version");
		}
	}

	/** Stores an announcement newer than the stored one and tells about it. */
	private void checkAnnounce(JSONObject announce) throws JSONException {
		SharedPreferences sp = getSharedPreferences("SP", Context.MODE_PRIVATE);
		long createdAt = announce.getLong("createdAt");
		if (createdAt <= sp.getLong("createdAt", 0)) {
			return;
		}
		sp.edit().putString("caption", announce.getString("caption")).putString("text", announce.getString("text"))
				.putLong("createdAt", createdAt).commit();
		broadcast("new_announce");
	}

	private void broadcast(String key) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(getPackageName());
		intent.putExtra("key", key);
		sendBroadcast(intent);
	}

	private void sendFeedback(String feedback) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "/feedback").openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(feedback.getBytes("UTF-8"));
			out.close();
			// Reading the response code makes the request complete; the code itself is ignored.
			conn.getResponseCode();
			conn.disconnect();
		} catch (IOException e) {
			Log.e("RefreshService", e.toString());
		}
	}
}
