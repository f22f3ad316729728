/*
 * Robolectric tests for the SystemNotice and About screens. The notice test starts the server and
 * writes cached announcement and version fields into the "SP" preferences before the activity is
 * built, so they are read on creation. It then checks the prefixed title, the text and the version
 * line, and waits for the created-at line, which is filled in later. The About test stores a
 * download url first, then taps the share, code and download views and checks the intents and
 * dialog that follow.
 */
package com.misator.bobantang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoticeAboutTest {

	/**
	 * Sends a DOWN and then an UP at (1, 1) through dispatchTouchEvent, so a view that reacts to
	 * touch events, and not only to performClick, sees a whole tap.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static String text(SystemNotice notice, int id) {
		return ((TextView) notice.findViewById(id)).getText().toString();
	}

	@Test
	public void noticeShowsServerNoticeAndCachedAnnouncementAndVersion() throws Exception {
		Host.startServer();
		// These values have to be committed before the activity is built, since it reads them
		// while it is being set up.
		RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
				.putLong("createdAt", 1765000000).putString("caption", "校巴时间调整").putString("text", "周末加班")
				.putLong("time", 1765000000).putString("desc", "新地图").commit();
		SystemNotice notice = Robolectric.buildActivity(SystemNotice.class).setup().get();
		assertEquals("公告：校巴时间调整", text(notice, R.id.system_announce_title));
		assertEquals("周末加班", text(notice, R.id.system_announce));
		assertEquals("新地图", text(notice, R.id.system_version));
		assertEquals("最新版本：1.1.1（已是最新）", text(notice, R.id.system_version_title));
		// Waits, because this line changes only after setup has returned.
		assertTrue(Host.waitFor(() -> text(notice, R.id.system_created_at).equals("校巴今天正常运行\n")));
	}

	@Test
	public void aboutSharesEnlargesCodeAndDownloads() {
		// The url is stored before About is built; the download tap below must open ACTION_VIEW
		// with exactly this value.
		RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
				.putString("url", "http://bobantang.example/download").commit();
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals("Android版2.0.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		// A tap on the weibo view must start an ACTION_SEND carrying the about_share_text string.
		tap(about.findViewById(R.id.about_weibo));
		Intent share = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(about.getString(R.string.about_share_text), share.getStringExtra(Intent.EXTRA_TEXT));
		// A tap on the code image must show a dialog.
		tap(about.findViewById(R.id.about_twodcode));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		tap(about.findViewById(R.id.about_download));
		Intent download = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://bobantang.example/download", download.getDataString());
	}
}
