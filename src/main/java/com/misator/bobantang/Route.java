/*
 * Lets the user set a route's start and end places in one activity that swaps between two content
 * views: one holds the start and end text fields, the other an action-bar search box with a
 * suggestion list. Focusing a field saves both texts and the field being edited to the "settings"
 * preferences, then relaunches Route with viewnum 2. Submitting a query or tapping a suggestion
 * relaunches Route with viewnum 1 and resultcode 2, and onStart writes that name into the recorded
 * field and restores the other one from preferences. The search action opens Map with both texts.
 */
package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;

import java.util.ArrayList;

/**
 * Implements the click and focus listeners itself, so one onClick and one onFocusChange switch on
 * view ids for every widget wired up here.
 */
public class Route extends MapBaseActivity implements View.OnClickListener,View.OnFocusChangeListener{
	LinearLayout bar;
	LinearLayout alist;
	LinearLayout routeview1,routeview2;
	LinearLayout list,search,usefulplace,listbutton;
	RelativeLayout listmenu,listmenu2;
	ImageButton selectfromplace1,selectfromplace2;
	EditText startplace,endplace;
	Button selectpositionfrommap,collection;
	/**
	 * Tracks whether listplace is attached to list, so addlist runs once per attachment and
	 * removelist only removes a list that is there.
	 */
	Boolean isList=false;
	LinearLayout routeplace,startplacepart,endplacepart;
	ListView listplace;
	SearchView searchView;
	SearchPosition searchPosition;
	ScrollView listhistory;
	/**
	 * viewnum 2 selects the route2 menu and makes Up and Back return to view 1 inside this
	 * activity; any other value gives the route1 menu and leaves the screen.
	 */
	int viewnum,resultcode;
	ActionBar actionBar;
	ArrayList<String> pregetName;
	Menu menu;
	/**
	 * Set from the launching intent in onStart when present, but getmapnum overwrites it with the
	 * stored preference value.
	 */
	int mapnum;
	String hint;
	
