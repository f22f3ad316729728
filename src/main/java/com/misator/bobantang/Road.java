/*
 * Road fetches a shortest route between two points from a web service on a background RoadThread,
 * converts each returned coordinate through Change into longitude and latitude, and packs the
 * points into a Bundle. The four Handlers bind to the Looper of the thread that constructs Road,
 * so that thread must have one. They carry results back to it in order: show a progress dialog,
 * dismiss it, then either hand the bundle to OverlayManager for drawing or show a failure toast.
 */
package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Road {
	/**
	 * The five int slots are the start x and y, the end x and y, and the radnum value passed to
	 * addroad, which fills the "_" query parameter.
	 */
	private final static String URLformat = "http://map.scut.edu.cn/hnlg/front/shortestRoute.shtml?startX=%1$d&startY=%2$d&endX=%3$d&endY=%4$d&_=%5$d";
	ProgressDialog progressDialog;

	Context context;
	Change change;
	OverlayManager overlayManager;
	MapView mapView;
	/**
	 * Only ever set to true in this class: by drawRoute after drawing, or by the worker thread
	 * when no points came back or an error occurred.
	 */
	Boolean isThreadFinished = false;

	@SuppressLint("HandlerLeak")
	protected Handler drawRoute = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e("handler", "handle");
			Bundle bundle = msg.getData();
			// The bundle holds keys "point0" up to "point(n-1)", each a {longitude, latitude}
			// array.
			overlayManager.addRoadOverlay(bundle, mapView);
			isThreadFinished = true;
		}
	};

	@SuppressLint("HandlerLeak")
	protected Handler showRouteProgress = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog = ProgressDialog.show(context, "请等待","正在获取路线", true,false);
		}
	};
	@SuppressLint("HandlerLeak")
	protected Handler dismissRouteProgress = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
		}
	};
	
	@SuppressLint("HandlerLeak")
	protected Handler showRouteFailure = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(context, "无法获取此路线", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Change takes mapnum and is used to turn the service's x and y values into GeoPoints.
	 */
	public Road(Context context, MapView mapView, int mapnum) {
		this.context = context;
		this.mapView = mapView;
		change = new Change(mapView, mapnum);
		overlayManager = new OverlayManager(context);
	}

	/**
	 * Returns at once; each call starts its own thread, and the route appears later through the
	 * handlers.
	 */
	public void addroad(int startX, int startY, int endX, int endY, int radnum) {
		RoadThread roadThread = new RoadThread(startX, startY, endX, endY,
				radnum);
		roadThread.start();
	}

	public void addroad(Point startpoint, Point endpoint, int radnum){
		Log.e("road",startpoint.toString()+","+endpoint.toString());
		addroad(startpoint.x, startpoint.y, endpoint.x, endpoint.y, radnum);
	}
	public void clearpathoverlay() {
		overlayManager.clearRoadOverlay(mapView);
	}

	/*
	 * //////////////////////// 路线 //////////////////////////
	 */
	public class RoadThread extends Thread {
		String URLpath;

		public RoadThread(int startX, int startY, int endX, int endY, int radnum) {

			// The URL is built once here, so run only reads it.
			URLpath = String.format(URLformat, startX, startY, endX, endY,
					radnum);
		}

		/*
		 * Fetches the shortest route and adds it to the map as a road overlay.
		 */
		public void run() {
			super.run();
			try {
				double[] lastpointer = { 0, 0 };
				// These handlers were all created on the same thread, so their messages run in
				// send order: the dialog is shown before dismissRouteProgress dismisses it.
				showRouteProgress.sendEmptyMessage(0);
				int n = 0;
				Bundle bundle = new Bundle();
				// Any network, parse or missing-key error from here on jumps to the catch block.
				JSONObject jsonObject = JSONHelper.getJSONObject(URLpath);
				JSONArray routes = jsonObject.getJSONArray("routes");
				for (int i = 0; i < routes.length(); i++) {
					JSONObject route = routes.getJSONObject(i);
					JSONArray segments = route.getJSONArray("segments");
					for (int j = 0; j < segments.length(); j++) {
						JSONObject segment = segments.getJSONObject(j);
						JSONArray coord = segment.getJSONArray("coord");
						for (int k = 0; k < coord.length(); k++) {
							JSONObject point = coord.getJSONObject(k);
							double[] pointer = {
									point.getDouble("x"),
									point.getDouble("y"),
							};
							// The first point read (n still 0) is always stored, since there is no
							// earlier point to compare with.
							if (n != 0) {
								// keep a point unless it repeats the previous one
								if (lastpointer[0] != pointer[0]
										| lastpointer[1] != pointer[1]) {
									GeoPoint geoPoint = change
											.getRelativeGeopoint(pointer);
									double[] geopointer = {
											geoPoint.getLongitude(),
											geoPoint.getLatitude() 
									};
									bundle.putDoubleArray("point" + n,
											geopointer);
									// n grows only when a point is stored, so the bundle keys stay
									// contiguous with no gaps.
									n++;
								}
							} else {
								GeoPoint geoPoint = change
										.getRelativeGeopoint(pointer);
								double[] geopointer = {
										geoPoint.getLongitude(),
										geoPoint.getLatitude() 
								};
								bundle.putDoubleArray("point" + n, geopointer);
								n++;
							}
							// Updated even for skipped points, so each point is compared with the
							// raw point before it. Example: (5,7), (5,7), (5,9) keeps (5,7),
							// skips the repeat, then keeps (5,9) as point1.
							lastpointer = pointer;
						}
					}
				}
				// n stays 0 when the response has no routes, segments or coordinates.
				if (n != 0) {
					dismissRouteProgress.sendEmptyMessage(0);
					Message msg = new Message();
					msg.setData(bundle);
					drawRoute.sendMessage(msg);
				} else {
					dismissRouteProgress.sendEmptyMessage(0);
					// Set here in the worker, not in a handler, because nothing is drawn on this
					// path.
					isThreadFinished = true;
					showRouteFailure.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				// Runs even if the dialog was queued, and dismissRouteProgress is sent after
				// showRouteProgress, so the dialog still closes.
				isThreadFinished = true;
				Log.e("wrong", e.toString());
				dismissRouteProgress.sendEmptyMessage(0);
				showRouteFailure.sendEmptyMessage(0);
			}
		}
	}
}
