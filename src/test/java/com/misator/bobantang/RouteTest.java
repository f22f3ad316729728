/*
 * Robolectric tests of routing. route() starts Map with resultcode 1 and the start and end place
 * extras, then the tests wait for the route bar (routelayout) or a PathOverlay and check the
 * distance text, cancelling, rerouting on a new fix, and the corners drawn. The Route form tests
 * follow each intent from the form to the picking screens and back. Route answers come from
 * server, which builds a straight line unless a body was set for that path.
 */
package com.misator.bobantang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteTest extends MapHost {
	/**
	 * JUnit runs MapHost.setUp before this method, so storage is already mounted and the server is
	 * running when Map first starts.
	 */
	@Before
	public void copyMaps() throws Exception {
		map(new Intent()); // the first visit copies the map files
	}

	private Map route(String start, String end) throws InterruptedException {
		return map(new Intent().putExtra("resultcode", 1).putExtra("startplace", start).putExtra("endplace", end));
	}

	/**
	 * Returns the first PathOverlay on the map, or null when no route is drawn.
	 */
	private static PathOverlay path(MapView mapView) {
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof PathOverlay) {
				return (PathOverlay) overlay;
			}
		}
		return null;
	}

	private static boolean hasPath(MapView mapView) {
		return path(mapView) != null;
	}


	@Test
	public void routeBetweenSearchedPlacesIsDrawnWithItsDistanceAndCancelled() throws Exception {
		Map map = route("图书馆", "北区饭堂");
		assertTrue(Host.waitFor(() -> map.routelayout != null));
		double[] a = map.myMapView.getSearchPosition().getposition("图书馆");
		double[] b = map.myMapView.getSearchPosition().getposition("北区饭堂");
		// The expected distance truncates each coordinate to int, takes the straight length and
		// multiplies it by 0.25, truncating again. For example, grid points (0, 0) and (300, 400)
		// give a length of 500 and a distance of 125 metres.
		int metres = (int) (Math.hypot((int) b[0] - (int) a[0], (int) b[1] - (int) a[1]) * 0.25);
		assertEquals("距离：\n" + metres + "米", ((TextView) map.findViewById(R.id.distance)).getText().toString());
		assertEquals("起始地点：图书馆", ((TextView) map.findViewById(R.id.astartplace)).getText().toString());
		assertTrue(hasPath(map.myMapView.mapview));
		// Cancelling must remove the path overlay at once, with no wait.
		map.findViewById(R.id.cancelroute).performClick();
		assertFalse(hasPath(map.myMapView.mapview));
	}

	@Test
	public void pointPickedOnTheMapFillsTheFieldAndRoutesFromIt() throws Exception {
		// A form for map 1; the selectfromplace1 click starts the intent that is then used to open
		// Map for picking a point.
		Route form = Robolectric.buildActivity(Route.class,
				new Intent().putExtra("mapnum", 1).putExtra("viewnum", 1)).setup().get();
		form.findViewById(R.id.selectfromplace1).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		Map map = map(pick);
		MyMapView view = map.myMapView;
		GeoPoint nowhere = new GeoPoint(60.0, -150.0); // no named place there
		// A single tap where no place is named must add a marker, which the next line takes as the
		// last overlay.
		view.lineOverlay.onSingleTapConfirmed(touchAt(view.mapview, nowhere, MotionEvent.ACTION_UP), view.mapview);
		List<Overlay> overlays = view.mapview.getOverlays();
		ItemizedIconOverlay<?> marker = (ItemizedIconOverlay<?>) overlays.get(overlays.size() - 1);
		view.mapview.draw(new Canvas(Bitmap.createBitmap(view.mapview.getWidth(), view.mapview.getHeight(), Bitmap.Config.ARGB_8888)));
		MotionEvent tap = touchAt(view.mapview, nowhere, MotionEvent.ACTION_UP);
		tap.offsetLocation(0, -5); // on the marker, which stands above its point
		// The marker tap must start an intent back to Route; a Route built from it shows the
		// picked point's name in startplace.
		marker.onSingleTapConfirmed(tap, view.mapview);
		Intent back = shadowOf(map).getNextStartedActivity();
		Route filled = Robolectric.buildActivity(Route.class, back).setup().get();
		assertEquals("地图上的点", ((EditText) filled.findViewById(R.id.startplace)).getText().toString());

		// The picked point's name must then work as a route start like any searched place.
		Map drawn = route("地图上的点", "图书馆");
		assertTrue(Host.waitFor(() -> drawn.routelayout != null));
		assertTrue(hasPath(drawn.myMapView.mapview));
	}

	@Test
	public void selectionViewSuggestsPlacesAndWritesThePickBack() throws Exception {
		Route form = Robolectric.buildActivity(Route.class,
				new Intent().putExtra("mapnum", 1).putExtra("viewnum", 1)).setup().get();
		((EditText) form.findViewById(R.id.endplace)).setText("图");
		// Focusing endplace while it holds text must start the selection view, marked by viewnum
		// 2, with that text already set as its query.
		form.findViewById(R.id.endplace).requestFocus();
		Intent select = shadowOf(form).getNextStartedActivity();
		assertEquals(2, select.getIntExtra("viewnum", 0));
		Route selection = Robolectric.buildActivity(Route.class, select).setup().get();
		Host.idle(0);
		assertEquals("图", selection.searchView.getQuery().toString());
		selection.searchView.setQuery("图书", false);
		ListView list = selection.listplace;
		assertEquals("图书馆", list.getAdapter().getItem(0));
		// After a pick, back must not finish the selection view; it starts a Route that carries
		// the pick in endplace.
		list.performItemClick(null, 0, 0);
		selection.onBackPressed();
		assertTrue(selection.findViewById(R.id.startplace) != null && !selection.isFinishing());
		Route filled = Robolectric.buildActivity(Route.class, shadowOf(selection).getNextStartedActivity()).setup().get();
		assertEquals("图书馆", ((EditText) filled.findViewById(R.id.endplace)).getText().toString());
		// do_search must start an intent with the same extras route() passes: endplace and
		// resultcode 1.
		shadowOf(filled).clickMenuItem(R.id.do_search);
		Intent search = shadowOf(filled).getNextStartedActivity();
		assertEquals("图书馆", search.getStringExtra("endplace"));
		assertEquals(1, search.getIntExtra("resultcode", 0));
		// Back from the filled form must ask the map to clear its path through the
		// clearpathoverlay extra.
		filled.onBackPressed();
		assertTrue(shadowOf(filled).getNextStartedActivity().getBooleanExtra("clearpathoverlay", false));
	}

	@Test
	public void followingReroutesOnEachFix() throws Exception {
		locate(23.152, 113.344);
		Map map = route("我的位置", "北区饭堂");
		assertTrue(Host.waitFor(() -> hasPath(map.myMapView.mapview)));
		// The path is cleared first, so the next wait succeeds only on a path drawn after the new
		// fix.
		map.myMapView.getRoad().clearpathoverlay();
		map.myMapView.locationListener.onLocationChanged(fix(23.150, 113.340));
		assertTrue(Host.waitFor(() -> hasPath(map.myMapView.mapview)));
	}

	@Test
	public void routeBarShowsTheLatestRouteOnceAndAReturnDrawsNoOther() throws Exception {
		locate(23.152, 113.344);
		Map map = route("我的位置", "北区饭堂");
		assertTrue(Host.waitFor(() -> map.routelayout != null));
		// Holds the first bar. After a new fix a different bar must appear and the first must be
		// detached, so only one bar shows.
		LinearLayout first = map.routelayout;
		map.myMapView.locationListener.onLocationChanged(fix(23.150, 113.340));
		assertTrue(Host.waitFor(() -> map.routelayout != first));
		assertNull(first.getParent());
		assertEquals("距离：\n" + map.getdistance(), ((TextView) map.findViewById(R.id.distance)).getText().toString());
		// After cancelling, the activity goes through stop and resume; 1.5 s later there must be
		// no path and the bar must still be detached, so coming back does not redraw a cancelled
		// route.
		map.findViewById(R.id.cancelroute).performClick();
		controller.pause().stop().restart().resume(); // back from another screen
		Host.idle(1500);
		assertFalse(hasPath(map.myMapView.mapview));
		assertNull(map.routelayout.getParent());
	}

	@Test
	public void everyCornerOfTheRouteIsDrawn() throws Exception {
		// Four coordinates where the first is repeated and one corner lies between start and end;
		// with the repeat dropped, start, corner and end give the 3 points expected below.
		String corner = "{\"routes\":[{\"totalDistance\":500,\"segments\":[{\"coord\":["
				+ "{\"x\":8782,\"y\":7898},{\"x\":8782,\"y\":7898},{\"x\":8782,\"y\":12813},{\"x\":12059,\"y\":12813}]}]}]}";
		// The same body is set on both route paths, so whichever one the app requests returns this
		// corner route.
		server.set("/front/shortestRoute.shtml", corner);
		server.set("/hnlg/front/shortestRoute.shtml", corner);
		Map map = route("图书馆", "北区饭堂");
		assertTrue(Host.waitFor(() -> hasPath(map.myMapView.mapview)));
		assertEquals(3, path(map.myMapView.mapview).getNumberOfPoints());
		map.myMapView.getRoad().clearpathoverlay();
		// A Road built directly from the same first and last points must wait for its thread to
		// finish and also draw 3 points.
		Road road = new Road(map, map.myMapView.mapview, 1);
		road.addroad(new Point(8782, 7898), new Point(12059, 12813), 0);
		assertTrue(Host.waitFor(() -> road.isThreadFinished && hasPath(map.myMapView.mapview)));
		assertEquals(3, path(map.myMapView.mapview).getNumberOfPoints());
	}

	@Test
	public void unknownPlaceAndFailingRouteServerToast() throws Exception {
		// An unknown place name must toast the input error right away, with no wait.
		route("火星", "图书馆");
		assertEquals("输入信息异常", ShadowToast.getTextOfLatestToast());
		// Only /front/shortestRoute.shtml gets the empty routes list, which must end in the
		// could-not-get-route toast and no path.
		server.set("/front/shortestRoute.shtml", "{\"routes\":[]}");
		Map map = route("图书馆", "北区饭堂");
		assertTrue(Host.waitFor(() -> "无法获取此路线".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(hasPath(map.myMapView.mapview));
	}
}