	/**
	 * Images passed to MapBaseActivity as the guide pages for this screen.
	 */
	private int[] guideResourceIds = new int[]{R.drawable.map_2};  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//禁止横屏
		setContentView(R.layout.route);
		bar=(LinearLayout)findViewById(R.id.bar);
		alist=(LinearLayout)findViewById(R.id.alist);
		actionBar = getActionBar();
		// The Up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		 actionBar.show();
		 setGuideResourceIds(guideResourceIds);  
		 setRootView(R.id.routelayout);//设置引导页的根视图Layout的ID
		// MapBaseActivity's setIntent keeps this only for its gallery and does not call super, so
		// onStart still reads the launching intent's extras.
		Intent intent=new Intent(this,Route.class);
		setIntent(intent);
	}
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent=getIntent();
		// Content is rebuilt only when the intent carries a non-zero mapnum or viewnum; the |
		// evaluates both sides and either one is enough.
		if(intent.getIntExtra("mapnum", 0)!=0|(intent.getIntExtra("viewnum", 0)!=0)){
			if(intent.getIntExtra("mapnum", 0)!=0)
			{
				mapnum=intent.getIntExtra("mapnum", 0);
			}	
			removerouteview();
     		addrouteview(intent.getIntExtra("viewnum", 0));
    		}
		int requestcode=intent.getIntExtra("requestcode", 0);
		Log.e("requestcode", requestcode+"");
		int resultcode=intent.getIntExtra("resultcode", 0);
		Log.e("resultcode", resultcode+"");
		// resultcode 1 swaps a missing name or placeholder labels for a fixed label, while 2 uses
		// the name as given; both go through settext.
		if(resultcode!=0){
			if(resultcode==1)
			{
				String name=intent.getStringExtra("name");
				// || skips equals when name is null, and null+"" is the text "null", so a
				// stringified null is caught as well.
				if(name==null||name.equals(null+"")||name.equals("点击选择该点"))
				{
					name="地图上的点";
				}
				settext(name);
			}
			else if(resultcode==2)
			{
				settext(intent.getStringExtra("name"));
			}
		
		}
		
	}
	/**
	 * Writes name into the field recorded by selectwhatposition (1 is start, anything else end)
	 * and colours the special label with the action bar colour, others black. It then calls
	 * setString so the other field gets its saved text back after the relaunch.
	 */
	public void settext(String name)
	{
		if(getselectwhatposition()==1)
		{
			startplace.setText(name);
			if(name.equals("我的位置"))
			{
				startplace.setTextColor(getResources().getColor(R.color.actionbar_backgroundcolor));
			}
			else{
				startplace.setTextColor(Color.BLACK);
			}
		}
		else {
			endplace.setText(name);
			if(name.equals("我的位置"))
			{
				endplace.setTextColor(getResources().getColor(R.color.actionbar_backgroundcolor));
			}
			else{
				endplace.setTextColor(Color.BLACK);
			}				
		}
		setString(getselectwhatposition());
	}
	
	//获取menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so setSearchView can look up action_search2 in the current menu.
		this.menu=menu;
		getMenuInflater().inflate(R.menu.route1,menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		this.menu=menu;
		// onPrepareOptionsMenu runs again after every invalidateOptionsMenu, so the menu is
		// cleared before inflating to avoid duplicated items.
		menu.clear();
		if(viewnum==2){
			getMenuInflater().inflate(R.menu.route2, menu);
			// The hint extra is the text the field held when it gained focus.
			setSearchView(getIntent().getStringExtra("hint"));
		}
		else {
		getMenuInflater().inflate(R.menu.route1, menu);	
		}
		return super.onPrepareOptionsMenu(menu);
	}
		
	
	//点击menu
	//点击actionbar图标
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case R.id.do_search:
			// A search starts when at least one field is non-empty; for example, a filled start
			// with an empty end still opens Map.
			if(!startplace.getText().toString().equals("")|!endplace.getText().toString().equals("")){
				Intent intent=new Intent(this,Map.class);
				intent.putExtra("startplace", startplace.getText().toString());
				intent.putExtra("endplace", endplace.getText().toString());
				intent.putExtra("resultcode", 1);
				startActivity(intent);
			}
			break;
		case R.id.frommap:
			settogetmappoint(getselectwhatposition());
			break;
		case android.R.id.home:
			// Up in the search view rebuilds the route view here instead of finishing the
			// activity.
			if(viewnum==2)
			{
				removerouteview();
				addrouteview(1);
			}
			else {
				finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//一些初始化操作
	public void addrouteview(int viewnum)
	{
		// Stored before invalidateOptionsMenu because onPrepareOptionsMenu reads viewnum to choose
		// the menu.
		this.viewnum=viewnum;
		// Any exception while building is printed and swallowed, which can leave the view partly
		// built.
		try{
		if(menu!=null){
			invalidateOptionsMenu();
		}
		else {
			invalidateOptionsMenu();
		}
		// New containers are created on every call and the fields are overwritten, so callers run
		// removerouteview first or the old containers stay attached.
		routeview1=new LinearLayout(this);
		LinearLayout.LayoutParams params1= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		routeview1.setLayoutParams(params1);
		routeview2=new LinearLayout(this);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		routeview2.setLayoutParams(params2);
		bar.addView(routeview1);
		alist.addView(routeview2);
		// 1 inflates routelist and binds it with setroute; any other value inflates selectposition
		// and binds it with setselect.
		if(viewnum==1)
		{
			// Inflating with attach true puts the children under the window's hierarchy, which the
			// findViewById calls in setroute and setselect rely on.
			LayoutInflater.from(this).inflate(R.layout.routelist, routeview2,true);
			setroute();
			}
		else{
			LayoutInflater.from(this).inflate(R.layout.selectposition, routeview2,true);
			setselect();
			
			}}catch(Exception e){e.printStackTrace();}
	}
	public void removerouteview()
	{
			// Detaches the containers from the previous addrouteview; the references themselves
			// are kept.
			bar.removeView(routeview1);
			alist.removeView(routeview2);
	}
	/**
	 * Must run after routelist is inflated, since every lookup here searches the current window
	 * hierarchy.
	 */
	public void setroute()
	{
		selectfromplace1=(ImageButton)findViewById(R.id.selectfromplace1);
		selectfromplace2=(ImageButton)findViewById(R.id.selectfromplace2);
		listmenu2=(RelativeLayout)findViewById(R.id.listmenu2);
		routeplace=(LinearLayout)findViewById(R.id.routeplace);
		startplacepart=(LinearLayout)findViewById(R.id.startplacepart);
		endplacepart=(LinearLayout)findViewById(R.id.endplacepart);
		usefulplace=(LinearLayout)findViewById(R.id.usefulplace);
		startplace=(EditText)findViewById(R.id.startplace);
		endplace=(EditText)findViewById(R.id.endplace);
		listhistory=(ScrollView)findViewById(R.id.listhistory);
		selectfromplace1.setOnClickListener(this);
		selectfromplace2.setOnClickListener(this);
		startplace.setOnFocusChangeListener(this);
		endplace.setOnFocusChangeListener(this);
		setroutelayout();
	}
	
	public void setroutelayout()
	{
		// Mode 2 with the stored scale type; the width and height arrays need at least four
		// entries because index 3 sizes the end field.
		Bundle bundle=ViewParameters.getviewparameters(2, this,getscaletype());//获取view参数
		int[] returnintwidth=bundle.getIntArray("returnintwidth");
		int[] returnintheight=bundle.getIntArray("returnintheight");
		LinearLayout.LayoutParams layoutParams3=new LinearLayout.LayoutParams(returnintwidth[2],returnintheight[2]);
		LinearLayout.LayoutParams layoutParams4=new LinearLayout.LayoutParams( returnintwidth[3],returnintheight[3]);
		startplace.setLayoutParams(layoutParams3);
		endplace.setLayoutParams(layoutParams4);
		
		
	}
	public void setselect()
	{
		listbutton=(LinearLayout)findViewById(R.id.listbutton);
		listmenu=(RelativeLayout)findViewById(R.id.listmenu);
		selectpositionfrommap=(Button)findViewById(R.id.selectpositionfrommap);
		collection=(Button)findViewById(R.id.collection);
		list=(LinearLayout)findViewById(R.id.list);
		// Suggestions are looked up for the map number read from preferences by getmapnum.
		searchPosition=new SearchPosition(getApplicationContext(),getmapnum());
		selectpositionfrommap.setOnClickListener(this);
		collection.setOnClickListener(this);
		setselectlayout();
	}
	@SuppressLint("NewApi")
	public void setselectlayout()
	{
		try{
		 	// Mode 3: indices 1 and 2 size the map-select button and the collection button.
		 	Bundle bundle=ViewParameters.getviewparameters(3, this,getscaletype());//获取view参数
			int[] returnintwidth=bundle.getIntArray("returnintwidth");
			int[] returnintheight=bundle.getIntArray("returnintheight");
			LinearLayout.LayoutParams layoutParams2=new LinearLayout.LayoutParams(returnintwidth[1], returnintheight[1]);
			LinearLayout.LayoutParams layoutParams3=new LinearLayout.LayoutParams(returnintwidth[2], returnintheight[2]);
			selectpositionfrommap.setLayoutParams(layoutParams2);
			collection.setLayoutParams(layoutParams3);
		}catch(Exception e){e.printStackTrace();}
	}
	
	
	@Override
	public void onClick(View v) {//用intent传值
		switch(v.getId()){
		case R.id.selectfromplace1:
			// Both texts are saved before leaving so setString can restore the untouched field on
			// return.
			saveString();
			settogetmappoint(1);
			break;
		case R.id.selectfromplace2:
			saveString();
			settogetmappoint(2);
			break;
		case R.id.selectpositionfrommap:		
			settogetmappoint(getselectwhatposition()); 
			break;
		case R.id.collection:
			break;
			
		}
	}

    

	/**
	 * The target field travels through preferences, not the intent: the selection flag and num (1
	 * start, 2 end) are written before Map starts with only requestcode 1.
	 */
	public void settogetmappoint(int num)
	{
		writeisselectposition(true);
		writeselectwhatposition(num);
		Intent intent1 = new Intent(this, Map.class);
		intent1.putExtra("requestcode", 1);
		startActivity(intent1);
	}
	public void saveString()
	{
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("startstring",startplace.getText().toString());
		editor.putString("endstring", endplace.getText().toString());
		// commit writes synchronously, so the values are stored before the next activity reads
		// them.
		editor.commit();
		
	}
	/**
	 * Restores the field other than num: 1 fills end, any other value fills start, with "" when
	 * nothing was saved and the same colour rule as settext.
	 */
	public void setString(int num)
	{
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
			if(num==1){
				String endstring=settings.getString("endstring", "");
			endplace.setText(endstring);
			if(endstring.equals("我的位置"))
			{
				endplace.setTextColor(getResources().getColor(R.color.actionbar_backgroundcolor));
			}
			else {
				endplace.setTextColor(Color.BLACK);
			}
			}else {
			String startstring=settings.getString("startstring", "");
			startplace.setText(startstring);
			if(startstring.equals("我的位置"))
					{
						startplace.setTextColor(getResources().getColor(R.color.actionbar_backgroundcolor));
					}
			else {
						startplace.setTextColor(Color.BLACK);
					}
			}
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.startplace:
			if(hasFocus){
				// Saves both texts and records the start field as the target; the current text
				// becomes the hint shown in the search box.
				saveString();
	       		writeselectwhatposition(1);
	       		hint=startplace.getText().toString();
	       		Intent intent=new Intent(this,Route.class);
	       		intent.putExtra("viewnum", 2);
			     intent.putExtra("requestcode", 2);
			     intent.putExtra("hint", hint);
			     // Drops focus before leaving, so a later tap on the field gains focus again and
			     // runs this handler anew.
			     startplace.clearFocus();
            startActivity(intent);  
             }
			break;
		case R.id.endplace:
		if(hasFocus){saveString();
       		writeselectwhatposition(2);
       		String endplacename=endplace.getText().toString();
       		endplace.setTextColor(Color.BLACK);
       		hint=endplacename;
       		Intent intent=new Intent(this,Route.class);
       		intent.putExtra("viewnum", 2);
		     intent.putExtra("requestcode", 2);
		     intent.putExtra("hint", hint);
		     endplace.clearFocus();
    startActivity(intent);  
		}
		break;
		}
	}
    @SuppressLint("NewApi")
	public void setSearchView(String hint)
    {
    	try{
    		// Needs the route2 menu to be inflated; otherwise the lookup fails and the catch below
    		// prints the error.
    		searchView = (SearchView)menu.findItem(R.id.action_search2).getActionView();
    		
        	SharedPreferences	screenparameter = getSharedPreferences("screenparameter", MODE_PRIVATE);
            // Width comes from the "screenparameter" preferences with a default of 300: without a
            // menu key it is scaled by 2.5 (300 gives 750), otherwise it is used as is.
            if(!screenparameter.getBoolean("ismenukey", true)){
            	searchView.setMaxWidth((int) (screenparameter.getInt("searchviewwidth", 300)*2.5));
            }
            else{
            	searchView.setMaxWidth(screenparameter.getInt("searchviewwidth", 300));
       
            }
        	searchView.setQuery(hint, false);
        	searchView.requestFocus();
        	
        	// Looks up the framework id of the SearchView's inner text field by name so the hint
        	// can be selected and replaced by the first keystroke.
        	int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);  
        	 
    		EditText textView = (EditText) searchView.findViewById(id);  
            textView.selectAll();
            // The ternary makes the view iconified by default only when ismenukey is false.
            searchView.setIconifiedByDefault(screenparameter.getBoolean("ismenukey", true)?false:true);
        	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        		@Override
        		public boolean onQueryTextSubmit(String query) {
        			// Relaunches Route with viewnum 1 and resultcode 2, so onStart passes the
        			// query to settext.
        			Intent intent=new Intent(Route.this,Route.class);
       		     intent.putExtra("viewnum", 1);
       		     intent.putExtra("name", query);
       		     intent.putExtra("resultcode", 2);
                 startActivity(intent);  
                 return true;
        		}
        		@Override
        		public boolean onQueryTextChange(String newText) {
        			if(newText!="")
        			{
        				// A null result means no suggestions and removes the list. The result is
        				// kept in the field so an item click indexes the same list the adapter
        				// shows.
        				pregetName =searchPosition.pregetName(newText);
        				if(pregetName!=null)
        				{					
        					try {
								addplace(pregetName);
							} catch (Exception e) {
								e.printStackTrace();
							}
        				}
        				else{
        					removelist();
        				}
        			}
        			return false;
        		}
        	});
    	}catch(Exception e){e.printStackTrace();}
}
    public void addplace(ArrayList<String> pregetName)
    {
    	// The ListView is attached only the first time; later calls just swap in a new adapter.
    	if(!isList){
    		addlist();
    		isList=true;
    	}
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.listviewitem,pregetName);
    	listplace.setAdapter(adapter);
    }
    @SuppressLint("NewApi")
	public void addlist()
    {
    	listplace=new ListView(getApplicationContext());
    	 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                 LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	listplace.setLayoutParams(params);
    	listplace.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3){
       		  
    		Intent intent=new Intent(Route.this,Route.class);
    		     intent.putExtra("viewnum", 1);
    		     // arg2 is the clicked position, which indexes pregetName, the list backing the
    		     // current adapter.
    		     intent.putExtra("name", pregetName.get(arg2));
    		     intent.putExtra("resultcode", 2);
                startActivity(intent);  
    		}
    		});
    	// list comes from setselect, so the selectposition view must be built before suggestions
    	// are shown.
    	list.addView(listplace);
    }
    public void removelist()
    {
    	if(isList)
    	{
    		list.removeView(listplace);
    		isList=false;
    	}
    }
    public void writeisselectposition(Boolean isselectposition)
	{
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isselectposition",isselectposition);
		editor.commit();
	}
    public void writeselectwhatposition (int selectwhatposition)
	{
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("selectwhatposition",selectwhatposition);
		editor.commit();
	}
    /**
     * Defaults to 1, the start field, when nothing has been written.
     */
    public int getselectwhatposition ()
	{
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		return settings.getInt("selectwhatposition", 1);
	}
    public int getscaletype ()
	{
		return getSharedPreferences("screenparameter", MODE_PRIVATE).getInt("scaletype", 1);	
	}
    @Override
    public void onBackPressed() {
    	// Back in the search view behaves like Up and returns to the route fields.
    	if(viewnum==2)
    	{
    		removerouteview();
			addrouteview(1);
    	}
    	else {
    		
    	// Clears the flag set by settogetmappoint, then finishes and opens Map with the
    	// clearpathoverlay extra.
    	writeisselectposition(false);
    	finish();
    	Intent intent=new Intent(this,Map.class);
    	intent.putExtra("clearpathoverlay", true);
    	startActivity(intent);
    	}
    }
    /**
     * Refreshes the field from preferences (default 1) each time it is called.
     */
    public int getmapnum(){
     	mapnum=getSharedPreferences("settings", MODE_PRIVATE).getInt("mapnum", 1);
     	return mapnum;
     }
}
