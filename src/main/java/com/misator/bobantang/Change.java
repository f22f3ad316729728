package com.misator.bobantang;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;

/**
 * Converts between the three kinds of position the map code uses:
 * map coordinates (the pixel grid of the whole offline map, at zoom 6 for map 1 and zoom 5 for
 * map 2, plus X_offset/Y_offset; the route server and SearchPosition use them), GeoPoints on the
 * offline map (which shows the campus as the whole world) and real positions (latitude and
 * longitude of the phone and the buses).
 */
public class Change {
	/** Zoom level of each map's coordinate grid (map 1, map 2). */
	private static final int[] GRID_ZOOM = { 6, 5 };
	/** Offsets the route server adds to the grid of each map. */
	private static final int[] X_OFFSETS = { 1000, 500 };
	private static final int[] Y_OFFSETS = { 2000, 1000 };
	/** The real area each map shows: north, south, west, east in degrees. */
	private static final double[][] AREAS = {
			{ 23.1600, 23.1460, 113.3370, 113.3530 },
			{ 23.0530, 23.0430, 113.3990, 113.4110 } };

	public int X_offset;
	public int Y_offset;
	private final int zoom;
	private final double[] area;

	public Change(MapView mapView, int mapnum) {
		int index = mapnum == 2 ? 1 : 0;
		zoom = GRID_ZOOM[index];
		X_offset = X_OFFSETS[index];
		Y_offset = Y_OFFSETS[index];
		area = AREAS[index];
	}

	/** The GeoPoint on the offline map of a point in map coordinates. */
	public GeoPoint getRelativeGeopoint(double[] point) {
		return TileSystem.PixelXYToLatLong((int) (point[0] - X_offset), (int) (point[1] - Y_offset), zoom, null);
	}

	/** The map coordinates of a real position. */
	public double[] get_xy_6(GeoPoint geoPoint, int type) {
		int size = TileSystem.MapSize(zoom);
		double x = (geoPoint.getLongitude() - area[2]) / (area[3] - area[2]) * size;
		double y = (area[0] - geoPoint.getLatitude()) / (area[0] - area[1]) * size;
		return new double[] { x + X_offset, y + Y_offset };
	}

	/** The GeoPoint on the offline map of a real position. */
	public GeoPoint get_zoom_xy(GeoPoint geoPoint, int type) {
		return getRelativeGeopoint(get_xy_6(geoPoint, type));
	}

	/** Whether a real position lies outside the campus this map shows. */
	public boolean isOutOfMap(GeoPoint geoPoint) {
		return geoPoint.getLatitude() > area[0] || geoPoint.getLatitude() < area[1]
				|| geoPoint.getLongitude() < area[2] || geoPoint.getLongitude() > area[3];
	}
}
