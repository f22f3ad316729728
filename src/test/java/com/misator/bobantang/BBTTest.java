/*
 * Drives the BBT board activity under Robolectric against the HTTP server that Host starts, with a
 * bound RefreshService whose fetch the tests call directly. Tests reshape the /bus reply with
 * buses(...), fetch, then run the main looper through Host.idle or Host.waitFor before they check
 * toasts, dialogs, images and stored settings. tearDown destroys the service and waits, so its
 * poll thread stops before the next test.
 */
package com.misator.bobantang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class BBTTest {
	/**
	 * One bus record in the JSON shape that toBus reads; the placeholders take name, direction,
	 * time, stop, station index and fly in that order, and position and Percent are fixed.
	 */
	private static final String RUNNING = "{\"Name\":\"%s\",\"Latitude\":23.152,\"Longitude\":113.344,\"Direction\":%b,"
			+ "\"Time\":%d,\"Stop\":%b,\"Station\":\"s\",\"StationIndex\":%d,\"Percent\":0.5,\"Fly\":%b}";
	private AppServer server;
	private RefreshService service;
	private SharedPreferences setting;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		service = Host.bindService();
		setting = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws InterruptedException {
		// Destroying the service ends its poll loop, and the wait gives any fetch still running
		// time to finish.
		service.onDestroy();
		Host.idle(1500);
	}

	private void buses(String... records) {
		// The records are joined inside the "buses" array that getBusRecords reads; passing no
		// records gives an empty list.
		server.set("/bus", "{\"buses\":[" + String.join(",", records) + "]}");
	}

	private static String bus(long time, boolean stop, boolean fly) {
		// This is a shortcut for bus-1 in direction true at station index 4.
		return bus("bus-1", true, 4, time, stop, fly);
	}

	private static String bus(String name, boolean direction, int station, long time, boolean stop, boolean fly) {
		return String.format(RUNNING, name, direction, time, stop, station, fly);
	}

	private static int resId(ImageView view) {
		// Identifies an image by the resource it was created from, which is how the tests tell the
		// bus and node drawables apart.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void touch(View view, int action, float y) {
		// Sends one event at x 10 and the given y, relative to the view, with both down time and
		// event time set to now.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	/**
	 * Bus GIFs are the GifView children of the board layout, so their count is the number of buses
	 * drawn.
	 */
	private static List<GifView> gifs(BBT bbt) {
		RelativeLayout layout = (RelativeLayout) bbt.findViewById(R.id.layout);
		List<GifView> result = new ArrayList<GifView>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof GifView) {
				result.add((GifView) layout.getChildAt(i));
			}
		}
		return result;
	}

	@Test
	public void boardShowsServerBusesBetweenTheirStations() throws Exception {
		BBT bbt = Robolectric.buildActivity(BBT.class).setup().get();
		// With no buses(...) call, the server's default /bus data is used, and this test expects
		// it to hold two running buses.
		assertTrue(Host.waitFor(() -> "当前有2辆校巴在运行".equals(ShadowToast.getTextOfLatestToast())));
		List<GifView> gifs = gifs(bbt);
		assertEquals(2, gifs.size());
		// bus-1 runs toward the start between station index 3 and 2, bus-2 toward the end from 8 to 9
		assertEquals(R.drawable.node_violet, resId((ImageView) bbt.findViewById(R.id.node_first + 3)));
		assertEquals(R.drawable.node_green, resId((ImageView) bbt.findViewById(R.id.node_first + 8)));
		assertEquals(R.drawable.node, resId((ImageView) bbt.findViewById(R.id.node_first + 11)));
	}

	@Test
	public void noRunningBusToastsWhenTheLastOneStopped() throws Exception {
		// Time is in seconds, so a bus that stopped 125 s ago gives the toast its two-minute
		// prefix.
		buses(bus(System.currentTimeMillis() / 1000 - 125, true, false));
		Robolectric.buildActivity(BBT.class).setup();
		assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上一辆校巴于2分")));
	}

	@Test
	public void busStoppingAndStartingToasts() throws Exception {
		buses(bus(1, false, false));
		BBT bbt = Robolectric.buildActivity(BBT.class).setup().get();
		assertTrue(Host.waitFor(() -> gifs(bbt).size() == 1));
		// This lets the board finish placing the first bus before the list changes.
		Host.idle(1500);
		// The bus is first stopped with fly set, then running again; the start toast is checked
		// only after it runs again.
		buses(bus(1, true, true));
		fetch();
		buses(bus(1, false, false));
		fetch();
		assertTrue(Host.waitFor(() -> bbt.getString(R.string.alert_bus_start).equals(ShadowToast.getTextOfLatestToast())));
		buses(bus(1, true, false));
		fetch();
		assertTrue(Host.waitFor(() -> bbt.getString(R.string.alert_bus_stop).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0, gifs(bbt).size());
	}

	@Test
	public void eachSlideMovesItsOwnBus() throws Exception {
		buses(bus("bus-1", true, 4, 1, false, false), bus("bus-2", false, 8, 1, false, false));
		BBT bbt = Robolectric.buildActivity(BBT.class).setup().get();
		assertTrue(Host.waitFor(() -> gifs(bbt).size() == 2));
		Host.idle(1500);
		// bus-2 moves on while bus-1, listed before it on the board, stops
		GifView bus2 = gifs(bbt).stream().filter(g -> resId(g) == R.drawable.greenbus).findFirst().get();
		// bus-2 is the only bus in direction false, so it is the one drawn with the green image.
		int top = bus2.getPaddingTop();
		// The records are also listed in the other order, which checks that bus-2's GIF moves even
		// though it is no longer first.
		buses(bus("bus-2", false, 9, 1, false, false), bus("bus-1", true, 4, 1, true, false));
		fetch();
		assertEquals(1, gifs(bbt).size());
		assertTrue(bus2.getPaddingTop() > top);
		// bus-1 comes back; while its slide runs, bus-2 turns round and takes the violet image
		buses(bus("bus-2", false, 9, 1, false, false), bus("bus-1", true, 4, 1, false, false));
		// service.fetch is called directly instead of the helper, so the wait is 800 ms rather
		// than 1500.
		service.fetch();
		Host.idle(800);
		buses(bus("bus-2", true, 9, 1, false, false), bus("bus-1", true, 4, 1, false, false));
		fetch();
		// Both buses now run in direction true, so every GIF must show the violet image.
		for (GifView gif : gifs(bbt)) {
			assertEquals(R.drawable.violetbus, resId(gif));
		}
	}

	/** Fetches and lets the board show the buses and finish moving them. */
	private void fetch() throws InterruptedException {
		service.fetch();
		Host.idle(1500);
	}

	@Test
	public void stationButtonShowsItsDetails() {
		BBT bbt = Robolectric.buildActivity(BBT.class).setup().get();
		View button = bbt.findViewById(R.id.button_first + 4);
		// A raw down and up pair taps button index 4, which must show the fifth detail text and
		// the station5 image.
		touch(button, MotionEvent.ACTION_DOWN, 5);
		touch(button, MotionEvent.ACTION_UP, 5);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(bbt.getResources().getStringArray(R.array.station_details)[4],
				((TextView) dialog.findViewById(R.id.station_content)).getText().toString());
		assertEquals(R.drawable.station5, resId((ImageView) dialog.findViewById(R.id.station_image)));
	}

	@Test
	public void bellTapCyclesAndDragMovesIt() throws Exception {
		BBT bbt = Robolectric.buildActivity(BBT.class).setup().get();
		// Runs the posted work first; the bell is taken as the last child of the outside layout.
		shadowOf(bbt.getMainLooper()).idle();
		RelativeLayout outside = (RelativeLayout) bbt.findViewById(R.id.outside);
		ImageView bell = (ImageView) outside.getChildAt(outside.getChildCount() - 1);
		String[] toasts = { "提醒方向改为：往正门方向", "提醒方向改为：往北二方向", "提醒取消" };
		int[] images = { R.drawable.alert_violet, R.drawable.alert_green, R.drawable.alert_gray };
		// Three taps cycle through the two directions and then cancel, each with its own toast and
		// bell image, and cancelling turns alerts off.
		for (int i = 0; i < 3; i++) {
			touch(bell, MotionEvent.ACTION_DOWN, 0);
			touch(bell, MotionEvent.ACTION_UP, 0);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(images[i], resId(bell));
		}
		assertFalse(setting.getBoolean("setting_enable", true));
		int[] pos = new int[2];
		bbt.findViewById(R.id.button_first + 6).getLocationInWindow(pos);
		// The drop point is station button 6's top in the window plus 2.5% of the screen height,
		// so the drag ends over that station.
		float y = pos[1] + bbt.getResources().getDisplayMetrics().heightPixels * 0.025f;
		touch(bell, MotionEvent.ACTION_DOWN, y);
		bell.performLongClick();
		touch(bell, MotionEvent.ACTION_MOVE, y);
		touch(bell, MotionEvent.ACTION_UP, y);
		assertEquals("6", setting.getString("setting_station", ""));
		assertEquals("提醒站点改为：" + bbt.getResources().getStringArray(R.array.station)[6], ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alertFiresOnceForBusOfChosenDirectionAtChosenStation() throws Exception {
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// With station "3", direction "0" must give no vibration on the default data and direction
		// "1" must give one.
		setting.edit().putBoolean("setting_enable", true).putString("setting_station", "3")
				.putString("setting_direction", "0").commit();
		service.resetAlert();
		service.fetch();
		assertFalse(shadowOf(vibrator).isVibrating());
		setting.edit().putString("setting_direction", "1").commit();
		service.resetAlert();
		service.fetch();
		assertTrue(shadowOf(vibrator).isVibrating());
		// The alert was already given for that bus, so after the vibration is cancelled, another
		// fetch must stay silent.
		vibrator.cancel();
		service.fetch();
		assertFalse(shadowOf(vibrator).isVibrating());
		// resetAlert forgets the alerted bus, so the same bus alerts again.
		service.resetAlert();
		service.fetch();
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void backgroundModeShowsOngoingNotification() {
		setting.edit().putBoolean("setting_enable", true).commit();
		ActivityController<BBT> controller = Robolectric.buildActivity(BBT.class).setup();
		NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
		controller.pause().stop();
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		assertTrue(JPushInterface.getTags().contains("011"));
		assertFalse(JPushInterface.isPushStopped(controller.get()));
	}

	@Test
	public void newVersionAndAnnouncementDialogs() throws Exception {
		BBT bbt = Robolectric.buildActivity(BBT.class).setup().get();
		// The default data must offer both a newer version and a newer announcement, and the
		// version dialog comes first because fetch checks the version first.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() == 2));
		AlertDialog version = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
		assertEquals("有新版本啦!", shadowOf(version).getTitle().toString());
		assertEquals("有新的公告", shadowOf((AlertDialog) ShadowAlertDialog.getShownDialogs().get(1)).getTitle().toString());
		// The neutral button must set notshow in SP.
		version.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle(0);
		assertTrue(bbt.getSharedPreferences("SP", Context.MODE_PRIVATE).getBoolean("notshow", false));
		// With the /bus reply cleared, the next fetch must end in the network-error toast.
		server.set("/bus", null);
		service.fetch();
		assertTrue(Host.waitFor(() -> "网络出错！请检查网络设置".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void menuOpensEachScreenAndQuitFinishesAll() {
		BBT bbt = Robolectric.buildActivity(BBT.class).setup().get();
		int[] items = { R.id.menu_setting, R.id.menu_map, R.id.menu_feedback, R.id.menu_system };
		Class<?>[] screens = { Setting_2.class, Map.class, FeedBack.class, SystemNotice.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(bbt).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(bbt).getNextStartedActivity().getComponent().getClassName());
		}
		shadowOf(bbt).clickMenuItem(R.id.menu_busnoticelist);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.station_button));
		// About is built separately, which shows that quit finishes every registered activity and
		// not only the board.
		About about = Robolectric.buildActivity(About.class).setup().get();
		shadowOf(bbt).clickMenuItem(R.id.menu_quit);
		assertTrue(bbt.isFinishing());
		assertTrue(about.isFinishing());
	}

	@Test
	public void backQuitsOnlyWithAlertsOff() {
		BBT bbt = Robolectric.buildActivity(BBT.class).setup().get();
		// The preference changes after setup, so back must read it at the moment of the key press.
		setting.edit().putBoolean("setting_enable", true).commit();
		bbt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(bbt.isFinishing());
		setting.edit().putBoolean("setting_enable", false).commit();
		bbt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(bbt.isFinishing());
	}
}
