/*
 * Builds the map screen's search bar as a LinearLayout: it inflates the searchbar layout, adds a
 * SearchView created in code to ll3, and shows a suggestion ListView in ll2 while SearchPosition
 * returns names for the query. Tapping a suggestion looks up that name's stored points, converts
 * each with Change.getRelativeGeopoint and adds a named position overlay to the MapView. Sizes
 * come from ViewParameters mode 1 and the stored scale type, and icon2 opens the host activity's
 * options menu.
 */
package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Set;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

@SuppressLint("NewApi")
public class SearchBar extends LinearLayout {
	/**
	 * Alias of this, so the anonymous listeners can reach the bar, since inside them this is the
	 * listener.
	 */
	LinearLayout searchbar=this;
    ListView listplace;
	SearchView searchView;
	Boolean isList=false;
	LinearLayout ll2,ll3,asearchbar;
	Context context;
	ContextMenu menu1,menu2;
	ImageButton icon1,icon2;
	int optionmenutype=1;
	MapView mapView;
	SearchPosition searchPosition;
	ArrayList<String> pregetName;
	int mapnum;
	Change change;
	Activity activity;
	@SuppressLint("NewApi")
	public SearchBar(Context context,MapView mapView,Change change,Activity activity,int mapnum) {
		super(context);
	    this.context=context;
	    this.mapView=mapView;
	    this.change=change;
	    this.activity=activity;
	    this.mapnum=mapnum;
	    searchPosition=new SearchPosition(context,mapnum);
	    pregetName=new ArrayList<String>();
		LayoutInflater.from(context).inflate(R.layout.searchbar, searchbar,true);
	    ll3=(LinearLayout)findViewById(R.id.ll3);
	    ll2=(LinearLayout)findViewById(R.id.ll2);
	    asearchbar=(LinearLayout)findViewById(R.id.asearchbar);
	    setSearchView();
	    seticonmenu();
	    ll3.addView(searchView);
	    setlayout();
	}
	public void setSearchView()
	{
		searchView=new SearchView(context);
        searchView.setIconifiedByDefault(false);
        // Only a starting value; setlayout replaces it with the computed width.
        searchView.setMaxWidth(330);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    		@Override
    		public boolean onQueryTextSubmit(String query) {
    			// Submitting only logs; returning true marks the event as handled.
    			Log.e("submit", "ok");
    			return true;
    		}
    		@Override
    		public boolean onQueryTextChange(String newText) {
    			if(newText!="")
    			{
    				// A null result removes the list. The field keeps the latest names so the item
    				// click indexes the list the adapter shows.
    				pregetName = searchPosition.pregetName(newText);
    				if(pregetName!=null)
    				{					
    					addplace(pregetName);
    				}
    				else{
    					removelist();
    				}
    			}
    			return false;
    		}  
    	});
	}
	   public void addplace(ArrayList<String> pregetName)
	    {
	    	// Attaches the ListView only once; later calls just replace the adapter.
	    	if(!isList){
	    		addlist();
	    		isList=true;
	    	}
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.listviewitem,pregetName);
	    	listplace.setAdapter(adapter);
	    }
	    @SuppressLint("NewApi")
		public void addlist()
	    {
	    	listplace=new ListView(context);
	    	 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                 LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    	listplace.setLayoutParams(params);
	    	listplace.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    		@Override
	    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3){
        			// The bundle holds a "num" count plus one double array per other key, whose
        			// first two values are logged and converted.
        			Bundle b= searchPosition.getposition2(pregetName.get(arg2));
        			int num=b.getInt("num");
        			// With a count of 0 nothing happens and the query is left as typed.
        			if(num!=0)
        				{
        				
        			// Removing the count leaves only point keys for the loop below.
        			b.remove("num");
        			
        			Set<String> positionset=b.keySet();
        			for(String key:positionset){
    					double[] point=b.getDoubleArray(key);
    					// Each point becomes a map-relative GeoPoint for this bar's map number.
    					Change change=new Change(mapView, mapnum);
    					Log.e("point", point[0]+","+point[1]);
    					GeoPoint geoPoint=change.getRelativeGeopoint(point);
    					OverlayManager overlayManager=new OverlayManager(context);
    					// Only the first pass removes the list; removelist clears isList, so later
    					// passes do nothing.
    					removelist();
        				searchbar.clearFocus();
    					mapView.requestFocus();
    					// Every point of the name gets its own overlay labelled with that same
    					// name.
    					overlayManager.addPositionOverlay(geoPoint,mapView,pregetName.get(arg2));
        				}
        			// Resets the query once all points have been placed.
        			searchView.setQuery("", false);
        				}
           
    		}});
	    	ll2.addView(listplace);
	    }
	    public void removelist()
	    {
	    	if(isList)
	    	{
	    		ll2.removeView(listplace);
	    		isList=false;
	    	}
	    }
	   
	public void seticonmenu()
	{
		icon1=(ImageButton)findViewById(R.id.icon1);
		icon2=(ImageButton)findViewById(R.id.icon2);
		icon1.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			}
			
		});
		icon2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the host activity's options menu from the bar.
				activity.openOptionsMenu();
			}
		});
	}
	public void setlayout(){
		// Mode 1: indices 0, 1 and 2 size icon1, icon2 and the search view, and returnbarheight
		// sets the full-width bar's height.
		Bundle bundle=ViewParameters.getviewparameters(1, context,getscaletype());//获取view参数
		int[] returnintwidth=bundle.getIntArray("returnintwidth");
		int[] returnintheight=bundle.getIntArray("returnintheight");
		int returnbarheight=bundle.getInt("returnbarheight");
		LinearLayout.LayoutParams layoutParams1=new LinearLayout.LayoutParams(returnintwidth[0], returnintheight[0]);
		LinearLayout.LayoutParams layoutParams2=new LinearLayout.LayoutParams(returnintwidth[1], returnintheight[1]);

		LinearLayout.LayoutParams layoutParams3=new LinearLayout.LayoutParams(returnintwidth[2], returnintheight[2]);
		LinearLayout.LayoutParams layoutParams4=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,returnbarheight);
		icon1.setLayoutParams(layoutParams1);
		icon2.setLayoutParams(layoutParams2);
		searchView.setLayoutParams(layoutParams3);
		// Max width matches the layout width, replacing the starting value of 330.
		searchView.setMaxWidth(returnintwidth[2]);
		asearchbar.setLayoutParams(layoutParams4);
	}
	/**
	 * Defaults to 1 when no scale type has been stored.
	 */
	public int getscaletype()
	{
		return context.getSharedPreferences("screenparameter", Context.MODE_PRIVATE).getInt("scaletype", 1);	
	}
}
