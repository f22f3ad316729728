package com.misator.bobantang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private final List<Map> maps = new ArrayList<Map>();
	private AppServer server;

	@Before
	public void setUp() throws Exception {
		// the phone's SD card, which Robolectric leaves "removed"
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

	/** Gives the phone a GPS fix at the given place. */
	static void locate(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Starts Map as Android does and waits until its map has loaded. */
	ActivityController<Map> openMap() throws InterruptedException {
		ActivityController<Map> controller = Robolectric.buildActivity(Map.class).setup();
		maps.add(controller.get());
		assertTrue(Host.waitFor(() -> controller.get().myMapView.isMapView));
		return controller;
	}

	/** A touch on the screen where the map shows the point. */
	static MotionEvent touchAt(MapView mapView, GeoPoint point, int action) {
		Point target = mapView.getProjection().toPixels(point, null);
		Point origin = mapView.getProjection().fromMapPixels(0, 0, null);
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, target.x - origin.x, target.y - origin.y, 0);
	}

	static int itemizedOverlays(MapView mapView, int items) {
		int count = 0;
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) overlay).size() == items) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void mapOpensFromTheCopiedPartsWithGuideAndSwitchesMaps() throws Exception {
		locate(23.152, 113.344);
		Map map = openMap().get();
		File north = new File(Environment.getExternalStorageDirectory(), "scut_n.mbtiles");
		long size = 0;
		for (int i = 1; i <= 47; i++) {
			size += new File("src/main/assets/scut_n_mbtiles." + i).length();
		}
		assertEquals(size, north.length());
		assertEquals(map.myMapView.mapview, ((ViewGroup) map.findViewById(R.id.rl2)).getChildAt(0));
		assertEquals("您的位置已定位", ShadowToast.getTextOfLatestToast());

		ViewGroup decor = (ViewGroup) map.getWindow().getDecorView();
		ImageView guide = (ImageView) decor.getChildAt(decor.getChildCount() - 1);
		guide.performClick();
		assertFalse(guide.getParent() != null);
		ViewGroup decor2 = (ViewGroup) openMap().get().getWindow().getDecorView();
		assertFalse(decor2.getChildAt(decor2.getChildCount() - 1) instanceof ImageView);

		shadowOf(map).clickMenuItem(Menu.FIRST + 1);
		assertTrue(Host.waitFor(() -> map.myMapView.isMapView && map.myMapView.getmapnum() == 2));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "scut_s.mbtiles").exists());
		shadowOf(map).clickMenuItem(Menu.FIRST + 1);
		assertEquals(1, map.myMapView.getmapnum());
		assertTrue(map.myMapView.isMapView);
	}

	@Test
	public void locationOffCampusToasts() throws Exception {
		locate(22.5, 113.9);
		openMap();
		assertEquals("您不在校园地图范围内", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressNamesThePlaceFromTheGrid() throws Exception {
		MyMapView view = openMap().get().myMapView;
		GeoPoint library = view.getChange().getRelativeGeopoint(view.getSearchPosition().getposition("图书馆"));
		MotionEvent press = touchAt(view.mapview, library, MotionEvent.ACTION_DOWN);
		assertEquals("图书馆", view.lineOverlay.getnamefrompoint(press, view.mapview));
		int before = itemizedOverlays(view.mapview, 1);
		view.lineOverlay.onLongPress(press, view.mapview);
		assertEquals(before + 1, itemizedOverlays(view.mapview, 1));
	}

	@Test
	public void searchListsPlacesAndPickingOneMarksIt() throws Exception {
		Map map = openMap().get();
		MyMapView view = map.myMapView;
		map.invalidateOptionsMenu();
		Host.idle(0);
		assertNotNull(view.searchView);
		view.searchView.setQuery("北", false);
		ListView list = view.listplace;
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("北区饭堂", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertEquals(1, itemizedOverlays(view.mapview, 1));
		assertFalse(view.isList);
	}

	@Test
	public void busesShowWhileTheMapShowsAndFetchingStopsWithIt() throws Exception {
		ActivityController<Map> controller = openMap();
		MapView mapView = controller.get().myMapView.mapview;
		assertTrue(Host.waitFor(() -> itemizedOverlays(mapView, 3) == 1));
		controller.pause().stop();
		controller.get().myMapView.getBusThread.join(6000);
		assertFalse(controller.get().myMapView.getBusThread.isAlive());
	}
}
