package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**所有对About页面的操作 */
@SuppressLint("NewApi")
public class About extends Activity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature only takes effect before setContentView, so the title is removed
		// here ahead of the layout; newer versions get an action bar whose home icon navigates up
		// instead.
		if (Build.VERSION.SDK_INT <= 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else {
			ActionBar actionBar = getActionBar();
			actionBar.setIcon(R.drawable.actionbar_icon);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.activity_about);
		ExitApplication.getInstance().addActivity(this);
		/*添加版本号*/
		Button NewVersion = (Button)findViewById(R.id.about_new_version);
		String version = this.getString(R.string.about_new_version);
		Float.parseFloat(version);
		NewVersion.setText("2.0.1");
		
		/*点中图片弹出大图*/
		ImageView twodcode = (ImageView)findViewById(R.id.about_twodcode);
		// Returning true claims the whole gesture, so the ACTION_UP that opens the dialog is
		// delivered here; background resource 0 on release clears the pressed colour.
		twodcode.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView layout =(ImageView)v;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					layout.setBackgroundResource(R.color.layout_pressdown);
					break;
				case MotionEvent.ACTION_UP:
					layout.setBackgroundResource(0);
					ShareTwoDCode();
					break;
				}
				
				return true;
			}
		});
		
		/*分享微博*/
		ImageView weibo = (ImageView)findViewById(R.id.about_weibo);
		weibo.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView layout =(ImageView)v;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					layout.setBackgroundResource(R.color.layout_pressdown);
					break;
				case MotionEvent.ACTION_UP:
					layout.setBackgroundResource(0);
					ShareWeibo();
					break;
				}
				return true;
			}
		});
		/*点中版权信息打开网页*/
		TextView html = (TextView)findViewById(R.id.textView2);
		html.setText(Html.fromHtml(
				getString(R.string.about_copyright) + "&nbsp;&nbsp;&nbsp;" 
				+"<a href=\"http://" + getString(R.string.about_website) + "\">"
				+ getString(R.string.about_website) + "</a> "
				));
		
		/*添加版本*/
		TextView version1 = (TextView)findViewById(R.id.about_version);
		PackageManager pm = this.getPackageManager();
		
	         // getPackageInfo only checks that the package is found; the label shown is fixed
	         // text, and if the lookup throws, the label keeps its layout value.
	         try{
	        	 pm.getPackageInfo(this.getPackageName(),0);
	             version1.setText("Android版2.0.1");
	         }catch (PackageManager.NameNotFoundException e) {
	                 e.printStackTrace();
	         }	
	         
	       /*点中检查版本号*/
			try {
				String sv = pm.getPackageInfo(this.getPackageName(),0).versionName;
				float oldVersion  = Float.parseFloat(sv);

				TextView version_title = (TextView) findViewById(R.id.about_check);
				// Example: versionName "1.1" parses to 1.1, below 1.2, so the title gets the
				// download hint and system_download becomes touchable; "2.0" gives 2.0, so the
				// title says it is up to date and that row gets no handler.
				if(oldVersion<1.2f){
					version_title.append("：（点击下载）");
					LinearLayout download = (LinearLayout) findViewById(R.id.system_download);
					View.OnTouchListener DownloadListener = new View.OnTouchListener() {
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
							}
							return true;
						}
					};
					download.setOnTouchListener(DownloadListener);
				}else version_title.append("：（已是最新）");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			
	              
	         
	         /*点中下载*/
	       LinearLayout download = (LinearLayout)findViewById(R.id.about_download);
	       // This handler on about_download is attached whatever the version check found, so that
	       // row can always start Download.
	       View.OnTouchListener DownloadListener = new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					LinearLayout layout =(LinearLayout)v;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						layout.setBackgroundResource(R.color.layout_pressdown);
						break;
					case MotionEvent.ACTION_UP:
						layout.setBackgroundResource(0);
						Download();
						break;
					}
					return true;
				}
			};
			download.setOnTouchListener(DownloadListener);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_bbt, menu);
		//Notice：About界面暂不添加刷新功能
		MenuItem item = menu.findItem(R.id.menu_refresh);
		item.setVisible(false);
		return true;
	}
	
	
	/**
	 * Every branch returns false after acting; home uses FLAG_ACTIVITY_CLEAR_TOP so an existing
	 * BBT in the task comes back with the activities above it finished.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this, BBT.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		    break;
		case R.id.menu_setting:{
			if (android.os.Build.VERSION.SDK_INT <= 11) {
				intent = new Intent(this, Setting.class);
			}else {		
			    intent = new Intent(this, Setting_2.class);		
			}		
			startActivity(intent);	
			break;		
		}								
		case R.id.menu_feedback:
			intent = new Intent(this, FeedBack.class);
			startActivity(intent);
		    break;
		case R.id.menu_system:
			intent = new Intent(this, SystemNotice.class);
			startActivity(intent);
			break;
		case R.id.menu_quit:
			ExitApplication.getInstance().exit();
			break;
		}
		return false; 
	}
	
	
	 /**
	  * Shows dialog_photo_entry inside a bare AlertDialog; the click listener is set on the
	  * inflated view after show, and the final dialog lets that listener cancel it.
	  */
	 public void ShareTwoDCode(){
		 View imgEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_photo_entry, null);
		 final AlertDialog dialog = new AlertDialog.Builder(this).create();// 创建对话框
		 dialog.setView(imgEntryView); // 自定义对话框
		 dialog.show();
		 
		    imgEntryView.setOnClickListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View paramView) {
		            // 点击任意处关闭大图
		        	dialog.cancel();
		        }
		    });
	 }
	 /**
	  * Hands the subject and text strings to whichever app handles a plain-text ACTION_SEND;
	  * FLAG_ACTIVITY_NEW_TASK starts that app in its own task.
	  */
	 public void ShareWeibo(){
		 Intent shareInt = new Intent(Intent.ACTION_SEND);  
	        shareInt.setType("text/plain");  
	        
	        shareInt.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_share_subject));  
	        shareInt.putExtra(Intent.EXTRA_TEXT, getString(R.string.about_share_text));  
	        
	        shareInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        startActivity(shareInt); 
	        
	   }
	 
	 /**
	  * Opens the "url" entry of the private "SP" preferences with ACTION_VIEW, falling back to a
	  * fixed default address when that key was never stored.
	  */
	 public void Download(){
		 SharedPreferences sp = this.getSharedPreferences("SP", MODE_PRIVATE);
	     String url = sp.getString("url","http://transit.example");
		 Uri uri = Uri.parse(url);   
		 Intent it = new Intent(Intent.ACTION_VIEW, uri);
		 startActivity(it);
	 }
}
