/*
 * Draws and removes osmdroid overlays on a MapView for bus positions, the user's location, a
 * searched place, a selectable place and a route with its end markers. Each kind keeps its current
 * overlay in a field. Its add method removes that overlay from the map, builds a new one, adds it
 * and invalidates the view, and the matching clear method removes it, so this object holds at most
 * one overlay of each kind. Markers are scaled by width and height rates read from the
 * screenparameter preferences, and text callouts are pieced together from four callout images.
 * Tapping the select-place marker clears the isselectposition preference and opens the Route
 * activity.
 */
package com.misator.bobantang;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class  OverlayManager {
	
	
	private Context context;
	private PathOverlay pathOverlay;//路径覆盖物
	private ItemizedIconOverlay<OverlayItem> pathNameOverlay;//具体路径名称覆盖物
	private ItemizedIconOverlay<OverlayItem> positionNameOverlay;//路径和距离名称覆盖物
	private ItemizedIconOverlay<OverlayItem> BusOverlay;//校巴名称覆盖物
	private ArrayList<OverlayItem> busitems;
	private ArrayList<OverlayItem> positionNameitems;//地点名称
	private ItemizedIconOverlay<OverlayItem> currentLocationOverlay;//获得当前地点覆盖物
	private ArrayList<OverlayItem> currentLocationitems;
	private ItemizedIconOverlay<OverlayItem> positionOverlay;//搜索地点覆盖物
	private ArrayList<OverlayItem> positionitems;
	private ItemizedIconOverlay<OverlayItem> selectPositionOverlay;//选择地点覆盖物
	private ArrayList<OverlayItem> selectPositionitems;
	
	public OverlayManager(Context context){
		this.context = context;
	}
	
	
	/**
	 * Each key of busData maps to a serialized BusData. Its relativelatitude and relativelongitude
	 * place the marker, and its pic resource supplies the icon, used unscaled.
	 */
	protected void addBusOverlay(Bundle busData,MapView mapView){
		busitems = new ArrayList<OverlayItem>();
		// Removing the previous overlay before rebuilding keeps repeated calls from stacking bus
		// overlays on the map.
		mapView.getOverlays().remove(BusOverlay);//清除前一次的校巴地点
		Set<String> busdata=busData.keySet();//将获得的校巴数据添加到覆盖物中
		for(String key :busdata){
			BusData bus_data=(BusData)busData.getSerializable(key);//遍历校巴数据的所有元素
			GeoPoint geoPoint=new GeoPoint(bus_data.relativelatitude, bus_data.relativelongitude);
			Drawable marker= context.getResources().getDrawable(bus_data.pic);
			OverlayItem BusoverlayItem=new OverlayItem("校巴","校巴位置提醒", geoPoint);	
			BusoverlayItem.setMarker(marker);
			busitems.add(BusoverlayItem);	
		}
		BusOnItemGestureListener buslistener=new BusOnItemGestureListener();//校巴点击返回监听器
		BusOverlay=new ItemizedIconOverlay<OverlayItem>(busitems, buslistener,new DefaultResourceProxyImpl(context));
	  	mapView.getOverlays().add(BusOverlay);    
	  	mapView.invalidate();
	}
	
	protected void clearBusOverlay(MapView mapView){
		mapView.getOverlays().remove(BusOverlay);//清除已经存在的校巴覆盖物
		
	}
	
	protected void addCurrentLocationOverlay(GeoPoint currentlocation,MapView mapView){
		currentLocationitems= new ArrayList<OverlayItem>();	
		mapView.getOverlays().remove(currentLocationOverlay);//清除前一次的自己的位置覆盖物
		OverlayItem myLocationOverlayItem = new OverlayItem("当前位置", "当前位置提示", currentlocation);
		// The user-location icon is resized by the current screen rates before it is used as the
		// marker.
		myLocationOverlayItem.setMarker(getresizedrawable(context.getResources().getDrawable(R.drawable.userlocation1)));
		currentLocationitems.add(myLocationOverlayItem);
		LocationOnItemGestureListener locationlistener=new LocationOnItemGestureListener();//当前地点点击返回监听器
		currentLocationOverlay=new ItemizedIconOverlay<OverlayItem>(currentLocationitems, locationlistener,
	    		new DefaultResourceProxyImpl(context));
		mapView.getOverlays().add(currentLocationOverlay);
		mapView.invalidate();
	}
	
	protected void clearCurrentLocationOverlay(MapView mapView){
		mapView.getOverlays().remove(currentLocationOverlay);
		
	}

	protected void addPositionOverlay(GeoPoint currentlocation,MapView mapView,String name){
		positionitems= new ArrayList<OverlayItem>();	
		mapView.getOverlays().remove(positionOverlay);//清除前一次的搜索地点覆盖物
		OverlayItem myLocationOverlayItem = new OverlayItem("地点位置", "地点位置提示", currentlocation);
		// The marker is a text callout built from name by getTextDrawable.
		Drawable marker= getTextDrawable(name);
		myLocationOverlayItem.setMarker(marker);
		positionitems.add(myLocationOverlayItem);
		PositionOnItemGestureListener positionlistener=new PositionOnItemGestureListener();//搜索地点点击返回监听器
		positionOverlay=new ItemizedIconOverlay<OverlayItem>(positionitems, positionlistener,
	    		new DefaultResourceProxyImpl(context));
		mapView.getOverlays().add(positionOverlay);
		mapView.invalidate();
	}
	protected void clearPositionOverlay(MapView mapView){
		mapView.getOverlays().remove(positionOverlay);
		
	}
	
	/**
	 * Each entry "point"+i holds a double array with longitude at index 0 and latitude at index 1,
	 * and the keys must run from point0 up to one less than the bundle size. Returns a bundle with
	 * the first point under geoPoint0 and the last under geoPoint1; a single-point route only
	 * yields geoPoint0.
	 */
	protected Bundle addRoadOverlay(Bundle roaddata,MapView mapView){
		Bundle geobundle=new Bundle();
		mapView.getOverlays().remove(pathOverlay);//清除前一次的自己的路径覆盖物
		pathOverlay=new PathOverlay(Color.BLUE,context);//路径覆盖物
		for(int i=0;i<roaddata.size();i++){
			double[] pointer=roaddata.getDoubleArray("point"+i);
			GeoPoint point=new GeoPoint(pointer[1],pointer[0]);//从Bundle中取出路径点设置到路径覆盖物中
			if(i==0){
				geobundle.putSerializable("geoPoint0", point);
			}else if(i==roaddata.size()-1){
				geobundle.putSerializable("geoPoint1", point);
			}
			pathOverlay.addPoint(point);
		}
		Paint pPaint = pathOverlay.getPaint();//获取路径真的大小，和地图等级有关
    	// The stroke width follows the zoom level, so at zoom 15 the path is 20 pixels wide.
    	pPaint.setStrokeWidth(mapView.getZoomLevel()+5);
    	pathOverlay.setPaint(pPaint);
		mapView.getOverlays().add(pathOverlay);
	    mapView.invalidate();
	    return geobundle;
	}
	
	protected void clearRoadOverlay(MapView mapView){
		mapView.getOverlays().remove(pathOverlay);
		mapView.invalidate();
		
	}
	
	protected void addAllRoadOverlay(Bundle roaddata,MapView mapView,String[] name){
		// The route is drawn first so that its returned end points can place the start and end
		// markers.
		Bundle geobundle=addRoadOverlay(roaddata,mapView);//设置路径
		addPositionNameOverlay(geobundle,mapView,name);//设置开始位置和结束位置
		mapView.invalidate();
	}
	
	protected void clearAllRoadOverlay(MapView mapView){
		//清除具体路径和开始位置和结束位置覆盖物
		mapView.getOverlays().remove(positionNameOverlay);
		clearRoadOverlay(mapView);
		
	}

	/**
	 * name must have at least as many entries as geopoints. name[0] belongs to geoPoint0 and
	 * name[1] to geoPoint1, and an end whose name is the 我的位置 label gets no marker.
	 */
	protected void addPositionNameOverlay(Bundle geopoints,MapView mapView,String[] name){
		mapView.getOverlays().remove(positionNameOverlay);//清除前一次的开始位置和结束位置覆盖物
		positionNameitems = new ArrayList<OverlayItem>();
		for(int i=0;i<geopoints.size();i++){
			if(!name[i].equals("我的位置")){
				OverlayItem myLocationOverlayItem = new OverlayItem("地点位置", "地点位置提示", (GeoPoint)geopoints.getParcelable("geoPoint"+i));
				Drawable marker= getresizedrawable(context.getResources().getDrawable(R.drawable.point));
				myLocationOverlayItem.setMarker(marker);
				positionNameitems.add(myLocationOverlayItem);	
			}
			
		}
		PositionOnItemGestureListener positionlistener=new PositionOnItemGestureListener();//搜索地点覆盖物返回监听器
		positionNameOverlay=new ItemizedIconOverlay<OverlayItem>(positionNameitems, positionlistener,
	    		new DefaultResourceProxyImpl(context));
		mapView.getOverlays().add(positionNameOverlay);
		mapView.invalidate();
	}
	
	protected void clearPositionNameOverlay(MapView mapView){
		mapView.getOverlays().remove(positionNameOverlay);//清除前一次的开始位置和结束位置覆盖物
		
	}
	
	/**
	 * Logs the pressed index and returns false, reporting the gesture as unhandled.
	 */
	public class PositionOnItemGestureListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem>{
		@Override
		public boolean onItemLongPress(int index, OverlayItem item) {
			Log.e("positionitemlongpress",""+index);
			return false;
		}

		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item) {
			Log.e("positionitemsingletapup",""+index);
			return false;
		}
		
	}
	/**
	 * Ignores both gestures and returns false for each, as does the bus listener below.
	 */
	public class LocationOnItemGestureListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem>{
		@Override
		public boolean onItemLongPress(int index, OverlayItem item) {
			return false;
		}
	
		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item) {
			return false;
		}
	}
	
	public class BusOnItemGestureListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem>{
		@Override
		public boolean onItemLongPress(int index, OverlayItem item) {
			return false;
		}
	
		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item) {
			return false;
		}
	}
	
	public class SelectPositionOnItemGestureListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem>{
		@Override
		public boolean onItemLongPress(int index, OverlayItem item) {
			return false;
		}
	
		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item) {
			
			// The snippet passed to Route is either the chosen place name or the prompt text set
			// by addSelectPositionOverlay. SINGLE_TOP makes a Route already at the top of the
			// stack receive this intent instead of a new instance being created.
			writeisselectposition(false);//点击选择地点时，使选择地点标志置为false,以允许继续选择地点
			Intent intent=new Intent(context, Route.class);
			intent.putExtra("resultcode", 1);
			intent.putExtra("name", item.getSnippet());
			intent.putExtra("viewnum", 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);//打开route页面
			return false;
		}
	}
	
	/**
	 * The item's snippet carries the place name, which SelectPositionOnItemGestureListener hands
	 * to Route when the marker is tapped.
	 */
	protected void addSelectPositionOverlay(GeoPoint currentlocation,MapView mapView,String name){
		selectPositionitems= new ArrayList<OverlayItem>();	
		mapView.getOverlays().remove(selectPositionOverlay);//清除前一次的选择地点覆盖物
		OverlayItem myLocationOverlayItem;
		Drawable marker;
		if(name !="点击选择该点"){
			myLocationOverlayItem = new OverlayItem("地点位置", name, currentlocation);
			marker = getTextDrawable(name);
		}else{
			myLocationOverlayItem = new OverlayItem("地点位置", "点击选择该点", currentlocation);
			marker = getTextDrawable("点击选择该点");
		}
		myLocationOverlayItem.setMarker(marker);
		selectPositionitems.add(myLocationOverlayItem);
		SelectPositionOnItemGestureListener selectpositionlistener=new SelectPositionOnItemGestureListener();//选择地点覆盖物点击返回监听器
		selectPositionOverlay=new ItemizedIconOverlay<OverlayItem>(selectPositionitems, selectpositionlistener,
	    		new DefaultResourceProxyImpl(context));
		mapView.getOverlays().add(selectPositionOverlay);
		mapView.invalidate();
	}
	protected void clearSelectPositionOverlay(MapView mapView){
		mapView.getOverlays().remove(selectPositionOverlay);
		
	}
	
	//保存是否正在选择地点的标志
	public void writeisselectposition(Boolean isselectposition){
		// commit writes the flag synchronously before returning.
		SharedPreferences settings=context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor=settings.edit();
	    editor.putBoolean("isselectposition", isselectposition);
	    editor.commit();
	}
	/* 在Drawable上绘制文字 */
    public Drawable drawTextAtDrawable(Drawable drawable,String text) {
    	// drawable must be a BitmapDrawable, or the cast throws ClassCastException.
    	BitmapDrawable smb = (BitmapDrawable) drawable;		 
		BitmapDrawable md = new BitmapDrawable(drawTextAtBitmap(smb.getBitmap(),text));
		return md;
    }
     /**
      * Copies bitmap onto a new ARGB_8888 bitmap of the same size and draws text over it at size
      * 30 with its baseline at 55. Text width is estimated as character count times font spacing,
      * so on a 100-pixel-wide bitmap a 60-pixel estimate starts the text at x 20.
      */
     public Bitmap drawTextAtBitmap(Bitmap bitmap,String text) {
		 int x=bitmap.getWidth();
		 int y=bitmap.getHeight();
		 Log.e("bitmap",x+","+y);
		 Bitmap newbit= Bitmap.createBitmap(x,y, Bitmap.Config.ARGB_8888);
		 Canvas canvas=new Canvas(newbit);
		 Paint paint=new Paint();
		 canvas.drawBitmap(bitmap, 0,0, paint);
		 paint.setColor(Color.parseColor("#dedbde"));
		 paint.setTextSize(30);
		 float fontsize=paint.getFontSpacing();
		 Log.e("fontsize",""+fontsize);
		 Log.e("text.length()",""+text.length());
		 int width1=(int)(text.length()*fontsize);
		 canvas.drawText(text,(x-width1)/2, 55,
		   paint);
		 canvas.save(Canvas.ALL_SAVE_FLAG);
		 canvas.restore();
		 return newbit;
    }
     
 	public Drawable getTextDrawable(String text){
 		// Builds a bubble marker wide enough for the text. midnum is one less than the text
 		// length, halved and rounded down, and the width is (midnum*48+64)*1.5 times the scale.
 		// For five characters at scale 1, midnum is 2 and the bitmap is 240 by 105.
 		float[] scalerate=getscalerate();
		// The larger of the two rates sizes the text and the canvas, while each callout piece is
		// scaled by both rates separately.
		float scale=Math.max(scalerate[0], scalerate[1]);
 		Paint paint=new Paint();
		paint.setTextSize(30*scale);
		float fontsize=paint.getFontSpacing();
		int width1=(int)(text.length()*fontsize);
		int midnum=Math.round((text.length()-1)/2);
		int x=(int)((int)((midnum*24*2+64)*1.5)*scale);
		int y=(int)(105*scale);
		Bitmap bitmap= Bitmap.createBitmap(x,y, Bitmap.Config.ARGB_8888);
		Canvas canvas= new Canvas(bitmap);

		// Pieces are laid from left to right: callout1 at 0, midnum callout2 pieces, callout3 in
		// the middle, midnum more callout2 pieces, then callout4. For midnum 2 at scale 1 the x
		// offsets are 0, 30, 66, 102, 138, 174 and 210.
		canvas.drawBitmap(resizeBitmap(getbitmap(this.context.getResources().getDrawable(R.drawable.callout1)),scalerate), 
				0, 0, paint);
		for(int i=0;i<midnum;i++){
			canvas.drawBitmap(resizeBitmap(getbitmap(this.context.getResources().getDrawable(R.drawable.callout2)),scalerate),
					(int)((30+i*36)*scale), 0, paint);
		}
		canvas.drawBitmap(resizeBitmap(getbitmap(this.context.getResources().getDrawable(R.drawable.callout3)),scalerate),
				(int)((30+midnum*36)*scale), 0, paint);
		for(int i=0;i<midnum;i++){
			canvas.drawBitmap(resizeBitmap(getbitmap(this.context.getResources().getDrawable(R.drawable.callout2)),scalerate),
					(int)((30+midnum*36+36+i*36)*scale), 0, paint);
		}
		canvas.drawBitmap(resizeBitmap(getbitmap(this.context.getResources().getDrawable(R.drawable.callout4)),scalerate),
				(int)((30+midnum*36*2+36)*scale), 0, paint);
		paint.setColor(Color.parseColor("#dedbde"));
		// The text x is the spare width divided by 1.5, and the baseline stays at 55 without
		// scaling.
		canvas.drawText(text,(float)((x-width1)/1.5), 55,
		   paint);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		BitmapDrawable md = new BitmapDrawable(bitmap);
		return md;
 	}
 	
 	public Bitmap getbitmap(Drawable drawable){
 		// Only a BitmapDrawable is accepted; any other drawable type fails the cast.
 		BitmapDrawable smb = (BitmapDrawable) drawable;		
		return smb.getBitmap();
 	}
 	
 	
	/*缩放Bitmap图片 */  
    public Bitmap resizeBitmap(Bitmap bitmap,float[] scalerate) {
    	// Scales by scalerate[0] across and scalerate[1] down, with filtering, and returns null
    	// for a null bitmap. A 100 by 50 bitmap with rates 1.5 and 2 becomes 150 by 100.
    	Bitmap newbmp=null;
       if(bitmap!=null){  
	        int width=bitmap.getWidth();  
	        int height=bitmap.getHeight(); 
	        float scaleWidth=scalerate[0]; 
	        float scaleHeight=scalerate[1];
	        Matrix matrix=new Matrix();  
	        matrix.postScale(scaleWidth, scaleHeight);  
	        newbmp=Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);  
     	}
     return newbmp;
    }
    
    public Drawable getresizedrawable(Drawable drawable){
    	// The drawable must be a BitmapDrawable; it is rescaled by the rates currently stored in
    	// the preferences.
    	BitmapDrawable smb=new BitmapDrawable(resizeBitmap(getbitmap(drawable),getscalerate()));
    	return smb;
    }
    
    public int getscaletype(){
    	SharedPreferences screenparameter=this.context.getSharedPreferences("screenparameter", Context.MODE_PRIVATE);
    	// Defaults to 1 when unset. getscalerate reads the keys ending in 1 for type 1 and the
    	// keys ending in 2 for any other value.
    	int scaletype=screenparameter.getInt("scaletype",1);
    	return scaletype;
    }
    
    public float[] getscalerate(){
    	SharedPreferences screenparameter=this.context.getSharedPreferences("screenparameter", Context.MODE_PRIVATE);
    	int scaletype=getscaletype();
    	float scalewidth,scaleheight;
    	if(scaletype==1){
    		// Each rate falls back to 0 when its key is absent.
    		scalewidth=screenparameter.getFloat("scalewidth1",0);
    		scaleheight=screenparameter.getFloat("scaleheight1",0);
    	}
    	else{
    		scalewidth=screenparameter.getFloat("scalewidth2",0);
    		scaleheight=screenparameter.getFloat("scaleheight2",0);
    	}
    	float[] scalerate={scalewidth,scaleheight};
    	return scalerate;
    }

}
