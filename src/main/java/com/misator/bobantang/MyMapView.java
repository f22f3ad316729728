/*
 * Builds a campus map screen from offline MBTiles archives. The archive is checked and copied
 * through DbManager, and an osmdroid MapView is built over it, with an overlay that handles
 * long-press, tap and search gestures. aLoadMap or changeMap call loadMap; when a load fails,
 * runDeleteMbtiles deletes the file, runCopyMbtiles copies it again on a worker thread, and
 * reLoadmap retries loadMap and starts location updates. Routes are fetched on a RoadThread and
 * bus positions are polled on runGetBus; both pass Bundles to Handlers that draw through
 * OverlayManager. The chosen map, selected positions and routing flags are shared through the
 * "settings" and "screenparameter" SharedPreferences files.
 */
package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Root layout of the map screen; its action bar navigation callback only logs the chosen entry.
 */
public class MyMapView extends LinearLayout implements ActionBar.OnNavigationListener {
	Context context;
	Activity activity;
	LinearLayout myMapView = this; 
	ActionBar actionBar;
	/**
	 * True while listplace is attached to rl1; addplace and removelist keep it in step so the list
	 * is added or removed only once.
	 */
	Boolean isList = false;
	Boolean isRouting = false;
	/**
	 * Guards progressDialog, so showProgressDialog opens at most one dialog and
	 * dismissProgressDialog only dismisses a dialog it knows was shown.
	 */
	Boolean isProgressDialog = false;
	Boolean isMapView = false;
	/**
	 * Set after the first out-of-map toast, so that toast appears once for each MyMapView
	 * instance.
	 */
	Boolean isInMapNotification = false;
	int distance;
	
	MapView mapview;
	LinearLayout rl,rl1,rl2;
	Change change;
	Road road;
	DbManager dbManager;
	Map map;
	XYTileSource MBTILESRENDER;
	MapTileProviderArray mProvider;
	ResourceProxy mResourceProxy;
	private static final BoundingBoxE6 sWorldBoundingBox = new BoundingBoxE6(90000000, 180000000,-90000000, -180000000);
	SimpleRegisterReceiver simpleReceiver;
	File f;
	IArchiveFile[] files;
	MapTileModuleProviderBase moduleProvider;
	/**
	 * Which archive is shown, 1 or 2. loadMap, Change, SearchPosition, BusData and the tap
	 * conversion all depend on it, and getmapnum rewrites it from settings each time it is called.
	 */
	int mapnum;
	OverlayManager overlayManager;
	SearchView searchView;
	MapView.Projection projection;
	ArrayList<String> pregetName;
	SearchPosition searchPosition;
	ListView listplace;
	ProgressDialog progressDialog;
	/**
	 * Minimum zoom for map 1 (_n) and map 2 (_s); the constructor derives both from the stored
	 * minMapLevel.
	 */
	int minMapLevel,minMapLevel_n,minMapLevel_s;
	MyAdapter myAdapter;
	
	/**
	 * The fix after Change.get_zoom_xy has converted it into the map's own coordinates, not the
	 * raw GPS position.
	 */
	GeoPoint currentLocation;
	Location location;
	LocationManager locationManager;
	MyLocationListener locationListener;
	/**
	 * Cleared after the first fix inside the map, so the map animates to the user only once.
	 */
	Boolean isfirstlocation=true;
	
	/**
	 * Loop flag read on the bus polling thread; startGetBus clears it and setisStopGetBus sets it
	 * to end the loop.
	 */
	Boolean isStopGetBus;
	CustomMapOverlay lineOverlay = null;
	
	/**
	 * Only inflates the layout and picks zoom limits; the MapView is built later by loadMap. A
	 * stored minMapLevel of 1 or less gives 2 for map 1 and 1 for map 2. Any other value, default
	 * 2, is used for both maps.
	 */
	public MyMapView(Context context,Activity activity,Map map) {
		
		super(context);
		this.context = context;
		this.activity = activity;
		this.map=map;
		dbManager=new DbManager(context);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		myMapView.setLayoutParams(params);
		// Attaching the inflated children to this layout is what lets loadMap find maplayout, rl1
		// and rl2 with findViewById.
		LayoutInflater.from(context).inflate(R.layout.mymapview, myMapView, true);
		SharedPreferences screenparameter=context.getSharedPreferences("screenparameter", Context.MODE_PRIVATE);
		int minMapLevel=screenparameter.getInt("minMapLevel",2);
		if(minMapLevel<=1){
			minMapLevel_n=2;
			minMapLevel_s=1;
		}else{
			minMapLevel_n=minMapLevel;
			minMapLevel_s=minMapLevel;
		}
	}

