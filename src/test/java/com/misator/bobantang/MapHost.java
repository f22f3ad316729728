package com.misator.bobantang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.AppServer;

/**
 * The host's part for the map screens: the phone's SD card (which Robolectric leaves "removed"),
 * its location, touches, the stand-in server, and the bus fetching of every Map ended after a test.
 */
abstract class MapHost {
	private final List<Map> maps = new ArrayList<Map>();
	AppServer server;
	/** The host's side of the last Map started. */
	ActivityController<Map> controller;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		for (Map map : maps) {
			map.myMapView.setisStopGetBus(true);
			map.myMapView.getBusThread.interrupt();
		}
	}

	/** A GPS fix at the given place. */
	static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** Gives the phone a GPS fix at the given place. */
	static void locate(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = fix(latitude, longitude);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Starts Map with the intent as Android does and waits until its map has loaded. */
	Map map(Intent intent) throws InterruptedException {
		intent.setClass(RuntimeEnvironment.getApplication(), Map.class);
		controller = Robolectric.buildActivity(Map.class, intent).setup();
		Map map = controller.get();
		maps.add(map);
		assertTrue(Host.waitFor(() -> map.myMapView.isMapView));
		return map;
	}

	/** A touch on the screen where the map shows the point. */
	static MotionEvent touchAt(MapView mapView, GeoPoint point, int action) {
		Point target = mapView.getProjection().toPixels(point, null);
		Point origin = mapView.getProjection().fromMapPixels(0, 0, null);
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, target.x - origin.x, target.y - origin.y, 0);
	}
}
