/*
 * Draws a vertical map of twelve bus stations with animated bus icons, and lets the user set a
 * station reminder by tapping or dragging a bell icon. RefreshService is bound in onCreate and
 * supplies the data. Each broadcast with key "refresh" makes UpdateReceiver fetch the bus list and
 * pass it to ShowBus. ShowBus matches buses by name against busViewList, then adds, removes or
 * moves their views, and starts one thread per bus that posts animation steps to actionHandler on
 * the main thread. Reminder settings (station, enabled flag, direction) live in the default
 * SharedPreferences and decide the push tags, whether finish stops the service, and whether onStop
 * shows an ongoing notification.
 */
package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class BBT extends Activity {
	/**
	 * These fractions are scaled by the screen width or height in pixels: ALERT_OFFSET,
	 * ROAD_WIDTH, BUTTON_WIDTH, LEFT and BUS_OFFSET by the width, the rest by the height.
	 */
	private static final float ALERT_OFFSET = 0.05f;
	private static final float ALERT_BUTTON_OFFSET = 0.01f;
	/**
	 * Added to every vertical fraction on SDK 11 and below, where the title bar is removed, so
	 * stations, bell and buses shift down together.
	 */
	private static final float ROAD_NO_ACTIONBAR = 0.04f;
	private static final float ROAD_OFFSET_TOP = 0.06f;
	private static final float ROAD_WIDTH = 0.025f;
	private static final float NODE_HEIGHT = 0.040000003f;
	private static final float NODE_OFFSET = 0.022f / 2;
	private static final float BUTTON_HEIGHT = 0.05f;
	private static final float BUTTON_WIDTH = 0.29f;
	private static final float TOP = 0.017f;
	private static final float LEFT = 0.2f;
	// vertical position of each station, as a fraction of the screen height
	private static final float [] INDEX = 
		{0.02f, 0.085f, 0.15f,
		 0.215f, 0.28f, 0.345f,
		 0.41f, 0.475f, 0.54f,
		 0.605f, 0.67f, 0.735f};
	private static final float BUTTON_FONT_SIZE = 15.0f;
	/**
	 * Station views get the ids first + i for i from 0 to 11, so station i's button or node is
	 * found by adding its index to these bases.
	 */
	private static final int NODE_ID_FIRST = R.id.node_first;
	private static final int BUTTON_ID_FIRST = R.id.button_first;
	private static String[] STATION;
	/**
	 * In pixels; the handler lifts each bus icon by a quarter of it, 68 / 4 = 17 pixels, above its
	 * interpolated y.
	 */
	private static final int BUS_HEIGHT = 68;
	private static final float BUS_OFFSET = 0.4f;
	/**
	 * Sent as "turn" in the last animation message of a bus; the handler uses it to swap the bus
	 * image to the colour of its new direction.
	 */
	private static final int TURN_NO = 0;
	private static final int TURN_IN_END = 1;
	private static final int TURN_IN_START = 2;
	private static final int STATION_MOUNT = 12;
	private static final int ALERT_BUS_STOP = 1;
	private static final int ALERT_BUS_START = 2;
	private static final int ALERT_BUS_FLY = 3;
	/**
	 * Codes returned by BusState; ShowBus only acts on BUS_STOP and BUS_START.
	 */
	private static final int BUS_START = 2;
	private static final int BUS_RUNNING = 3;
	private static final int BUS_STOP = 1;
	private static final int BUS_STOPED = 4;	
	private static final int BUS_FLY = 5;
	/**
	 * Sentinels returned by IsBusViewExist, kept far above any list index so they cannot clash
	 * with a real position.
	 */
	private static final int BUS_NOT_EXIST = 1000;
	private static final int BUS_UNKNOWN = 1001;
	/**
	 * Either 0 or ROAD_NO_ACTIONBAR, set once in onCreate before InitMap, which bakes it into
	 * every station position.
	 */
	private float actionbarOffset = 0.0f;
	/**
	 * Set by ShowBus when a bus changes direction, copied into that bus's animation thread, then
	 * reset to TURN_NO.
	 */
	private int busTurn = 0;
	private boolean isNewBus = false;
	/**
	 * While true, each refresh shows a toast with the running-bus count or the time since the last
	 * stop. It is cleared only once a bus is running, and set again by the refresh menu item.
	 */
	private boolean firstStart = true;
	/**
	 * Lets onResume keep the waiting spinner hidden once the first refresh broadcast has arrived.
	 */
	private boolean refreshed = false;
	private UpdateReceiver receiver;
	/**
	 * Set by the bell's long-click listener and read by its touch listener, so ACTION_MOVE drags
	 * the bell and ACTION_UP saves a station instead of cycling the reminder state.
	 */
	private boolean longClick = false;
	/**
	 * True while reminders are enabled; decides whether finish leaves the service running and
	 * whether onStop posts the ongoing notification. Any menu selection clears it until the next
	 * onResume or bell tap.
	 */
	private boolean runBackground = false;
	/**
	 * Becomes true in onServiceConnected; onResume checks it before calling mService.
	 */
	private Boolean isService = false;
	String tag_push;
	private NotificationManager mNotificationManager;
	private ProgressBar wait;
	private TextView waitText;
	private RelativeLayout layout;	
	private RelativeLayout layoutStation;
	private ImageView alert;
	private DisplayMetrics screenSize;
	private SharedPreferences setting;
	private BusViewList<BusView> busViewList;
	private RefreshService.LocalBinder serviceBinder;
	private RefreshService mService;
	private WakeLock mWakeLock;
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On SDK 11 and below the title is removed and all layout fractions gain actionbarOffset;
		// newer versions keep the action bar and only set its icon.
		if( Build.VERSION.SDK_INT <= 11 ) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			actionbarOffset = ROAD_NO_ACTIONBAR;
		}	else {
			getActionBar( ).setIcon(R.drawable.actionbar_icon);			
		}
		ExitApplication.getInstance().addActivity(this);
		
		screenSize = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(screenSize);
		setContentView(R.layout.activity_bbt);
		layout = (RelativeLayout) findViewById(R.id.layout);
		wait = (ProgressBar) findViewById(R.id.wait_refresh);
		waitText = (TextView)findViewById(R.id.wait_text);
		// Must be loaded before InitMap, which uses it for the button labels.
		STATION = this.getResources().getStringArray(R.array.station);
		InitMap();
		Intent intent=new Intent();
		intent.setClass(BBT.this, RefreshService.class);
	    // The connection callback and the receiver are delivered on the main thread after onCreate
	    // returns, so busViewList and actionHandler below are set before either can use them.
	    bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
	    receiver = new UpdateReceiver();
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.misator.bobantang.msg");
	    registerReceiver(receiver, filter);
	    busViewList = new BusViewList<BusView>(screenSize);
		// Runs each animation step on the main thread. Threads started in ShowBus post messages
		// here because views may only be changed on that thread.
		actionHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				float percent = bundle.getFloat("percent");
				// Each message carries its bus; one that has stopped since is no longer shown.
				BusView busView = (BusView) msg.obj;
				if (!busViewList.contains(busView)) {
					return true;
				}
				GifView busStateImage = (GifView)findViewById(busView.viewId);
				// The y is linearly interpolated between the old and new station positions. For
				// example, old y 100, new y 200 and percent 0.25 give 125, minus 17, so padding
				// 108.
				int x = busView.position.x;
				int y = (int)(busView.oldPosition.y * (1.0f - percent) + 
						 busView.position.y * percent) - BUS_HEIGHT / 4;
				busStateImage.setPadding(x, y, 0, 0);
				int turn = bundle.getInt("turn");
				if (turn == TURN_IN_END) {
					busStateImage.setGifImage(R.drawable.violetbus);
				} else if(turn == TURN_IN_START) {
					busStateImage.setGifImage(R.drawable.greenbus);
				}
				return true;
				}			
			});
	    setting = PreferenceManager.getDefaultSharedPreferences(this);
	    String ns = Context.NOTIFICATION_SERVICE;
	    mNotificationManager = (NotificationManager) getSystemService(ns);

	     //jpush
	    JPushInterface.setDebugMode(true); 	//输出调试信息
	    JPushInterface.init(this);     		//初始化信息
	    JPushInterface.resumePush(getApplicationContext());
	    JPushInterface.setLatestNotifactionNumber(getApplicationContext(),1);
	    // The tag is built from the saved station and direction, with defaults "11" and "1", so it
	    // can still be set before the user has opened the settings.
	    String station_int = setting.getString("setting_station", "11");
	    boolean station_notice = setting.getBoolean("setting_enable", false);
	    String station_dir = setting.getString("setting_direction", "1");
        tag_push = make_tag(station_int, station_dir);
        TagAliasCallback callback_jp = null;
        Set<String> tag_jp = new LinkedHashSet<String>();
        
        // With reminders off, the tag set holds one empty string and push is stopped. Otherwise
        // the single tag from make_tag subscribes this device to that station and direction.
        if (station_notice){
        	tag_jp.add(tag_push);
        }
        else {
        	tag_jp.add("");
        	JPushInterface.stopPush(getApplicationContext());
        }
        Log.v("zzk_test",tag_push + station_notice);
        JPushInterface.setTags(getApplicationContext(),tag_jp,callback_jp);
	}
	@SuppressLint("Wakelock")
	@Override
	protected void onResume() {
		super.onResume();	
		// parseInt needs the saved station to be a number from 0 to 11, because it indexes INDEX.
		int alertStation = Integer.parseInt(setting.getString("setting_station", "11"));
		RelativeLayout.LayoutParams paramsS = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Places the bell beside the saved station: the top margin is height × (INDEX[s] + 0.025 −
		// 0.01 + offset). For station 11 on a 1280-pixel screen with no offset, that is 0.75 ×
		// 1280 = 960.
		paramsS.setMargins((int)(screenSize.widthPixels * ALERT_OFFSET),
				(int)(screenSize.heightPixels * (INDEX[alertStation] + BUTTON_HEIGHT / 2 - ALERT_BUTTON_OFFSET + actionbarOffset)), 0, 0);
		alert.setLayoutParams(paramsS);
		// Bell colour encodes the reminder state: gray when off, violet for direction "1", green
		// for direction "0".
		if (!setting.getBoolean("setting_enable", false)) {
			alert.setImageResource(R.drawable.alert_gray);
		} else {
			if ( setting.getString("setting_direction", "1").equals("1") ) {
				alert.setImageResource(R.drawable.alert_violet);
			} else {
				alert.setImageResource(R.drawable.alert_green);
			}
		}
		if (refreshed) {
			wait.setVisibility(View.INVISIBLE);
			waitText.setVisibility(View.INVISIBLE);
		}
		// Keeps the screen from turning off while the map is visible; onStop releases the lock and
		// clears the field, so each resume acquires a fresh one.
		if(mWakeLock == null) {
        	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
             mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "XYTEST");
             mWakeLock.acquire();
        }
    	if (setting.getBoolean("setting_enable", false)) {
    		runBackground = true;
   		}
    	if (isService) {
    		mService.setIsFront(true);
    	}
    	// Removes the ongoing notification that onStop may have posted.
    	hideContext();
	}
	@Override
	public void finish() {
		// Without background reminders the service is stopped along with the activity; otherwise
		// it keeps running after the map closes.
		if (!runBackground) {
			mService.stopSelf();
		}
	    super.finish();
	}
	@Override
	protected void onStop() {
		super.onStop();
		if(mWakeLock != null) {
        mWakeLock.release();
        mWakeLock = null;
		}
		// The ongoing notification shows while stopped in background mode. onResume and
		// onServiceConnected cancel it.
		if (runBackground) { 
			showContext();
		}
	}
	@Override
	protected void onDestroy() {
		// Undoes the registerReceiver and bindService calls made in onCreate.
		unregisterReceiver(receiver);
		unbindService(mConnection);		
		super.onDestroy();		
	}
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_bbt, menu);		
		return true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		runBackground = false;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// Resetting firstStart makes the next refresh broadcast show the running-bus
				// summary toast again.
				firstStart = true;
				mService.refresh();
				wait.setVisibility(View.VISIBLE);
				break;
			case R.id.menu_setting:
				// Picks the settings screen by SDK level, using the same level-11 split as
				// onCreate.
				if (Build.VERSION.SDK_INT <= 11 ){
					intent = new Intent(this, Setting.class);
				}
				else {
					intent = new Intent(this, Setting_2.class);
				}
				startActivity(intent);
				break;
			case R.id.menu_map:
				intent = new Intent(this, Map.class);
				startActivity(intent);
				// Tells the service the map is no longer in front while the map screen is open;
				// onResume sets it back.
				mService.setIsFront(false);
				break;
			case R.id.menu_feedback:
				intent = new Intent(this, FeedBack.class);
				startActivity(intent);
				break;
			case R.id.menu_quit:
				ExitApplication.getInstance().exit();
				break;
			case R.id.menu_busnoticelist:
				ShowBustimelist();
						break;		
			case R.id.menu_system:
				intent = new Intent( this, SystemNotice.class );
				startActivity( intent );
				break;
		}		
		return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With reminders off, Back shuts down every registered activity through ExitApplication;
		// with them on, Back keeps its default behaviour.
		if(keyCode == KeyEvent.KEYCODE_BACK && !setting.getBoolean("setting_enable", false)) {
			ExitApplication.getInstance().exit();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds the bell and the station column inside the layouts from activity_bbt: twelve buttons,
	 * one node image per button, and a single vertical road behind the nodes. All sizes and
	 * positions scale with the screen, so the map keeps its proportions on any display.
	 */
	private void InitMap( ) {
		RelativeLayout outside = (RelativeLayout) findViewById(R.id.outside);		
		alert = new ImageView( this );
		alert.setImageResource(R.drawable.alert_gray);
		// Touch handling returns false, so the view still performs its own long-click detection.
		// That detection sets longClick before ACTION_MOVE and ACTION_UP arrive.
		alert.setOnTouchListener(new OnTouchListener() {
			private int lastY;
			private int lastStation = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView alert = (ImageView)v;
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastY = (int)event.getRawY();
						lastStation = NewStation();
						break;
					// A plain tap cycles the reminder: off → on towards direction "1" → direction
					// "0" → off. Each step updates the image, runBackground and the saved
					// settings, then shows a toast.
					case MotionEvent.ACTION_UP:
						if (!longClick) {
							SharedPreferences.Editor editor = setting.edit();
							final int SETTING_Y = 1;
							final int SETTING_N = 2;
							final int SETTING_CLOSE = 3;
							int type;
							if (!setting.getBoolean("setting_enable", false)) {
								type = SETTING_Y;
								editor.putBoolean("setting_enable", true);
								editor.putString("setting_direction","1");
								alert.setImageResource(R.drawable.alert_violet);
								runBackground = true;
							} else {
								if ( setting.getString("setting_direction", "1").equals("1")) {
									type = SETTING_N;
									editor.putString("setting_direction","0");	
									alert.setImageResource(R.drawable.alert_green);
									runBackground = true;
								}
								else {
									type = SETTING_CLOSE;
									editor.putBoolean("setting_enable", false);
									alert.setImageResource(R.drawable.alert_gray);
									runBackground = false;
								}								
							}	
							// The settings are committed before the service is told to reset its
							// alert below, so it reads the new values.
							editor.commit();
							switch (type){
								case SETTING_Y:
									Toast.makeText(BBT.this, "提醒方向改为：往正门方向", Toast.LENGTH_SHORT).show();
									break;
								case SETTING_N:
									Toast.makeText(BBT.this, "提醒方向改为：往北二方向", Toast.LENGTH_SHORT).show();							
									break;
								case SETTING_CLOSE:
									Toast.makeText(BBT.this, "提醒取消", Toast.LENGTH_SHORT).show();
									break;
							}
						} else {
							// After a drag, the station nearest the last finger position is saved.
							// The bell snaps to that station's slot using the same formula as
							// onResume, and the highlighted button is set back to normal.
							SharedPreferences.Editor editor = setting.edit();
							int newStation = NewStation();
							editor.putString("setting_station", Integer.toString(newStation));
							editor.commit();
							RelativeLayout.LayoutParams paramsS = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							paramsS.setMargins((int)(screenSize.widthPixels * ALERT_OFFSET),
									(int)(screenSize.heightPixels * (INDEX[newStation] + BUTTON_HEIGHT / 2 - ALERT_BUTTON_OFFSET + actionbarOffset)), 0, 0);
							alert.setLayoutParams(paramsS);
							if (!setting.getBoolean("setting_enable", false)) {
								alert.setImageResource(R.drawable.alert_gray);
							} else {
								if ( setting.getString("setting_direction", "1").equals("1")) {
									alert.setImageResource(R.drawable.alert_violet);
								}
								else {
									alert.setImageResource(R.drawable.alert_green);
								}						
							}
							((Button)layoutStation.findViewById(BUTTON_ID_FIRST + newStation)).
								setBackgroundResource(R.drawable.buttonshape);
							Toast.makeText(BBT.this, "提醒站点改为：" + STATION[newStation], Toast.LENGTH_SHORT).show();
						}		
						longClick = false;
						// Runs after both tap and drag, so the service rechecks its alert against
						// the settings just written.
						mService.resetAlert();
						break;
					case MotionEvent.ACTION_MOVE:
						// Moves the bell by the change in raw Y since the last event, clamped so
						// it stays between 0 and the screen height. For example, top 10 with dy
						// −30 becomes top 0, with bottom at top + height.
						if (longClick) {
							int dy = (int)event.getRawY() - lastY;
							int top = v.getTop() + dy;
							int bottom = v.getBottom() + dy;
							if (top < 0) {
								top = 0;
								bottom = top + v.getHeight();
							}
							if (bottom > screenSize.heightPixels) {
								bottom = screenSize.heightPixels;
								top = bottom - v.getHeight();
							}
							v.layout(v.getLeft(), top, v.getRight(), bottom);
							lastY = (int)event.getRawY();
							((Button)layoutStation.findViewById(BUTTON_ID_FIRST + lastStation)).
								setBackgroundResource(R.drawable.buttonshape);
							lastStation = NewStation();
							((Button)layoutStation.findViewById(BUTTON_ID_FIRST + lastStation)).
								setBackgroundResource(R.drawable.button_selected);
						}
						break;
				}
				return false;
			}
			// Finds the station whose button centre is nearest lastY, in raw screen coordinates.
			// The centre is the button's window top plus half the button height. A strict
			// comparison means a tie keeps the lower index.
			private int NewStation() {
				int newStation = 0;
				int minAbs = 100000;
				for (int i = 0; i <= 11; ++i){
					int []pos = new int[2];
					layoutStation.findViewById(BUTTON_ID_FIRST + i).getLocationInWindow(pos);
					int delta = Math.abs(lastY - pos[1] - (int)(screenSize.heightPixels * BUTTON_HEIGHT / 2));
					if (minAbs > delta) {
						newStation = i;
						minAbs = delta;
					}
				}
				return newStation;
			}
		});
		alert.setOnLongClickListener(new OnLongClickListener() {				
			@Override
			public boolean onLongClick(View v) {
				// Enlarges the bell in its current colour to show that dragging is active; the
				// touch listener's ACTION_UP clears longClick.
				longClick = true;
				TipHelper.Vibrate( BBT.this, 35 );
				if (!setting.getBoolean("setting_enable", false)) {
					alert.setImageResource(R.drawable.alert_gray_big);
				} else {
					if ( setting.getString("setting_direction", "1").equals("1")) {
						alert.setImageResource(R.drawable.alert_violet_big);
					}
					else {
						alert.setImageResource(R.drawable.alert_green_big);
					}
				}
				
				Toast.makeText(BBT.this, "把铃铛移动到你想提醒的站点", Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		outside.addView(alert);		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Offsets the map column by 20% of the width and by 1.7% of the height at top and bottom.
		params.setMargins((int) (screenSize.widthPixels * LEFT),
				(int) (screenSize.heightPixels * TOP), 0, (int) (screenSize.heightPixels * TOP));
		layout.setLayoutParams(params);
		layoutStation = new RelativeLayout(this);
		RelativeLayout.LayoutParams paramsStation = new RelativeLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutStation.setLayoutParams(paramsStation);
		
		for (int i = 0; i <= 11; ++i) {
			// Button i is 29% of the width by 5% of the height, with its top margin at INDEX[i]
			// plus any offset. At 1280 pixels high, station 1 sits at 0.085 × 1280 = 108.
			RelativeLayout.LayoutParams paramsS = new RelativeLayout.LayoutParams(
					(int) (screenSize.widthPixels * BUTTON_WIDTH), (int) (screenSize.heightPixels * BUTTON_HEIGHT));
			paramsS.setMargins(0, (int) (screenSize.heightPixels * 
					(INDEX[i] + actionbarOffset)) , 0, 0);
			Button button = new Button(this);
			button.setLayoutParams(paramsS);
			button.setId(BUTTON_ID_FIRST + i);
			button.setTextSize(BUTTON_FONT_SIZE);
			button.setText(STATION[i]);
			button.setTextColor(this.getResources().getColor(R.color.black));
			button.setShadowLayer(0, 0, 0, 0);
			button.setBackgroundResource(R.drawable.buttonshape);
			button.setOnTouchListener(stationButton);
			layoutStation.addView(button);
			final int nodeSize = (int) (screenSize.heightPixels * NODE_HEIGHT);
			
			// The road is added once, right of the first button. Its height reaches from the top
			// offset to near the last station, (INDEX[11] − 0.03) × height. Its left margin
			// centres it under the nodes: (nodeSize − roadWidth) / 2 plus the node offset.
			if (i == 0) {
			View road = new View(this);
			RelativeLayout.LayoutParams paramsR = new RelativeLayout.LayoutParams
					((int) (screenSize.widthPixels * ROAD_WIDTH),
					 (int) (screenSize.heightPixels * (INDEX[11] - 0.03f)));
			paramsR.addRule(RelativeLayout.RIGHT_OF, BUTTON_ID_FIRST);	
			paramsR.setMargins((nodeSize - (int) (screenSize.widthPixels * ROAD_WIDTH)) / 2 + 
					(int)(screenSize.heightPixels * NODE_OFFSET), 
					(int)(screenSize.heightPixels * 
					(ROAD_OFFSET_TOP + actionbarOffset)), 0, 0);
			road.setLayoutParams(paramsR);
			road.setBackgroundResource(R.color.road);
			layoutStation.addView(road);
			}
			
			// Each node is a square of 4% of the screen height, placed right of its button and
			// aligned to the button's top. ShowBus later recolours it to mark where a bus is.
			RelativeLayout.LayoutParams paramsN = new RelativeLayout.LayoutParams(nodeSize, nodeSize);
			paramsN.addRule(RelativeLayout.RIGHT_OF, BUTTON_ID_FIRST + i);
			paramsN.addRule(RelativeLayout.ALIGN_TOP, BUTTON_ID_FIRST + i);		
			paramsN.setMargins((int) (screenSize.heightPixels * NODE_OFFSET), 
					(int) (screenSize.heightPixels * 0.009999998f / 2), 0, 0);
			ImageView node = new ImageView(this);
			node.setId(NODE_ID_FIRST + i);
			node.setImageResource(R.drawable.node);
			node.setLayoutParams(paramsN);
			layoutStation.addView(node);
		}
		layout.addView(layoutStation);	
	}
	/**
	 * Shows the bus timetable dialog; pressing its button or tapping anywhere on the layout closes
	 * it.
	 */
	private void ShowBustimelist() {
		final Dialog dialog = new Dialog(this, R.style.Translucent_NoTitle);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout stationLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_bustimelist, null);
		Button button1 = (Button)stationLayout.findViewById(R.id.station_button);
		
		OnTouchListener okButton = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Button button = (Button)v;
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						button.setBackgroundResource(R.color.layout_pressdown);
						break;
					case MotionEvent.ACTION_UP:
						dialog.cancel();
						break;
				}
				return false;
			}				
		};
		button1.setOnTouchListener(okButton);
		dialog.setContentView(stationLayout);
		dialog.show();
	    stationLayout.setOnClickListener(new View.OnClickListener(){
	    	 @Override
	    	 public void onClick(View view) {
	            dialog.cancel();
	    	}
		});		
	}
	
	/**
	 * Shared by all twelve station buttons. On release the station index is recovered as id −
	 * BUTTON_ID_FIRST and passed to ShowDetails.
	 */
	OnTouchListener stationButton = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button button = (Button)v;
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					button.setBackgroundResource(R.drawable.buttonshape_pressdown);
					break;
				case MotionEvent.ACTION_UP:
					button.setBackgroundResource(R.drawable.buttonshape);
					ShowDetails(v.getId() - BUTTON_ID_FIRST);
					break;
			}
			return false;
		}
	};	
	/**
	 * stationId must be a valid index into the station_details array. An id outside 0–11 falls
	 * back to the first station image.
	 */
	private void ShowDetails( int stationId ) {
		final Dialog dialog = new Dialog(this, R.style.Translucent_NoTitle);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout stationLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_station_entry, null);
		TextView textView = (TextView)stationLayout.findViewById(R.id.station_content);
		final String[] STATION_DETAILS = this.getResources().getStringArray(R.array.station_details);
		textView.setText(STATION_DETAILS[stationId]);
		Button button = (Button)stationLayout.findViewById(R.id.station_button);		
		OnTouchListener okButton = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Button button = (Button)v;
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						button.setBackgroundResource(R.color.layout_pressdown);
						break;
					case MotionEvent.ACTION_UP:
						dialog.cancel();
						break;
				}
				return false;
			}				
		};		
		button.setOnTouchListener(okButton);
		ImageView imageView = (ImageView)stationLayout.findViewById(R.id.station_image);
		switch (stationId) {
		case 0:
			imageView.setImageResource(R.drawable.station1);
			break;
		case 1:
			imageView.setImageResource(R.drawable.station2);
			break;
		case 2:
			imageView.setImageResource(R.drawable.station3);
			break;
		case 3:
			imageView.setImageResource(R.drawable.station4);
			break;
		case 4:
			imageView.setImageResource(R.drawable.station5);
			break;
		case 5:
			imageView.setImageResource(R.drawable.station6);
			break;
		case 6:
			imageView.setImageResource(R.drawable.station7);
			break;
		case 7:
			imageView.setImageResource(R.drawable.station8);
			break;
		case 8:
			imageView.setImageResource(R.drawable.station9);
			break;
		case 9:
			imageView.setImageResource(R.drawable.station10);
			break;
		case 10:
			imageView.setImageResource(R.drawable.station11);
			break;
		case 11:
			imageView.setImageResource(R.drawable.station12);
			break;
		default:
			imageView.setImageResource(R.drawable.station1);
			break;
		};		
		dialog.setContentView(stationLayout);
		dialog.show();
	    stationLayout.setOnClickListener(new View.OnClickListener(){
	    	 @Override
	    	 public void onClick(View view) {
	            dialog.cancel();
	    	}
		});		
	}
	/**
	 * Reconciles the views with a new bus list. Unknown running buses get a new view, unknown
	 * stopped buses are skipped, and known buses are checked with BusState. A stopped bus is
	 * removed together with its view and node colour; every other bus is repositioned and animated
	 * on its own thread.
	 */
	private void ShowBus(BusList<Bus> newBusList) {
		for (Bus newBus : newBusList) {	
			GifView busStateImage = new GifView(this);
			int pos = IsBusViewExist(newBus);
			int state = BUS_UNKNOWN;
			if (pos == BUS_NOT_EXIST) {				
				if (!newBus.stop) {
					state = BUS_RUNNING;
				} else {
					continue;
				}
				busStateImage.setGifImageType(GifView.GifImageType.SYNC_DECODER);  				 
				// 设置是否同步解码,默认异步
				int id_gif = 
					(int) (Math.random() * 1e8 );	//设置自动随机id
				busStateImage.setId(id_gif);
				BusView busView = new BusView(newBus, id_gif);
				// addBusView also computes the first target position from the bus's station, so a
				// new bus skips refreshState below.
				busViewList.addBusView(busView);
				if (busView.bus.direction == false) {
					busStateImage.setGifImage(R.drawable.greenbus);
				} else {
					busStateImage.setGifImage(R.drawable.violetbus);
				}
				busStateImage.setPadding(busView.position.x, 0, 0, 0);
				layout.addView(busStateImage);  
				pos = busViewList.indexOf(busView);
				isNewBus = true;
			} else {
				BusView oldBusView = busViewList.get(pos);
				state = BusState(oldBusView.bus, newBus);
				switch(state) {
					case BUS_STOP:
						Alert(ALERT_BUS_STOP);
						busViewList.remove(pos); 
						GifView busStateImage1 = (GifView)findViewById(oldBusView.viewId);
						// Node ids use stationIndex − 1, so stationIndex counts stations from 1.
						layout.removeView(busStateImage1);
						((ImageView)findViewById(NODE_ID_FIRST + oldBusView.bus.stationIndex - 1))
							.setImageResource(R.drawable.node);
						break;
					case BUS_START:
						Alert(ALERT_BUS_START);
						break;
				}	
			}
			if (state != BUS_STOP) {
				BusView busView = busViewList.get(pos);
				busStateImage = (GifView)findViewById(busView.viewId);
				// A change of direction is recorded in busTurn. The animation thread below takes it
				// for its final message, and it is reset for the next bus.
				if (busView.bus.direction != newBus.direction) {
					if (busView.bus.direction) {
						busTurn = TURN_IN_START;
					} else {
						busTurn = TURN_IN_END;
					}
				}
				((ImageView)findViewById(NODE_ID_FIRST + busView.bus.stationIndex - 1))
					.setImageResource(R.drawable.node);				
				if (!isNewBus) {
					busView.refreshState(busViewList.screenSize, busView.bus.direction, newBus);
				}	
				ImageView node = (ImageView)findViewById(NODE_ID_FIRST + busView.bus.stationIndex - 1);
				if (busView.bus.direction == false) {
					node.setImageResource(R.drawable.node_green);
				} else {
					node.setImageResource(R.drawable.node_violet);
				}			
				busStateImage.bringToFront();
				// The shared flags are copied into finals for the thread and reset at once, so the
				// next bus in this loop starts from clean values.
				final boolean newBusView = isNewBus;
				final int turn = busTurn;
				isNewBus = false;
				busTurn = TURN_NO;
				Thread actionThread = new Thread() { 
					public void run() {
						float i = 0.0f;
						float add;
						int speed;
						// New buses step 2 percent per 20 ms, about one second in total. Known
						// buses step 5 percent, about 0.4 seconds, so they move more quickly.
						if (newBusView) {
							add = 2.0f;
							speed = 20;
						} else {
							add = 5.0f;	
							speed = 20;
						}
						Message msg;						
						Bundle data = new Bundle();
						while (i <= 100.0f) {
							msg = actionHandler.obtainMessage(0, busView);
							try {
								sleep(speed);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}							
							data.putFloat("percent",  i / 100.0f);
							// Each message gets its own copy of the bundle, because data is
							// changed again before the handler reads the queued message.
							msg.setData(new Bundle(data));
							actionHandler.sendMessage(msg);
							i += add; 
							// If a step overshoots 100 without having just sent 100, i is clamped
							// so the last frame lands exactly on the target. With a step of 3: 99
							// is sent, 102 becomes 100 and is sent, then 103 ends the loop.
							if(100 < i && i - add != 100)
								i = 100.0f;
						}
						// The final message reuses data, which still holds the last percent, 1.0,
						// and adds the turn code, so the handler both settles the bus and swaps
						// its image.
						msg = actionHandler.obtainMessage(0, busView);
						data.putInt("turn", turn);
						msg.setData(data);
						actionHandler.sendMessage(msg);
					}
				};
				actionThread.start();
			}				
		}
	}
	/**
	 * Returns the list position of the first view whose bus has the same name, or BUS_NOT_EXIST
	 * when none matches.
	 */
	private int IsBusViewExist(Bus bus) {
		int pos = 0;
		boolean exist = false;
		for (BusView i : busViewList) {
			if (i.bus.name.equals(bus.name)) {
				return pos;
			}
			++pos;
		}
		if (!exist) {
			return BUS_NOT_EXIST;
		} else {
			return BUS_UNKNOWN;
		}
	}
	/**
	 * Maps a change of stop flag to a code. A new fly flag returns BUS_FLY before anything else.
	 * Stopped → running gives BUS_START, running → stopped gives BUS_STOP. Unchanged stopped gives
	 * BUS_RUNNING, and unchanged running gives BUS_STOPED.
	 */
	private int BusState(Bus oldBus, Bus newBus) {
		if (newBus.fly) {
			return BUS_FLY;
		}
		if (oldBus.stop){
			if(newBus.stop)
				return BUS_RUNNING;
			return BUS_START;
		} else {
			if(newBus.stop)
				return BUS_STOP;
			return BUS_STOPED;
		}
	}
	private void Alert( int type) {
		switch (type) {
			case ALERT_BUS_STOP:
				Toast.makeText(this, R.string.alert_bus_stop, Toast.LENGTH_SHORT).show();
				break;
			case ALERT_BUS_START:
				Toast.makeText(this, R.string.alert_bus_start, Toast.LENGTH_SHORT).show();
				break;
			case ALERT_BUS_FLY:
				Toast.makeText(this, R.string.alert_bus_fly, Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	/**
	 * Holds the BusViews in display order and the screen metrics used to position them.
	 */
	public class BusViewList<E> extends ArrayList<E>{
		private static final long serialVersionUID = 4022510248617156769L;
		public final DisplayMetrics screenSize;
		public BusViewList(DisplayMetrics screenSize) {
			this.screenSize = screenSize;
		}
		/**
		 * Adds the view first, then sets its position from the bus's current station.
		 */
		public void addBusView(BusView busView) {
			super.add((E)busView);
			busView.busPosition(screenSize, busView.bus.direction);
		}
	}
	/**
	 * Pairs a bus with the id of its GifView. position is the animation target and oldPosition its
	 * start point.
	 */
	public class BusView {
		public Bus bus;
		public int viewId;
		public Point position;
		public Point oldPosition;
		public BusView(Bus bus, int viewId) {
			this.bus = bus;
			this.viewId = viewId;
			oldPosition = new Point();			
			// A new bus starts at 40% of the width, at the first station for direction false or
			// the last station for direction true.
			int x = (int)(BUS_OFFSET * screenSize.widthPixels);
			int y;
			if (bus.direction == false) {
				y = (int)(INDEX[0] * screenSize.heightPixels);
			} else {
				y = (int)(INDEX[11] * screenSize.heightPixels);
			}
			position = new Point(x, y);
		}		
		/**
		 * Saves the current y as the animation start, then places the bus between its station and
		 * the next one that calculateStation reports, by bus.percent. Example at 1000 pixels with
		 * stationIndex 3, next 4 and percent 0.5: 0.15 + 0.5 × 0.065 = 0.1825, so y is 182 plus
		 * any offset.
		 */
		public void busPosition(DisplayMetrics screenSize, boolean direction) {
			oldPosition.y = position.y;
			int posy = (int) (screenSize.heightPixels * (
					INDEX[bus.stationIndex - 1] + bus.percent * 
					(INDEX[bus.calculateStation() - 1] - INDEX[bus.stationIndex - 1]) 
					+ actionbarOffset));
			position.y = posy;
		}
		public void refreshState(DisplayMetrics screenSize, boolean direction, Bus bus) {
			// Stores a clone of the incoming bus, so later reads of this view do not share the
			// list's object.
			this.bus = bus.clone();
			busPosition(screenSize, direction);
		}
	}
	/**
	 * Shows the update text saved under "desc" in the "SP" preferences. Download opens the saved
	 * "url" in a viewer; the neutral button stores "notshow" and explains the choice in a second
	 * dialog.
	 */
	private void NewVersion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("有新版本啦!");
		final SharedPreferences sp = getSharedPreferences("SP", Context.MODE_PRIVATE);
		builder.setMessage("更新内容：\n "+sp.getString("desc","暂无"));
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String link = sp.getString("url", "http://app-download.example");
				Uri uri = Uri.parse(link);
				Intent download = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(download);
			}
		});
		builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNeutralButton("不再提示", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				final SharedPreferences sp = getSharedPreferences("SP", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("notshow", true);
				editor.commit();
				AlertDialog.Builder builder = new AlertDialog.Builder(BBT.this);
				builder.setTitle("不再提示");
				builder.setMessage(getString(R.string.update_alert));
				builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}					
		});				
		builder.create().show();
	}
	private void NewAnnounce() {
		AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
		builder3.setTitle("有新的公告");
		final SharedPreferences sp = getSharedPreferences("SP", Context.MODE_PRIVATE);
		String caption = sp.getString("caption", "");
		String text = sp.getString("text", "公告获取失败");
		// The caption and body saved in the "SP" preferences are joined with a newline.
		builder3.setMessage(caption + "\n" + text);
		builder3.setNegativeButton("确定", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder3.create().show();
	}
	public static class TipHelper 
	{ 
		public static void Vibrate(Activity activity, long milliseconds) { 
			Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE); 
			vib.vibrate(milliseconds); 
		} 

		/**
		 * A repeat index of 1 loops the pattern from its second element; -1 plays it once.
		 */
		public static void Vibrate(Activity activity, long[] pattern,boolean isRepeat) { 
			Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE); 
			vib.vibrate(pattern, isRepeat ? 1 : -1); 
		} 
	}
	public class UpdateReceiver extends BroadcastReceiver{
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 // Dispatches on the "key" extra of broadcasts with action
			 // "com.misator.bobantang.msg".
			 if(intent.getStringExtra("key").equals("refresh")){
				 refreshed = true;	
				 wait.setVisibility(View.INVISIBLE);
				 waitText.setVisibility(View.INVISIBLE);
				 BusList<Bus> newBusList = mService.GetBusList();
				 // The first time, with no bus running, the newest bus.time is treated as Unix
				 // seconds and the time since it is shown. 3725 s prints as 1 hour 2 minutes and
				 // 125 s as 2 minutes 5 seconds.
				 if (firstStart) {
					 int amount = newBusList.runningAmount();
					 if (amount == 0) {
						 long time = 0;
						 for (Bus bus : newBusList) {
							 if (time <= bus.time) {
								 time = bus.time;
							 }
						 }
						 long currentTime = System.currentTimeMillis() / 1000;
						 long deltaTime = currentTime - time;
						 String text = new String();								 
						 if (deltaTime >= 60 * 60) {
							 text = deltaTime / 3600 + "小时" + deltaTime / 60 % 60 + "分";
						 } else {
							 if (deltaTime >= 60) {
								 text = deltaTime / 60 % 60 + "分";
							 }
							 text += deltaTime % 60 + "秒";								
						 }
						 Toast.makeText(BBT.this, "上一辆校巴于" + text + "前停车", Toast.LENGTH_SHORT).show();
					 } else {
						 Toast.makeText(BBT.this, "当前有" + amount + "辆校巴在运行", Toast.LENGTH_SHORT).show();
						 firstStart = false;
					 }
				 }
				 ShowBus(newBusList);		
			 } else if (intent.getStringExtra("key").equals("new_version")) {
				   NewVersion();			 
			 } else if (intent.getStringExtra("key").equals("new_announce")) {
				  NewAnnounce();
			 } else if (intent.getStringExtra("key").equals("net_error")) {
				 Toast.makeText(BBT.this, "网络出错！请检查网络设置", Toast.LENGTH_LONG).show();
			 }
		 }
	 }
    private ServiceConnection mConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
                // Once connected, the service is asked for buses; its later broadcasts drive
                // UpdateReceiver.
                serviceBinder = (RefreshService.LocalBinder)service;
                mService = serviceBinder.getService();
                mService.GetBus();
                isService = true;
                hideContext();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {}
	};
    private Handler actionHandler;  
    /**
     * Posts an ongoing notification with id 1 that reopens this activity when tapped, on a
     * low-importance channel named "alert".
     */
    protected void showContext() {
    	int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "波板糖正在为你监视校巴";
		long when = System.currentTimeMillis();
		
		Context context = getApplicationContext();
		CharSequence contentTitle = "波板糖";
		CharSequence contentText = "校巴提醒已启用";
		Intent notificationIntent = new Intent( this, BBT.class );
		PendingIntent contentIntent = PendingIntent.getActivity( this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE );
		mNotificationManager.createNotificationChannel( new NotificationChannel( "alert", contentTitle, NotificationManager.IMPORTANCE_LOW ) );
		Notification notification = new Notification.Builder( context, "alert" ).setSmallIcon( icon ).setTicker( tickerText )
				.setWhen( when ).setContentTitle( contentTitle ).setContentText( contentText ).setContentIntent( contentIntent ).build();
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify( 1, notification );
	}
	protected void hideContext() {
		// Cancels every notification this app has posted, not only the one from showContext.
		mNotificationManager.cancelAll();
	}
	/**
	 * Builds the push tag for a station index string. "11" gives "011" and "0" gives "10"; any
	 * other station gets the direction digit in front, so station "5" with direction "1" gives
	 * "15".
	 */
	public String make_tag(String station, String dir){
		String tag;
		
    	Log.v("zzk_test2",dir);
    	
       	if (station.equals("11")){//end，方向为0
    		tag = "011";
    	}
       	else if (station.equals("0"))//start
       		tag = "10";
       	else{
    		if (dir.equals("1"))
    			tag = "1";
    		else
    			tag = "0";
    		tag += station;
    	}
		return tag;
	}
}