	/**
	 * Entry point for showing the map. Without mounted external storage it shows a toast and
	 * finishes the activity. A missing archive is copied on a worker thread behind the progress
	 * dialog, and runCopyMbtiles then posts reLoadmap. An archive that fails to load is deleted
	 * and copied again. Location updates start here only after a successful load.
	 */
	public void aLoadMap(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// Reads the "settings" value, defaulting to map 1.
			mapnum=getmapnum();
			if(dbManager.isMbtiles(mapnum)==false){
				showProgressDialog.sendEmptyMessage(0);
				Thread thread=new Thread(runCopyMbtiles);
				thread.start();
			}else{
				if (loadMap(mapnum)==false)
				{
					Thread thread=new Thread(runDeleteMbtiles);
					thread.start();
				}
				else{
					get_location2();
					mapview.invalidate();
				}
			}
		}else{
			Toast.makeText(context, "没有SD卡，无法使用地图功能", Toast.LENGTH_SHORT).show();
			activity.finish();
		}
	}
	
	/**
	 * Called from each successful loadMap; shows the action bar with an up arrow but no home icon
	 * or title.
	 */
	public void setActionBar(){
		actionBar=activity.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.show();
	}
	
	public MapView getMapView(){
		return mapview;
	}

	public Change getChange(){
		return change;
	}
	
	public int getMapNum(){
		return mapnum;
	}
	
	public Road getRoad(){
		return road;
	}
	
	public SearchPosition getSearchPosition(){
		return searchPosition;
	}
	public Location getLocation(){
		return location;
	}
	
	public void setisStopGetBus(Boolean isStopGetBus){
		this.isStopGetBus=isStopGetBus;
	}
	
	/**
	 * Detaches the current MapView from rl2 before loadMap builds a new one. isMapView prevents a
	 * second removal and also pauses the bus poller.
	 */
	public void removeMapView(){
		if(isMapView==true){
			rl2.removeView(mapview);
			isMapView=false;
		}
	}
	
	/**
	 * Toggles between map 1 and map 2 and persists the choice. Example: a stored 1 writes 2 and
	 * loads map 2 at minMapLevel_s with maximum zoom 4. Any other stored value leaves mapnum as
	 * getmapnum read it.
	 */
	public void changeMap(){
		if(getmapnum()==1){
			writemapnum(2);
			mapnum=2;
		}
		else if(getmapnum()==2){
			writemapnum(1);
			mapnum=1;
		}
		// A map not yet copied from the assets is copied first, as aLoadMap does.
		if(loadMap(mapnum)==false)
			reLoadMap();
	}
	
	/**
	 * Shows the dialog, then deletes and recopies the current archive. The chain ends in
	 * reLoadmap, which dismisses the dialog once a load succeeds.
	 */
	public void reLoadMap(){
		showProgressDialog.sendEmptyMessage(0);
		Thread thread=new Thread(runDeleteMbtiles);
		thread.start();
	}
	
	/**
	 * Flips the stored scaletype: 1 becomes 2, and any other value becomes 1. The map is then
	 * rebuilt through the reLoadmap handler.
	 */
	public void changescaletype(){
		if(getscaletype()==1){
			setscaletype(2);
		}else{
			setscaletype(1);
		}
		reLoadmap.sendEmptyMessage(0);
	}
	
	/**
	 * Builds a new osmdroid stack for the given map: tile source, MBTiles archive module, provider
	 * array and MapView. The view goes into rl2, and every helper that holds it (Change,
	 * OverlayManager, the gesture overlay, Road, SearchPosition) is created again. Any exception
	 * is logged and returned as false, and callers then delete and recopy the archive.
	 */
	@SuppressLint("NewApi")
	public boolean loadMap(int mapnum){	
		removeMapView();
		try {
			if(mapnum==1){
				// Map 1 serves 256-pixel .jpg tiles from zoom minMapLevel_n up to 5, and map 2
				// stops at 4. Any other mapnum keeps the previous tile source.
				MBTILESRENDER = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, minMapLevel_n, 5, 256, ".jpg","http://example.org/");
			}
			else if(mapnum==2){
				MBTILESRENDER = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, minMapLevel_s, 4, 256, ".jpg","http://example.org/");
			}
			mResourceProxy = new DefaultResourceProxyImpl(context);
			simpleReceiver = new SimpleRegisterReceiver(context);
			f = new File(dbManager.getPath(mapnum));
			// The archive is opened at the path DbManager gives for this map; a failure here lands
			// in the catch and returns false.
			IArchiveFile[] files=new IArchiveFile[]{MBTilesFileArchive.getDatabaseFileArchive(f)};
			moduleProvider = new MapTileFileArchiveProvider(simpleReceiver,MBTILESRENDER,files);
			mProvider = new MapTileProviderArray(MBTILESRENDER, null,new MapTileModuleProviderBase[] { moduleProvider });
			// The 256-pixel tile size must match the size given to the tile source above.
			mapview = new MapView(context, 256, mResourceProxy, mProvider);
			// These lookups depend on the constructor having inflated the layout into this view.
			rl=(LinearLayout)findViewById(R.id.maplayout);
			rl1=(LinearLayout)findViewById(R.id.rl1);
			rl2=(LinearLayout)findViewById(R.id.rl2);
			mapview.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			rl2.addView(mapview);
			mapview.setBuiltInZoomControls(true);
			mapview.setMultiTouchControls(true);
			// sWorldBoundingBox spans ±90° latitude and ±180° longitude in microdegrees. The
			// scroll limit therefore covers the whole world, and the initial center is (0,0) at
			// zoom 2.
			mapview.setScrollableAreaLimit(sWorldBoundingBox);
			mapview.getController().setZoom(2);
			IGeoPoint point = new GeoPoint(sWorldBoundingBox.getCenter());
			mapview.getController().setCenter(point);
			// Change is bound to this MapView and map number. Search, routing, location and bus
			// code all convert coordinates through it.
			change=new Change(mapview,mapnum);
			projection=mapview.getProjection();
			overlayManager=new OverlayManager(context);
			lineOverlay = new CustomMapOverlay(context,f);
			List<Overlay> listOfOverlays = mapview.getOverlays();
			listOfOverlays.add(lineOverlay); 
			road=new Road(context);
			searchPosition=new SearchPosition(context,mapnum);
			setActionBar();
			mapview.invalidate();
			// Set last, so the bus poller only starts fetching once the view and Change exist.
			isMapView=true;
			return true;
		} catch (Exception e) {
			Log.e("wrong", ""+e.toString());
			return false;
		}
	}	
	
    
    /**
     * Starts location updates and shows the last known fix. It picks the best enabled provider for
     * coarse accuracy with no cost. GPS, network and passive are used as named, and any other
     * provider name falls back to network. Updates reach MyLocationListener at most every 1000 ms
     * or 100 m. When no provider is enabled, a toast is shown instead.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	public void get_location2(){
    	// A reload registers a new listener in place of the one before.
    	if(locationListener!=null)
    		locationManager.removeUpdates(locationListener);
    	locationListener=new MyLocationListener();
    	locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		String locationprovidername;
		
		Criteria criteria=new Criteria();
		criteria.setCostAllowed(false);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		String providername=locationManager.getBestProvider(criteria, true);
		
		if(providername!=null){
			if(providername.equals(LocationManager.GPS_PROVIDER)){
				locationprovidername=LocationManager.GPS_PROVIDER;
			}
			else if(providername.equals(LocationManager.NETWORK_PROVIDER)){
				locationprovidername=LocationManager.NETWORK_PROVIDER;
			}
			else if(providername.equals(LocationManager.PASSIVE_PROVIDER)){
				locationprovidername=LocationManager.PASSIVE_PROVIDER;
			}
			else{
				locationprovidername=LocationManager.NETWORK_PROVIDER;
			}
			
			locationManager.requestLocationUpdates(locationprovidername,1000,100,locationListener);
			// The last fix may be null; then nothing is drawn until the listener reports a
			// position.
			location = locationManager.getLastKnownLocation(locationprovidername);
	        if(location!=null){
	        	GeoPoint geoPoint=new GeoPoint(location);
	        	if(change!=null){
	        		// A fix outside the archive's coverage, as judged by Change.isOutOfMap, draws
	        		// nothing and shows a toast at most once.
	        		if(!(change.isOutOfMap(geoPoint))){
	        			// get_zoom_xy converts the GPS point into map coordinates before the
	        			// marker is placed.
	        			currentLocation=change.get_zoom_xy(geoPoint,0);
	        			overlayManager.addCurrentLocationOverlay(currentLocation,mapview);
	        			if(isfirstlocation==true){
	        				mapview.getController().animateTo(currentLocation);
	        				isfirstlocation=false;
	        			}
	        			// The confirmation toast appears only when the intent has neither
	        			// requestcode, resultcode nor clearpathoverlay set.
	        			if(activity.getIntent().getIntExtra("requestcode", 0)==0
	        					&activity.getIntent().getIntExtra("resultcode", 0)==0
	        					&(!activity.getIntent().getBooleanExtra("clearpathoverlay", false)))
	        			Toast.makeText(context, "您的位置已定位", Toast.LENGTH_SHORT).show();
	        		
	        		}
	    			else if(isInMapNotification==false){
	        			if(activity.getIntent().getIntExtra("requestcode", 0)==0
	        					&activity.getIntent().getIntExtra("resultcode", 0)==0
	        					&(!activity.getIntent().getBooleanExtra("clearpathoverlay", false)))
	        			Toast.makeText(context, "您不在校园地图范围内", Toast.LENGTH_SHORT).show();
	        			isInMapNotification=true;
	    			}
	        	}
	        }
		}
		else{
			if(activity.getIntent().getIntExtra("requestcode", 0)==0
					&activity.getIntent().getIntExtra("resultcode", 0)==0
					&(!activity.getIntent().getBooleanExtra("clearpathoverlay", false)))
			Toast.makeText(context, "请检查网络连接 ", Toast.LENGTH_SHORT).show();
		}
	}
    
  //设置当前展示地图的文件mapnum
	public void writemapnum(int mapnum){
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		SharedPreferences.Editor setting=settings.edit();
		setting.putInt("mapnum", mapnum);
		setting.commit();
	}
	//设置写至是否选取地点
	public void writeisselectposition(Boolean isselectposition){
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		SharedPreferences.Editor setting=settings.edit();
		setting.putBoolean("isselectposition", isselectposition);
		setting.commit();
	}
	//获取写至是否选取地点状态
	public Boolean getisselectposition(){
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		Boolean isselectposition=settings.getBoolean("isselectposition",false);
		return isselectposition;
	}
	
	//获取是否输完正确信息，是否开始进入规划详细路由界面
	public Boolean getisnextroute(){
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		Boolean isnextroute=settings.getBoolean("isnextroute",false);
		return isnextroute;
	}
	
	//设置是否输完正确信息，若开始进入规划详细路由界面则为true
	public void setisnextroute(Boolean isnextroute){
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		SharedPreferences.Editor setting=settings.edit();
		setting.putBoolean("isnextroute", isnextroute);
		setting.commit();
	}
	
	//设置写至选择位置
	public void writeselectwhatposition(int selectwhatposition){
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		SharedPreferences.Editor setting=settings.edit();
		setting.putInt("selectwhatposition", selectwhatposition);
		setting.commit();
	}
	//获取写至选择位置
	public int getselectwhatposition(){
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		int selectwhatposition=settings.getInt("selectwhatposition",1);
		return selectwhatposition;
	}
	
	//设置用户所选地点的坐标
	public void writeselectpositioncoordinate(Point point,int selectwhatposition,String name){
		JSONArray pointdata=new JSONArray();
		pointdata.put(point.x);
		pointdata.put(point.y);
		pointdata.put(name);
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		SharedPreferences.Editor setting=settings.edit();
		setting.putString("positioncoordinate"+selectwhatposition,pointdata.toString());
		setting.putBoolean("ispositioncoordinate"+selectwhatposition, true);
		setting.commit();
	}
	
	//获取用户所选地点的所有数据返回绑定bundle
	public Bundle getselectpositiondata(){
		Bundle bundle=new Bundle();
		JSONArray jsonArray;
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		if(getispositioncoordinate(1)){
			String data1=settings.getString("positioncoordinate1","[]");
			int[] point1=new int[2];
			String name1="null";
			try {
				jsonArray = new JSONArray(data1);
				point1[0]=jsonArray.getInt(0)+change.X_offset;
				point1[1]=jsonArray.getInt(1)+change.Y_offset;
				name1=jsonArray.getString(2);
			} catch (Exception e) {
			}
			finally{
				bundle.putIntArray("point1", point1);
				bundle.putString("name1", name1);
			}
		}
		if(getispositioncoordinate(2)){
			String data2=settings.getString("positioncoordinate2","[]");
			int[] point2=new int[2];
			String name2="null";
			try {
				jsonArray = new JSONArray(data2);
				point2[0]=jsonArray.getInt(0)+change.X_offset;
				point2[1]=jsonArray.getInt(1)+change.Y_offset;
				name2=jsonArray.getString(2);
			} catch (Exception e) {
			}
			finally{
				bundle.putIntArray("point2", point2);
				bundle.putString("name2", name2);
			}
		}
		return bundle;
	}
	
	//用户所选地点坐标是否设置
	public Boolean getispositioncoordinate(int whatposition){
		Boolean ispositioncoordinate=false;
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		ispositioncoordinate=settings.getBoolean("ispositioncoordinate"+whatposition,false);
		return ispositioncoordinate;
	}
		
	//读取当前展示地图的文件
	public int getmapnum(){
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		mapnum=settings.getInt("mapnum",1);
		return mapnum;
	}
	
	public void setRouting(Boolean routing){
		isRouting=routing;
	}
	
	/**
	 * Records display metrics in screenparameter. Width1/Height1 are raw pixels; Width2/Height2
	 * multiply those pixels by density again and round. Each scale compares a size to a 480×854
	 * reference. Example: 720×1280 at density 2.0 gives scalewidth1 1.5, screenWidth2 1440 and
	 * scalewidth2 3.0.
	 */
	public void setScreenParameter(){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density=dm.density;
		int densityDPI=dm.densityDpi;
		int screenWidth1=dm.widthPixels;
		int screenHeight1=dm.heightPixels;
		int screenWidth2=(int) (dm.widthPixels*density+0.5f);
		int screenHeight2=(int) (dm.heightPixels*density+0.5f);
		float scalewidth1=screenWidth1/480f;
		float scaleheight1=screenHeight1/854f;
		float scalewidth2=screenWidth2/480f;
		float scaleheight2=screenHeight2/854f;
		SharedPreferences screenparameter = context.getSharedPreferences("screenparameter",Context.MODE_PRIVATE);
		SharedPreferences.Editor screen=screenparameter.edit();
		screen.putFloat("density", density);
		screen.putInt("densityDPI", densityDPI);
		screen.putInt("screenWidth1", screenWidth1);
		screen.putInt("screenHeight1", screenHeight1);
		screen.putInt("screenWidth2", screenWidth2);
		screen.putInt("screenHeight2", screenHeight2);
		screen.putFloat("scalewidth1", scalewidth1);
		screen.putFloat("scaleheight1", scaleheight1);
		screen.putFloat("scalewidth2", scalewidth2);
		screen.putFloat("scaleheight2", scaleheight2);
		screen.commit();
	}
	
	public void setscaletype(int num){
		SharedPreferences screenparameter = context.getSharedPreferences("screenparameter",Context.MODE_PRIVATE);
		SharedPreferences.Editor screen=screenparameter.edit();
		screen.putInt("scaletype", num);
		screen.commit();
	}
	
	public int getscaletype(){
		SharedPreferences screenparameter = context.getSharedPreferences("screenparameter",Context.MODE_PRIVATE);
		int scaletype=screenparameter.getInt("scaletype",1);
		return scaletype;
	}
		
	/**
	 * Configures the search action view from screenparameter. When ismenukey is false, the view
	 * starts expanded and may grow to 2.5 times searchviewwidth (750 with the default 300).
	 * Otherwise it starts iconified at searchviewwidth. Each text change asks SearchPosition for
	 * matching names and shows or removes the suggestion list. Any exception, including a missing
	 * action view, is only logged.
	 */
	public void setmenu(MenuItem searchItem){	
		try {
			SharedPreferences screenparameter = context.getSharedPreferences("screenparameter",Context.MODE_PRIVATE);
			   searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			   searchView.setIconifiedByDefault(!screenparameter.getBoolean("ismenukey", true));
			   if(!screenparameter.getBoolean("ismenukey", true)){
				   searchView.setMaxWidth((int)(screenparameter.getInt("searchviewwidth", 300)*2.5));
			   }
			   else{
				   searchView.setMaxWidth(screenparameter.getInt("searchviewwidth", 300));
			   }
		       searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		       		
		       		@Override
		       		public boolean onQueryTextSubmit(String query) {
		       		
		       			Log.e("submit", "ok");
		       			return true;
		       		}
		       		
		       		@Override
		       		public boolean onQueryTextChange(String newText) {
		
		       			if(newText!=""){
		       				// Kept in the field because the list's click handler looks up the
		       				// tapped name by position in this list.
		       				pregetName=searchPosition.pregetName(newText);
		       				if(pregetName!=null){
		       					try {
		       						addplace(pregetName);
		       					} catch (Exception e) {
		       						e.printStackTrace();
		       					}
		       				}else{
		       					removelist();
		       				}
		       			}
		       			return false;
		       		}
		       	});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same setup as the MenuItem overload, but the SearchView is found through R.id.action_search
	 * on the menu.
	 */
	public void setmenu(Menu menu){	
		try {
			SharedPreferences screenparameter = context.getSharedPreferences("screenparameter",Context.MODE_PRIVATE);
			   searchView = (SearchView) menu.findItem(R.id.action_search)
		                .getActionView();
			   searchView.setIconifiedByDefault(!screenparameter.getBoolean("ismenukey", true));
			   if(!screenparameter.getBoolean("ismenukey", true)){
				   searchView.setMaxWidth((int)(screenparameter.getInt("searchviewwidth", 300)*2.5));
			   }
			   else{
				   searchView.setMaxWidth(screenparameter.getInt("searchviewwidth", 300));
			   }
		       searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		       		
		       		@Override
		       		public boolean onQueryTextSubmit(String query) {
		       		
		       			Log.e("submit", "ok");
		       			return true;
		       		}
		       		
		       		@Override
		       		public boolean onQueryTextChange(String newText) {
		
		       			if(newText!=""){
		       				pregetName=searchPosition.pregetName(newText);
		       				if(pregetName!=null){
		       					try {
		       						addplace(pregetName);
		       					} catch (Exception e) {
		       						e.printStackTrace();
		       					}
		       				}else{
		       					removelist();
		       				}
		       			}
		       			return false;
		       		}
		       	});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//输入查询地址后地点列表显示
	public void addplace(ArrayList<String> pregetName){
		if(isList==false){
			addlist();
			isList=true;
		}
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(context, R.layout.listviewitem, pregetName);
		listplace.setAdapter(adapter);
	}
	/**
	 * Creates the full-width suggestion list under rl1. Tapping an entry asks SearchPosition for
	 * that name; the bundle holds a num count plus one double array per match. With num 0 nothing
	 * happens. Otherwise each match is converted by Change.getRelativeGeopoint, marked, and
	 * animated to, so the last key visited ends up centred. The query is then cleared.
	 */
	@SuppressLint("NewApi")
	public void addlist(){
		listplace=new ListView(context);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listplace.setLayoutParams(params);
		listplace.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Bundle b=searchPosition.getposition2(pregetName.get(arg2));
				int num=b.getInt("num");
				if(num!=0){
					// num is removed so the loop below sees only coordinate keys.
					b.remove("num");
					Set<String> positionset=b.keySet();
					for(String key: positionset){
						double[] point=b.getDoubleArray(key);
						GeoPoint geoPoint=change.getRelativeGeopoint(point);
						removelist();
						clearfocus();
						overlayManager.addPositionOverlay(geoPoint, mapview,pregetName.get(arg2));
						mapview.getController().animateTo(geoPoint);
					}
					searchView.setQuery("", false);
				}
			}
			
		});
		rl1.addView(listplace);
	}
	
	/**
	 * Moves focus from the search box to the map; an exception, for example before setmenu has
	 * run, is only logged.
	 */
	public void clearfocus(){
		try {
			searchView.clearFocus();
			mapview.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearpathoverlay(){
		road.clearpathoverlay();
	}
	
	//输入查询地址后地点列表移除
	public void removelist(){
		if(isList==true){
			rl1.removeView(listplace);
			isList=false;
		}
	}
	
	/**
	 * Overlay that receives map gestures for this screen. Long press names a place, touch down
	 * clears search focus, and a single tap either records a selected position or clears position
	 * markers. getter looks names up in the grid data of archive f.
	 */
	public class CustomMapOverlay extends Overlay {

		Context context;
		MbtilesGridGetter getter;

		public CustomMapOverlay(final Context ctx,File f) {
			super(ctx);
			this.context = ctx;
			getter=new MbtilesGridGetter(ctx,f);
		}

		@Override
		protected void draw(final Canvas pC, final MapView pOsmv, final boolean pShadow) {

		// The shadow pass is skipped so the line is stroked once per frame.
		if (pShadow) { 
			return; 
			}

			final Paint lp3 = new Paint();
            lp3.setColor(Color.RED);
            // Alpha 0 makes the stroked diagonal fully transparent.
            lp3.setAlpha(0);
            lp3.setAntiAlias(true);
            lp3.setStyle(Paint.Style.STROKE);
            lp3.setStrokeWidth(1);
            lp3.setTextAlign(Paint.Align.LEFT);
            lp3.setTextSize(12);
            final Rect viewportRect = new Rect();
            final MapView.Projection pj = pOsmv.getProjection();
            viewportRect.set(pj.getScreenRect());
            pC.drawLine(viewportRect.left,viewportRect.top,viewportRect.right,viewportRect.bottom, lp3);
            
		}

		/**
		 * Looks up the name under the touch, converts the touch to a GeoPoint and adds a position
		 * marker. A fixed label is used when the lookup returns null.
		 */
		@Override
		public boolean onLongPress(MotionEvent e,MapView mapView){
			String point_name=getnamefrompoint(e,mapView);
			int coordinateX = (int) e.getX();
			int coordinateY = (int) e.getY();
			MapView.Projection projection=mapView.getProjection();
        	GeoPoint geoPoint=(GeoPoint) projection.fromPixels(coordinateX,coordinateY);
			if(point_name!=null){
				overlayManager.addPositionOverlay(geoPoint, mapView, point_name);
			}else{
				point_name="没有此地点数据";
				overlayManager.addPositionOverlay(geoPoint, mapView, point_name);
			}
			return super.onLongPress(e, mapView);
		}
		
		/**
		 * Any touch on the map takes focus away from the search box.
		 */
		@Override
		public boolean onDown(MotionEvent e,MapView mapView){
			clearfocus();
			return super.onDown(e, mapView);
		}
		

		/**
		 * In select-position mode, replaces the selection marker and stores the tap under slot
		 * getselectwhatposition() in route-request coordinates. Otherwise it clears isnextroute
		 * and the position markers.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e,MapView mapView){
			if(getisselectposition()){
				String name=getnamefrompoint(e,mapView);
				overlayManager.clearSelectPositionOverlay(mapView);
				int coordinateX = (int) e.getX();
				int coordinateY = (int) e.getY();
				MapView.Projection projection=mapView.getProjection();
				Point point =new Point();
				point=projection.fromMapPixels(coordinateX, coordinateY, point);
				Point point2;
				if(mapnum==2){
					// fromMapPixels measures from the world centre; adding 256·2^(z−1), half the
					// world width at zoom z, moves the origin to the top-left corner. The result
					// is scaled to zoom 6 for map 1 or zoom 5 for map 2. Example: z 4 and x 100
					// give (100 + 2048) × 4 = 8592 on map 1 and 4296 on map 2.
					point2 = new Point((int)((point.x+256*Math.pow(2, mapView.getZoomLevel()-1))*Math.pow(2, 6-mapView.getZoomLevel()-1)), (int)((point.y+256*Math.pow(2, mapView.getZoomLevel()-1))*Math.pow(2, 6-mapView.getZoomLevel()-1)));
				}else{
					point2 = new Point((int)((point.x+256*Math.pow(2, mapView.getZoomLevel()-1))*Math.pow(2, 6-mapView.getZoomLevel())), (int)((point.y+256*Math.pow(2, mapView.getZoomLevel()-1))*Math.pow(2, 6-mapView.getZoomLevel())));
				}
				GeoPoint geoPoint=(GeoPoint) projection.fromPixels(coordinateX,coordinateY);
				if(name==null){
					name="点击选择该点";
				}
				overlayManager.addSelectPositionOverlay(geoPoint, mapView, name);
				// getselectpositiondata later reads these coordinates back and adds Change's
				// offsets.
				writeselectpositioncoordinate(point2,getselectwhatposition(),name);
			}
			else{
				setisnextroute(false);
				overlayManager.clearPositionOverlay(mapView);
				mapView.invalidate();
			}
			return super.onSingleTapConfirmed(e, mapView);
		}
		
		/**
		 * Maps a touch to an MBTiles tile and a pixel inside it, then asks getter for the name
		 * there. x/y are the tile column and row, with the row counted from the bottom as in the
		 * MBTiles tile scheme; X/Y are offsets within that tile. Example: z 3, p (-100, 50) give x
		 * 3, X 156, y 8−1−4 = 3, Y 50. JSON or encoding errors keep the fallback label.
		 */
		public String getnamefrompoint(MotionEvent e,MapView mapView){
			int coordinateX = (int) e.getX();
			int coordinateY = (int) e.getY();
			MapView.Projection projection=mapView.getProjection();
			Point p =new Point();
			p=projection.fromMapPixels(coordinateX, coordinateY, p);
			int z=mapView.getZoomLevel();
			int x=(p.x+(int)Math.pow(2,z-1)*256)/256;
			int y=(int) Math.pow(2,z)-1-(p.y+(int)Math.pow(2,z-1)*256)/256;
			int X=p.x+(int)Math.pow(2,z-1)*256-x*256;
			int Y=p.y+(int)Math.pow(2,z-1)*256-((int) Math.pow(2,z)-1-y)*256;
			String point_name="没有此地点数据";
			try {
				point_name=getter.get_point_name(x, y, z, X, Y);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			return point_name;
		}
	}
	
	/**
	 * Receives the updates requested by get_location2. Each fix inside the map moves the
	 * current-location marker, animating only the first time. While isnextroute is set, every fix
	 * requests the route to slot 2 again, as long as the last route was at least 50 m; a shorter
	 * one clears the drawn path instead.
	 */
	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			GeoPoint geoPoint=new GeoPoint(location);
		    if(!(change.isOutOfMap(geoPoint))){
		    	currentLocation=change.get_zoom_xy(geoPoint,0);
		    	overlayManager.addCurrentLocationOverlay(currentLocation,mapview);
		    	if(isfirstlocation==true){
		    		mapview.getController().animateTo(currentLocation);
		    		isfirstlocation=false;
		    	}
		    }
		    else if(isInMapNotification==false){
		    	Toast.makeText(context, "您不在校园地图范围内", Toast.LENGTH_SHORT).show();
		    	isInMapNotification=true;
		    }
		    if(getisnextroute()==true){
		    	if(getisnextrouteable()==true){
		    		int[] start=new int[2];
		    		// The converted start is truncated to ints for the route request.
		    		double[] start1=change.get_xy_6(geoPoint,0);
		    		start[0]=(int) start1[0];
		    		start[1]=(int) start1[1];
		    		Bundle bundle1 = getselectpositiondata();
					// Slot 2 must already be stored; without it the bundle holds no point2 entry.
					int[] end = bundle1.getIntArray("point2");
					String name=bundle1.getString("name2");
		    		Point startpoint = new Point(start[0],start[1]);
					Point endpoint = new Point(end[0], end[1]);
					overlayManager.clearRoadOverlay(mapview);
					String[] names=new String[3];
					names[0]="我的位置";
					names[1]=name;
					names[2]="null";
					road.addroad(startpoint,endpoint,0,names);
		    	}
		    	else{
		    		road.clearpathoverlay();
		    	}
		    }
		}

		/**
		 * Losing the provider removes the current-location marker; nothing redraws it until a new
		 * fix arrives.
		 */
		@Override
		public void onProviderDisabled(String provider) {
			overlayManager.clearCurrentLocationOverlay(mapview);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	/**
	 * Fetches a shortest route between two integer points on a worker thread and draws it through
	 * OverlayManager. isThreadFinished is set when a request ends, whether it succeeded or failed.
	 */
	public class Road{
		
		/**
		 * Five positional integers: start x and y, end x and y, and a final _ value that addroad
		 * fills with radnum.
		 */
		private static final String URLformat = "http://map.campus.example/front/shortestRoute.shtml?" 
				+"startX=%1$d&startY=%2$d"
				+"&endX=%3$d&endY=%4$d"
				+"&_=%5$d";
		
		Context context;
		ProgressDialog progressDialog;
		String[] name;
		Boolean isThreadFinished = false;
		
		public Road(Context context){
			this.context=context;
		}
		
		//画出路线
		public void addroad(int startX,int startY,int endX,int endY,int radnum,String[] name){
			// This array is shared with RoadThread and drawRoute. name[2] is written on the worker
			// thread before the message is posted, so the overlay receives the distance text.
			this.name=name;
			RoadThread thread = new RoadThread(startX, startY, endX, endY,radnum);
			thread.start();
		}
		
		public void writeisnextrouteable(Boolean isnextrouteable){
			SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
			SharedPreferences.Editor setting=settings.edit();
			setting.putBoolean("isnextrouteable", isnextrouteable);
			setting.commit();
		}
		
		//画出路线
		public void addroad(Point startpoint,Point endpoint,int radnum,String[] name){
			addroad(startpoint.x,startpoint.y,endpoint.x,endpoint.y,radnum,name);
		}
		
		//从网络获取路线数据
		public class RoadThread extends Thread{
			String URLpath;
			public RoadThread(int startX,int startY,int endX,int endY,int radnum){
				URLpath=String.format(URLformat, startX,startY,endX,endY,radnum); 
			}
			@Override
			public void run() {
				super.run();
				try{
					double []lastpointer={0,0};
					double []pointer;
					int n=0;
					Bundle bundle = new Bundle();
					// Expected response: routes[], each with totalDistance and segments[]; each
					// segment holds coord[] of {x, y} objects.
					JSONObject jsonObject = JSONHelper.getJSONObject(URLpath);  
					
					//Route对象的数组
					JSONArray routes = jsonObject.getJSONArray("routes");
					
					//获取数据
					for (int i = 0; i < routes.length(); i++) {
						
						JSONObject route = routes.getJSONObject(i);
						JSONArray segments=route.getJSONArray("segments");  //segment对象的数组
						 // Each route overwrites the stored distance, the label in name[2] and
						 // isnextrouteable, so with several routes the last one wins. Example:
						 // 49.7 truncates to 49, which is under 50, so isnextrouteable becomes
						 // false and the next location fix clears the path.
						 int totalDistance=(int) route.getDouble("totalDistance");
						 setdistance(totalDistance);
						 name[2]="距离："+totalDistance+"米";
						 if(totalDistance<50){
							 writeisnextrouteable(false);
						 }else{
							 writeisnextrouteable(true);
						 }
						
						for(int j = 0; j <segments.length(); j++){
							JSONObject segment= segments.getJSONObject(j);   //segment对象
							JSONArray coord=segment.getJSONArray("coord");   //coord对象的数组
							for(int k = 0; k<coord.length(); k++){
								JSONObject point=coord.getJSONObject(k);   //point对象
								pointer=new double[]{point.getDouble("x"),point.getDouble("y")};
								// Repeated consecutive points are dropped, and n only grows for a
								// kept point, so keys point0, point1, … stay contiguous. Example:
								// (5,5), (5,5), (6,5) give point0 and point1.
								if(n!=0){
									if(lastpointer[0]!=pointer[0]|lastpointer[1]!=pointer[1]){
										GeoPoint geoPoint=change.getRelativeGeopoint(pointer);
										// Stored as longitude first, then latitude.
										double[] geopointer={geoPoint.getLongitude(),geoPoint.getLatitude()};
										bundle.putDoubleArray("point"+n, geopointer);
										n++;
									}
									lastpointer=pointer;
								}
								else{
									GeoPoint geoPoint=change.getRelativeGeopoint(pointer);
									double[] geopointer={geoPoint.getLongitude(),geoPoint.getLatitude()};
									bundle.putDoubleArray("point"+n, geopointer);
									n++;
									lastpointer=pointer;
								}
								
							}
						}
					}
					// drawRoute runs on the thread that created this Road, which is the one running
					// loadMap, so the overlay is added there. An empty result or any exception
					// shows the failure toast instead.
					if(n!=0){
						Message msg = new Message();
	   				 	msg.setData(bundle);
	   					drawRoute.sendMessage(msg);
	   					// After the draw message, the map object's addroutelay handler is
	   					// signalled as well.
	   					map.addroutelay.sendEmptyMessage(0);
	   				}
					else {
   						isThreadFinished = true;
						 showRouteFailure.sendEmptyMessage(0);
   					}
				}catch(Exception e){
					isThreadFinished = true;
					 Log.e("roaderror", "" + e.toString());
					 showRouteFailure.sendEmptyMessage(0);
				}
			}
		}
		
		//把路线数据传入OverlayManager画出路线
		@SuppressLint("HandlerLeak")
		protected Handler drawRoute = new Handler() { 
    		 // Hands the ordered point bundle and the shared name array to OverlayManager, then
    		 // marks the request finished.
    		 @Override 
    		 public void handleMessage(Message msg) { 
    			 super.handleMessage(msg); 
    			 Bundle b = msg.getData();
    			 overlayManager.addAllRoadOverlay(b,mapview,name);
    			 isThreadFinished = true;
    		 } 
    	}; 
    	
    	/**
    	 * Shows a dialog that cannot be cancelled and keeps it in Road's own progressDialog field,
    	 * separate from the outer one; dismissRouteProgress needs it to have been shown first.
    	 */
    	@SuppressLint("HandlerLeak")
		protected Handler showRouteProgress = new Handler() { 
   		 @Override 
   		 public void handleMessage(Message msg) { 
   			 super.handleMessage(msg); 
   			 progressDialog=ProgressDialog.show(context,"请等待", "正在获取路线",true,false); 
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
    	
    	/**
    	 * Shown both for an empty route and for any exception during the request.
    	 */
    	@SuppressLint("HandlerLeak")
		protected Handler showRouteFailure = new Handler() { 
   		 @Override 
   		 public void handleMessage(Message msg) { 
   			 super.handleMessage(msg); 
   			 Toast.makeText(context, "无法获取此路线", Toast.LENGTH_SHORT).show();
   		 } 
    	};
    	
    	public void clearpathoverlay(){
    		overlayManager.clearAllRoadOverlay(mapview);
    	}
	}

	/**
	 * Only logs the entry from R.array.action_list and returns false, leaving the selection
	 * unhandled.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		String[] strings=getResources().getStringArray(R.array.action_list);
        Log.e("onNavigationItemSelected", itemPosition+","+strings[itemPosition]);
		return false;
	}
	
	public Boolean getisnextrouteable(){
		Boolean isnextrouteable;
		SharedPreferences settings = context.getSharedPreferences("settings",Context.MODE_PRIVATE);
		isnextrouteable=settings.getBoolean("isnextrouteable", false);
		return isnextrouteable;
	}
	
	/**
	 * Stores the distance as text with the metre unit appended, for example 120 becomes "120" plus
	 * that unit.
	 */
	public void setdistance(int distance){
		SharedPreferences settings=context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor setting=settings.edit();
		setting.putString("distance",distance+"米");
		setting.commit();
	}
	
	public void setisdistance(Boolean isdistance){
		SharedPreferences settings=context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor setting=settings.edit();
		setting.putBoolean("isdistance",isdistance);
		setting.commit();
	}
    
	//地图显示期间从服务器获取校巴位置，直到 isStopGetBus 置位
	Thread getBusThread;
	/**
	 * At most one poller runs: a new thread is started only when none exists or the previous one
	 * has ended. Clearing isStopGetBus also keeps an existing thread looping.
	 */
	public void startGetBus(){
		isStopGetBus=false;
		if(getBusThread==null||!getBusThread.isAlive()){
			getBusThread=new Thread(runGetBus);
			getBusThread.start();
		}
	}

	/**
	 * Every 5 seconds while isStopGetBus is false, fetches bus records and keeps those inside the
	 * map. Buses are keyed by name, so a repeated name keeps the last record. The result goes to
	 * drawBuses. Fetching pauses while no map view is attached. Errors are logged and the loop
	 * continues; an interrupt during sleep ends it.
	 */
	protected Runnable runGetBus=new Runnable() {
		@Override
		public void run() {
			while(!isStopGetBus){
				try {
					if(isMapView){
						JSONArray buses=RefreshService.getBusRecords();
						Bundle bundle=new Bundle();
						for(int i=0;i<buses.length();i++){
							BusData bus=new BusData(buses.getJSONObject(i),mapview,mapnum);
							if(!change.isOutOfMap(new GeoPoint(bus.latitude,bus.longitude)))
								bundle.putSerializable(bus.name,bus);
						}
						Message msg=new Message();
						msg.setData(bundle);
						// An empty bundle is still sent when no bus lies inside the map.
						drawBuses.sendMessage(msg);
					}
				} catch (Exception e) {
					Log.e("getbus", ""+e.toString());
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	};

    @SuppressLint("HandlerLeak")
	protected Handler drawBuses = new Handler() { 
		 @Override 
		 public void handleMessage(Message msg) { 
			 super.handleMessage(msg); 
			 Bundle b = msg.getData();
			 overlayManager.addBusOverlay(b,mapview);
		 } 
	};
    
	//用于复制mbt文件
	protected Runnable runCopyMbtiles=new Runnable() {
		
		// Runs off the UI thread. After a successful copy it posts reLoadmap to load the archive;
		// if the copy fails, it finishes the activity.
		@Override
		public void run() {
			if(dbManager.copyMbtiles(mapnum)==true){
				reLoadmap.sendEmptyMessage(0);
			}else{
				activity.finish();
			}
			
		}
	};

	//用于删除损坏的mbt文件
	protected Runnable runDeleteMbtiles=new Runnable() {
		
		// Deletes the current map's archive, then starts a new copy thread, so a failed archive is
		// replaced from a fresh copy.
		@Override
		public void run() {
			dbManager.deleteMbtiles(mapnum);
			Thread thread=new Thread(runCopyMbtiles);
			thread.start();
		}
	};
	
	@SuppressLint("HandlerLeak")
	protected Handler aLoadmap = new Handler() { 
		 @Override 
		 public void handleMessage(Message msg) { 
			 super.handleMessage(msg); 
			 loadMap(mapnum);
			 get_location2();
			 mapview.invalidate();
		 }
	};
	
	//重新加载地图
	@SuppressLint("HandlerLeak")
	protected Handler reLoadmap = new Handler() { 
		 // Target of runCopyMbtiles and changescaletype. A failed load starts another
		 // delete-and-copy cycle, so the dialog is only dismissed after a load succeeds.
		 @Override 
		 public void handleMessage(Message msg) { 
			 super.handleMessage(msg); 
			 if(loadMap(mapnum)==true){
				 dismissProgressDialog.sendEmptyMessage(0);
				 get_location2();
				 mapview.invalidate();
			 }else{	 
				 Thread thread=new Thread(runDeleteMbtiles);
				 thread.start();
			 }
		 }
	};
	
	//创建进度加载进度条
	@SuppressLint("HandlerLeak")
	protected Handler showProgressDialog = new Handler() { 
		 // Creates a dialog only when isProgressDialog is false; any exception from showing it is
		 // logged.
		 @Override 
		 public void handleMessage(Message msg) { 
			 super.handleMessage(msg); 
			 try{
				 if(isProgressDialog==false){
					 progressDialog=ProgressDialog.show(context,"请等待", "正在加载数据",true,false); 
					 isProgressDialog=true;
				 }
			 }
			 catch(Exception e){
				 e.printStackTrace();
			 }
		 }
	};
	
	//取消进度加载条
	@SuppressLint("HandlerLeak")
	protected Handler dismissProgressDialog = new Handler() { 
		 // Does nothing unless a dialog was shown, so reLoadmap can send it even after loads that
		 // never opened one.
		 @Override 
		 public void handleMessage(Message msg) { 
			 super.handleMessage(msg); 
			 try{
				 if(progressDialog!=null&isProgressDialog){
					 progressDialog.dismiss();
					 isProgressDialog=false;
				 }
			 }
			 catch(Exception e){
				 e.printStackTrace();
			 }
		 }
	};
}
