/*
 * Shows the latest notice and update information. onCreate starts a thread that reads a notice
 * from a server, strips its JSON wrapper by text replacement and passes the text through a
 * Handler, which puts it into system_created_at on the main thread. It then fills the announcement
 * and version sections from the "SP" preferences when their timestamps are nonzero. The version
 * row opens a download link when the installed version is below 1.2. The options menu moves to
 * other screens without closing this one.
 */
package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class SystemNotice extends Activity {
	/**
	 * Written by the fetch thread; the text reaches the UI through the message bundle, not through
	 * this field.
	 */
	public String msg_notice = "";
	TextView system_created_at;
	/**
	 * Gives press feedback on the download row and opens the download link when the touch is
	 * released; returning true consumes each event so the ACTION_UP arrives.
	 */
	View.OnTouchListener showContent = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			LinearLayout layout = (LinearLayout) v;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				layout.setBackgroundResource(R.color.layout_pressdown);
				break;
			case MotionEvent.ACTION_UP:
				layout.setBackgroundResource(0);
				Download();
				break;
			default:
				break;
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT <= 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			ActionBar actionBar = getActionBar();
			actionBar.setIcon(R.drawable.actionbar_icon);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.activity_system_notice);
		ExitApplication.getInstance().addActivity(this);
		system_created_at = (TextView) findViewById(R.id.system_created_at);
		// The request runs off the main thread, where Android forbids network access. Lines are
		// joined with "\n", so the text keeps a trailing newline.
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(
							"http://203.0.113.1:3000/notice");
					String resultData = "";

					HttpURLConnection urlConn = (HttpURLConnection) url
							.openConnection();

					InputStreamReader in = new InputStreamReader(
							urlConn.getInputStream());
					BufferedReader buffer = new BufferedReader(in);
					String inputLine = null;
					while ((inputLine = buffer.readLine()) != null) {
						resultData += inputLine + "\n";
					}
					Log.v("notice", "1");
					Log.v("notice", resultData);
					// Removes the JSON wrapper as plain text: {"notice":"Bus late"} becomes Bus
					// late followed by the newline. Escapes inside the value stay as they are.
					msg_notice = resultData.replace("{\"notice\":\"", "");
					msg_notice = msg_notice.replace("\"}", "");
					in.close();
					urlConn.disconnect();

					Bundle data = new Bundle();
					data.putString("notice", msg_notice);
					Message msg = new Message();
					msg.setData(data);
					handler_notice.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		// A createdAt of 0, also the default when absent, means no announcement is stored; the
		// value is in seconds, hence the ×1000 for SimpleDateFormat. This date goes into the same
		// view the notice handler writes, so whichever write comes last is shown.
		if (sp.getLong("createdAt", 0) != 0) {
			TextView title = (TextView) findViewById(R.id.system_announce_title);
			String announceTitle = sp.getString("caption", "");
			title.append("：" + announceTitle);

			TextView announce = (TextView) findViewById(R.id.system_announce);
			String announceContent = sp.getString("text", "");
			announce.setText(announceContent);

			TextView createdAt = (TextView) findViewById(R.id.system_created_at);

			SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.CHINA);

			String announceTime = sdf.format(sp.getLong("createdAt", 0) * 1000);

			createdAt.setText(announceTime);

		}
		if (sp.getLong("time", 0) != 0) {
			TextView title = (TextView) findViewById(R.id.system_version_title);
			PackageManager packageManager = getPackageManager();
			try {
				String sVersion = packageManager.getPackageInfo(getPackageName(), 0).versionName;
				// parseFloat accepts a single decimal such as "1.1"; a NumberFormatException from
				// any other form is not caught here.
				Float oldVersion = Float.parseFloat(sVersion);

				String newVersion = "1.1.1";

				// Below 1.2 the title offers the download and the row gets showContent; otherwise
				// it reads as up to date. Both cases show the fixed newVersion string.
				if (oldVersion < 1.2F) {
					title.append("：" + newVersion + "（点击下载）");
					LinearLayout layout = (LinearLayout) findViewById(R.id.system_download);
					layout.setOnTouchListener(showContent);

				} else {
					title.append("：" + newVersion + "（已是最新）");
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			TextView desc = (TextView) findViewById(R.id.system_version);
			// Fallback text when no update description is stored.
			String text = sp.getString("desc", "更新内容异常");
			desc.setText(text);

			TextView time = (TextView) findViewById(R.id.system_time);

			SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日", Locale.CHINA);

			String sTime = sdf.format(new Date(sp.getLong("time", 0) * 1000));

			time.setText(sTime);

		}

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// 将xml文件转为menu
		getMenuInflater().inflate(R.menu.activity_bbt, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_refresh);
		menuItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	Handler handler_notice = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String notice_content = msg.getData().getString("notice");
			Log.v("notice", notice_content);
			system_created_at.setText(notice_content);
		}

	};

	@Override
	protected void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT > 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);

		}
	}

	// 选择菜单中的项
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Unlike the settings screen, these branches leave this activity open, and menu_system
		// starts another copy of it. menu_setting opens Setting on API 11 and below and the
		// fragment-based Setting_2 above.
		switch (item.getItemId()) {

		case android.R.id.home:
			intent = new Intent(this, BBT.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu_system:
			intent = new Intent(this, SystemNotice.class);
			startActivity(intent);
			break;

		case R.id.menu_feedback:
			intent = new Intent(this, FeedBack.class);
			startActivity(intent);
			break;
		case R.id.menu_setting:
			if (Build.VERSION.SDK_INT <= 11) {
				intent = new Intent(this, Setting.class);
			} else {
				intent = new Intent(this, Setting_2.class);
			}
			startActivity(intent);
			break;
		case R.id.menu_quit:
			ExitApplication.getInstance().exit();
			break;
		}
		return false;
	}

	/**
	 * Opens the stored download url, or the fallback, with ACTION_VIEW so another app such as a
	 * browser handles it.
	 */
	public void Download() {
		SharedPreferences sp = getSharedPreferences("SP", MODE_PRIVATE);
		String link = sp.getString("url", "http://download.example");
		Uri uri = Uri.parse(link);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);

	}
}
