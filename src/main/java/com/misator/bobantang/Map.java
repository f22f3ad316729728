/*
 * Campus map screen that hosts a MyMapView, resolves route requests carried in its launching
 * intent and shows a bar with the route's ends and distance. onCreate fixes portrait mode and
 * stores the screen metrics and menu-key flag in the "screenparameter" preferences. It then builds
 * the map view and hands a guide image and root view id to MapBaseActivity. Each onStart restarts
 * bus polling and, when resultcode is 1, turns the startplace and endplace extras into map points
 * and has the map's road draw the route; onStop halts the polling. The options menu opens BBT,
 * switches between the two campus maps or opens Route.
 */
package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.osmdroid.util.GeoPoint;

public class Map extends MapBaseActivity {

    MyMapView myMapView;
    Activity activity;
    private static final int menufirst = Menu.FIRST;
    LinearLayout routelayout;
    FrameLayout mainlayout;
    Map map = this;
    /**
     * Set after a route is drawn, so the next time the search view gains focus
     * MyMapView.clearfocus is called once.
     */
    Boolean issearchviewnofocus = false;
    Boolean isfirstcreate = true;
    /**
     * Kept from the last route request; addroutelay shows them in the route bar.
     */
    String startplacename, endplacename;
    /**
     * One guide page; the entry is swapped for map_1_1 on devices without a permanent menu key.
     */
    private int[] guideResourceIds = {R.drawable.map_1};

    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isfirstcreate) {
            isfirstcreate = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.main);
            try {
                // Records whether the device has a permanent menu key; any exception is swallowed
                // and leaves the previous value, and a missing value later reads as true.
                ViewConfiguration mconfig = ViewConfiguration.get(this);
                SharedPreferences screenparameter = getApplicationContext().getSharedPreferences("screenparameter", MODE_PRIVATE);
                SharedPreferences.Editor editor = screenparameter.edit();
                editor.putBoolean("ismenukey", mconfig.hasPermanentMenuKey());
                editor.commit();
            } catch (Exception ex) {
            }
            mainlayout = (FrameLayout) findViewById(R.id.mainlayout);
            mainlayout.requestFocus();
            activity = this;

            // Stores screen metrics in screenparameter; getscalerate reads them back when the
            // route bar is sized.
            setScreenParameter();

            myMapView = new MyMapView(this, activity, map);
            mainlayout.addView(myMapView);
            myMapView.aLoadMap();

            SharedPreferences screenparameter = getSharedPreferences("screenparameter", MODE_PRIVATE);
            boolean ismenukey = screenparameter.getBoolean("ismenukey", true);
            if (!ismenukey)
                guideResourceIds[0] = R.drawable.map_1_1;
            // Both are set before onStart, where MapBaseActivity reads them to lay the guide over
            // this window.
            setGuideResourceIds(guideResourceIds);
            setRootView(R.id.mainlayout);
            // MapBaseActivity overrides setIntent to keep this in its own field without calling
            // super, so getIntent in onStart still returns the launching intent with its route
            // extras.
            Intent intent = new Intent(this, Map.class);
            setIntent(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("onStop", "onStop");
        // Stops the bus polling; onStart restarts it with startGetBus on each return.
        myMapView.setisStopGetBus(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        myMapView.startGetBus();
        if (myMapView.searchView != null) {
            myMapView.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    // Clears focus once, on the first focus gained after a route was drawn, then
                    // resets the flag.
                    if (hasFocus && issearchviewnofocus) {
                        myMapView.clearfocus();
                        issearchviewnofocus = false;
                    }
                }
            });
        }
        Intent intent = getIntent();
        int requestcode = intent.getIntExtra("requestcode", 0);
        Log.e("requestcode", "" + requestcode);
        int resultcode = intent.getIntExtra("resultcode", 0);
        Log.e("resultcode", "" + resultcode);
        // The route is drawn once: a later start, back from another screen, draws none again.
        intent.removeExtra("resultcode");
        // Only resultcode 1 asks for a route; 0 (absent) and any other value skip to the
        // clearpathoverlay check.
        if (resultcode != 0)
            if (resultcode == 1)
                try {
                    startplacename = intent.getStringExtra("startplace");
                    endplacename = intent.getStringExtra("endplace");
                    int start[] = new int[2];
                    int end[] = new int[2];
                    // The third entry is the four-character string "null", not a null reference.
                    String[] names = {startplacename, endplacename, null + ""};
                    // Each end is resolved the same way. "我的位置" (my location) uses the current fix
                    // converted by Change.get_xy_6 and truncated to int. "地图上的点" (point on the
                    // map) uses the point saved in slot 1 for the start or slot 2 for the end. Any
                    // other name is looked up through getSearchPosition, which yields null for no
                    // match.
                    if (startplacename.equals("我的位置") | startplacename.equals("地图上的点")) {
                        if (startplacename.equals("我的位置")) {
                            if (myMapView.getLocation() != null) {
                                GeoPoint geoPoint = new GeoPoint(myMapView.getLocation());
                                double[] start1 = myMapView.getChange().get_xy_6(geoPoint, 0);
                                start[0] = (int) start1[0];
                                start[1] = (int) start1[1];
                            } else
                                throw new Exception();
                        }
                        if (startplacename.equals("地图上的点"))
                            if (myMapView.getispositioncoordinate(1)) {
                                start = myMapView.getselectpositiondata().getIntArray("point1");
                            } else
                                throw new Exception();
                    } else {
                        double[] start1 = myMapView.getSearchPosition().getposition(intent.getStringExtra("startplace"));
                        if (start1 != null) {
                            start[0] = (int) start1[0];
                            start[1] = (int) start1[1];
                        } else
                            throw new Exception();
                    }
                    if (endplacename.equals("我的位置") | endplacename.equals("地图上的点")) {
                        if (endplacename.equals("我的位置")) {
                            if (myMapView.getLocation() != null) {
                                GeoPoint geoPoint = new GeoPoint(myMapView.getLocation());
                                double[] end1 = myMapView.getChange().get_xy_6(geoPoint, 0);
                                end[0] = (int) end1[0];
                                end[1] = (int) end1[1];
                            } else
                                throw new Exception();
                        }
                        if (endplacename.equals("地图上的点"))
                            if (myMapView.getispositioncoordinate(2)) {
                                end = myMapView.getselectpositiondata().getIntArray("point2");
                            } else
                                throw new Exception();
                    } else {
                        double[] end1 = myMapView.getSearchPosition().getposition(intent.getStringExtra("endplace"));
                        if (end1 != null) {
                            end[0] = (int) end1[0];
                            end[1] = (int) end1[1];
                        } else
                            throw new Exception();
                    }
                    Point startpoint = new Point(start[0], start[1]);
                    Point endpoint = new Point(end[0], end[1]);
                    // A missing location, map point or search hit throws before this line. So does
                    // a null place name. Each is caught below, logged and reported by the
                    // showInputError toast.
                    myMapView.getRoad().addroad(startpoint, endpoint, 0, names);
                    // From the phone's location the route is followed: each new fix re-routes to this end.
                    if (startplacename.equals("我的位置")) {
                        Change change = myMapView.getChange();
                        // The end is saved as map point 2 with Change's offsets subtracted, e.g.
                        // end (500, 300) with X_offset 20 and Y_offset 10 is stored as (480, 290).
                        myMapView.writeselectpositioncoordinate(new Point(end[0] - change.X_offset, end[1] - change.Y_offset), 2, endplacename);
                        myMapView.setisnextroute(true);
                    }
                    issearchviewnofocus = true;
                    myMapView.invalidate();
                } catch (Exception ex) {
                    Log.e("navigationerror", "" + ex.toString());
                    showInputError.sendEmptyMessage(0);
                }
        // Read on every start, whatever resultcode was, and not removed here, so the path is
        // cleared again on later starts while the intent still carries the extra.
        boolean clearpathoverlay = intent.getBooleanExtra("clearpathoverlay", false);
        if (clearpathoverlay) {
            myMapView.clearpathoverlay();
        }
    }

    /**
     * Inflates messagebar into a new bar over the map, in place of the previous one. name[0] is
     * the start, name[1] the end and name[2] the distance text.
     */
    public void addroutelayout(String[] name) {
        // The old bar goes first, so the findViewById calls below find the only copy of the
        // messagebar views.
        removeroutelayout();
        routelayout = new LinearLayout(this);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 5, 10, 5);
        routelayout.setLayoutParams(params);
        LayoutInflater.from(this).inflate(R.layout.messagebar, routelayout, true);
        mainlayout.addView(routelayout);
        TextView astartplace = (TextView) findViewById(R.id.astartplace);
        TextView aendplace = (TextView) findViewById(R.id.aendplace);
        TextView distance = (TextView) findViewById(R.id.distance);
        astartplace.setText("起始地点：" + name[0]);
        aendplace.setText("终止地点：" + name[1]);
        distance.setText("距离：" + '\n' + name[2]);
        ImageButton cancelroute = (ImageButton) findViewById(R.id.cancelroute);
        cancelroute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.cancelroute) {
                    removeroutelayout();
                    myMapView.getRoad().clearpathoverlay();
                    removeroutelayout();
                }
            }
        });
        // Widths scale from a 480 by 854 base: on a 720-pixel-wide screen scalewidth1 is 1.5, so
        // each place label gets 450 px, the distance 120 px and the button 90 px. If
        // setScreenParameter never ran, both rates read 0.
        float[] scalerate = getscalerate();
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams((int) (300 * scalerate[0]), LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams((int) (80 * scalerate[0]), LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams((int) (60 * scalerate[0]), (int) (60 * scalerate[1]));
        astartplace.setLayoutParams(layoutParams1);
        aendplace.setLayoutParams(layoutParams1);
        distance.setLayoutParams(layoutParams2);
        cancelroute.setLayoutParams(layoutParams3);
    }

    public void removeroutelayout() {
        mainlayout.removeView(routelayout);
    }

    public String getdistance() {
        // Returns the stored distance text from the settings file, or "0米" (0 metres) when none is
        // stored.
        SharedPreferences setting = getSharedPreferences("settings", MODE_PRIVATE);
        return setting.getString("distance", "0米");
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Ids run up from Menu.FIRST; onOptionsItemSelected switches on the same three values:
        // school bus (BBT), change map and route.
        menu.add(0, menufirst, 0, "校巴");
        menu.add(0, menufirst + 1, 0, "换地图");
        menu.add(0, menufirst + 2, 0, "路线");
        myMapView.setmenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The change-map item is rebuilt before each display so its title names the other campus:
        // map 1 offers the south campus map, any other number the north.
        menu.removeItem(menufirst + 1);
        if (myMapView.getmapnum() == 1)
            menu.add(0, menufirst + 1, 0, "换南校地图");
        else
            menu.add(0, menufirst + 1, 0, "换北校地图");
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case menufirst:
                Intent intentschoolbus = new Intent(this, BBT.class);
                startActivity(intentschoolbus);
                break;
            case menufirst + 1:
                myMapView.changeMap();
                break;
            case menufirst + 2:
                // Opens Route with the current map number, viewnum 1 and requestcode 1.
                Intent intentmap = new Intent(this, Route.class);
                intentmap.putExtra("mapnum", myMapView.getmapnum());
                intentmap.putExtra("viewnum", 1);
                intentmap.putExtra("requestcode", 1);
                startActivity(intentmap);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("HandlerLeak")
    protected Handler showInputError = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Toast.makeText(getApplicationContext(), "输入信息异常", Toast.LENGTH_SHORT).show();
        }
    };
    @SuppressLint("HandlerLeak")
    public Handler addroutelay = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            String[] somename = {startplacename, endplacename, getdistance()};
            addroutelayout(somename);
        }
    };

    public void setScreenParameter() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int densityDPI = dm.densityDpi;
        int screenWidth1 = dm.widthPixels;
        int screenHeight1 = dm.heightPixels;
        // The *2 values multiply pixels by density and round: 480 px at density 1.5 gives 720.
        int screenWidth2 = (int) (dm.widthPixels * density + 0.5f);
        int screenHeight2 = (int) (dm.heightPixels * density + 0.5f);
        // Scales relative to a 480 by 854 base, e.g. a 720 by 1280 screen gives 1.5 and about
        // 1.499.
        float scalewidth1 = screenWidth1 / 480f;
        float scaleheight1 = screenHeight1 / 854f;
        float scalewidth2 = screenWidth2 / 480f;
        float scaleheight2 = screenHeight2 / 854f;
        // Integer division: 854 px tall gives 854 / 512 + 1 = 2, and 1920 px gives 3 + 1 = 4.
        int minMapLevel = screenHeight1 / 512 + 1;
        SharedPreferences screenparameter = getApplicationContext().getSharedPreferences("screenparameter", MODE_PRIVATE);
        SharedPreferences.Editor editor = screenparameter.edit();
        editor.putFloat("density", density);
        editor.putInt("densityDPI", densityDPI);
        editor.putInt("screenWidth1", screenWidth1);
        editor.putInt("screenHeight1", screenHeight1);
        editor.putInt("screenWidth2", screenWidth2);
        editor.putInt("screenHeight2", screenHeight2);
        editor.putInt("minMapLevel", minMapLevel);
        editor.putFloat("scalewidth1", scalewidth1);
        editor.putFloat("scaleheight1", scaleheight1);
        editor.putFloat("scalewidth2", scalewidth2);
        editor.putFloat("scaleheight2", scaleheight2);
        // 300 base pixels scaled by width, e.g. 450 on a 720-pixel-wide screen.
        editor.putInt("searchviewwidth", (int) (300 * scalewidth1));
        editor.commit();
    }

    /**
     * Returns {scalewidth1, scaleheight1} from screenparameter, each 0 when setScreenParameter has
     * not stored it.
     */
    public float[] getscalerate() {
        SharedPreferences screenparameter = getSharedPreferences("screenparameter", MODE_PRIVATE);
        float scalewidth = screenparameter.getFloat("scalewidth1", 0);
        float scaleheight = screenparameter.getFloat("scaleheight1", 0);
        float scalerate[] = {scalewidth, scaleheight};
        return scalerate;
    }
}
