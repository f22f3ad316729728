/*
 * Parses one bus JSON object into boxed fields that start as null, so a field stays null when its
 * key is absent. The map constructor also picks a drawable by direction and, through a Change
 * built from the map and num, stores a second pair of relative coordinates from get_zoom_xy.
 */
package com.misator.bobantang;

import java.io.Serializable;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**存放bus的信息 */
public class BusData implements Serializable{	
	private static final long serialVersionUID = 3l;

	public BusData(JSONObject bus){
		// One try covers every read: the first missing or mistyped key stops parsing silently,
		// leaving that field and all later ones null and pic at 0.
		try {
			name = bus.getString("Name");		
			latitude = bus.getDouble("Latitude");
			longitude = bus.getDouble("Longitude");
			direction = bus.getBoolean("Direction");
			time = bus.getInt("Time");
			stop = bus.getBoolean("Stop");
			station = bus.getString("Station");
			stationIndex = bus.getInt("StationIndex");
			percent = bus.getDouble("Percent");
			fly = bus.getBoolean("Fly");
			if(direction){
				pic = R.drawable.ic_launcher;
			}else pic = R.drawable.ic_launcher;			
		} catch (Exception e) {
		}
	}
	
	public BusData(JSONObject bus, MapView map ,int num){
		Change change = new Change(map,num);
		try {
			name = bus.getString("Name");		
			latitude = bus.getDouble("Latitude");
			longitude = bus.getDouble("Longitude");
			direction = bus.getBoolean("Direction");
			time = bus.getInt("Time");
			stop = bus.getBoolean("Stop");
			station = bus.getString("Station");
			stationIndex = bus.getInt("StationIndex");
			percent = bus.getDouble("Percent");
			fly = bus.getBoolean("Fly");
			if(direction){
				pic = R.drawable.mapgreenbus;
			}else pic = R.drawable.mappurplebus;	
			// Reached only when every key parsed; otherwise the relative pair stays null.
			GeoPoint geopoint=new GeoPoint(latitude, longitude);
			GeoPoint pt =change.get_zoom_xy(geopoint,0);
			relativelatitude=pt.getLatitude();
			relativelongitude=pt.getLongitude();
		} catch (Exception e) {
		}
	}
	
	public String name = null;
	
	public Double latitude = null;
	public Double longitude = null;
	
	public Boolean direction = null;
	
	public Integer time = null;
	
	public Boolean stop = null;
	
	public String station = null;
	public Integer stationIndex = null;
	public Double percent = null;
	
	public Boolean fly = null;
	
	public Double relativelatitude = null;
	public Double relativelongitude = null;

	int pic;	
}
