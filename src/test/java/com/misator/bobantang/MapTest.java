/*
 * Robolectric tests that drive the Map activity through MapHost. Each test may set a GPS fix,
 * starts Map and waits for its map to load, then checks what the screen holds: the tile file built
 * on external storage, toasts, the one-time guide, switching between the two maps, naming a place
 * by long press, search results and bus markers. The bus test builds its activity directly rather
 * than through map(), so it is not in MapHost's list, and it checks on its own that the fetch
 * thread ends after pause and stop.
 */
package com.misator.bobantang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends MapHost {

	/**
	 * Counts the ItemizedIconOverlay layers holding exactly items items. Layers of other sizes are
	 * left out, so with layers of sizes 1, 3 and 1, items 1 gives 2 and items 3 gives 1.
	 */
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
		// This fix has to fall inside the campus range for the located toast below;
		// locationOffCampusToasts uses one outside it.
		locate(23.152, 113.344);
		Map map = map(new Intent());
		File north = new File(Environment.getExternalStorageDirectory(), "scut_n.mbtiles");
		long size = 0;
		// The copied file must be exactly as long as the 47 asset parts added together, so a part
		// that is missing or cut short changes the sum and fails the test.
		for (int i = 1; i <= 47; i++) {
			size += new File("src/main/assets/scut_n_mbtiles." + i).length();
		}
		assertEquals(size, north.length());
		assertEquals(map.myMapView.mapview, ((ViewGroup) map.findViewById(R.id.rl2)).getChildAt(0));
		assertEquals("您的位置已定位", ShadowToast.getTextOfLatestToast());

		ViewGroup decor = (ViewGroup) map.getWindow().getDecorView();
		// The guide is expected as the last child of the decor view. After a click it must have no
		// parent, and a second start of Map must not add it again.
		ImageView guide = (ImageView) decor.getChildAt(decor.getChildCount() - 1);
		guide.performClick();
		assertFalse(guide.getParent() != null);
		ViewGroup decor2 = (ViewGroup) map(new Intent()).getWindow().getDecorView();
		assertFalse(decor2.getChildAt(decor2.getChildCount() - 1) instanceof ImageView);

		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Listeners are counted before the switch and again after it, so switching maps must not
		// register an extra location listener.
		int listeners = shadowOf(manager).getLocationUpdateListeners().size();
		shadowOf(map).clickMenuItem(Menu.FIRST + 1);
		assertTrue(Host.waitFor(() -> map.myMapView.isMapView && map.myMapView.getmapnum() == 2));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "scut_s.mbtiles").exists());
		assertEquals(listeners, shadowOf(manager).getLocationUpdateListeners().size());
		// the whole south map is kept: the next visit opens it without copying again
		Dialog copying = ShadowDialog.getLatestDialog();
		map(new Intent());
		assertSame(copying, ShadowDialog.getLatestDialog());
		// Switching back to map 1 is checked with no wait, so the test expects it to happen within
		// the click.
		shadowOf(map).clickMenuItem(Menu.FIRST + 1);
		assertEquals(1, map.myMapView.getmapnum());
		assertTrue(map.myMapView.isMapView);
	}

	@Test
	public void locationOffCampusToasts() throws Exception {
		locate(22.5, 113.9);
		map(new Intent());
		assertEquals("您不在校园地图范围内", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressNamesThePlaceFromTheGrid() throws Exception {
		MyMapView view = map(new Intent()).myMapView;
		// getposition gives the library's grid position and getChange turns it into a GeoPoint;
		// touchAt maps that to screen pixels, and getnamefrompoint must name the same place again.
		GeoPoint library = view.getChange().getRelativeGeopoint(view.getSearchPosition().getposition("图书馆"));
		MotionEvent press = touchAt(view.mapview, library, MotionEvent.ACTION_DOWN);
		assertEquals("图书馆", view.lineOverlay.getnamefrompoint(press, view.mapview));
		int before = itemizedOverlays(view.mapview, 1);
		view.lineOverlay.onLongPress(press, view.mapview);
		assertEquals(before + 1, itemizedOverlays(view.mapview, 1));
	}

	@Test
	public void searchListsPlacesAndPickingOneMarksIt() throws Exception {
		Map map = map(new Intent());
		MyMapView view = map.myMapView;
		// The menu is rebuilt and the looper idled so that searchView exists before the query is
		// set.
		map.invalidateOptionsMenu();
		Host.idle(0);
		assertNotNull(view.searchView);
		// A one-character query must list two places. Picking the first must add exactly one
		// single-item marker layer and close the list.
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
		ActivityController<Map> controller = Robolectric.buildActivity(Map.class).setup();
		assertTrue(Host.waitFor(() -> controller.get().myMapView.isMapView));
		MapView mapView = controller.get().myMapView.mapview;
		// Waits for the single three-item layer that carries the bus markers.
		assertTrue(Host.waitFor(() -> itemizedOverlays(mapView, 3) == 1));
		// Pause and stop must end the fetch thread: join waits up to 6 s, after which the thread
		// must no longer be alive.
		controller.pause().stop();
		controller.get().myMapView.getBusThread.join(6000);
		assertFalse(controller.get().myMapView.getBusThread.isAlive());
	}
}
