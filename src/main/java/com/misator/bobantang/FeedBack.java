/*
 * Collects feedback text and a reply address and sends them to RefreshService over its binder.
 * onStart binds the service and onStop unbinds it; the connection callback stores the LocalBinder
 * that SubmitFeedback needs for transact. onStop also saves both fields and a feedback_write flag
 * in the default preferences, and onCreate restores them when the flag is set. Sending starts from
 * the on-screen button or the added send menu item, and afterwards returns to BBT.
 */
package com.misator.bobantang;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

@SuppressLint("NewApi")
public class FeedBack extends Activity {
	
	private EditText feedback;//存放反馈内容
	private EditText address;//存放回复地址	
	private Button submit;
    
	//服务供应连接
	private ServiceConnection mConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Runs once bindService from onStart connects; until then serviceBinder and mService
			// stay null.
			serviceBinder = (RefreshService.LocalBinder) service;
			mService = serviceBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			
		}
		
	};
	

	private RefreshService mService;

	//服务供应的接口操作
	private RefreshService.LocalBinder serviceBinder;

	private SharedPreferences setting;

	View.OnTouchListener onTouchSubmit = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button button =(Button)v;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				button.setBackgroundResource(R.drawable.buttonshape_pressdown);
				break;
			case MotionEvent.ACTION_UP:
				button.setBackgroundResource(R.drawable.buttonshape);

				SubmitFeedback();
				break;
			}
			// Returning false lets the Button's own touch handling run too; because a Button
			// consumes the press, the following ACTION_UP still reaches this listener and submits.
			return false;
		}
		
	};
    //用于反馈页面的响应

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		if (Build.VERSION.SDK_INT <= 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		else {
			ActionBar actionBar = getActionBar();
			actionBar.setIcon(R.drawable.actionbar_icon);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.activity_feedback);
		
		// Above API 11 the on-screen button is hidden and sending goes through the action-bar item
		// added in onCreateOptionsMenu.
		if (Build.VERSION.SDK_INT > 11) {
			findViewById(R.id.feedback_submit).setVisibility(View.INVISIBLE);
		}
		feedback = (EditText)findViewById(R.id.feedback_content);
		address = (EditText)findViewById(R.id.feedback_address);
		submit = (Button) findViewById(R.id.feedback_submit);
		submit.setOnTouchListener(onTouchSubmit);
		
		//上次所写的反馈信息，返回该页面时原样显示之前写的内容
		setting = PreferenceManager.getDefaultSharedPreferences(this);
		// feedback_write is set by every onStop, so any visit after the first restores the last
		// draft, even one already sent, since the fields are never cleared.
		if (setting.getBoolean("feedback_write", false)) {
			feedback.setText(setting.getString("feedback_content", ""));
			address.setText(setting.getString("feedback_email", ""));
	
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent =new Intent(); 
		intent.setClass(this, RefreshService.class); 
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(mConnection);
		//保存填写地址与反馈内容
		SharedPreferences.Editor editor = setting.edit();
		String content = feedback.getText().toString();
		String email = address.getText().toString();
		editor.putString("feedback_content", content);
		editor.putString("feedback_email", email);
		editor.putBoolean("feedback_write", true);
		editor.commit();
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// The send item uses id Menu.FIRST + 1, which onOptionsItemSelected matches to call
		// SubmitFeedback; it is added before the shared menu is inflated.
		MenuItem item = menu.add(Menu.NONE, Menu.FIRST + 1, 1, "发送").setIcon(
				R.drawable.feedback);
		if (Build.VERSION.SDK_INT >= 11) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		getMenuInflater().inflate(R.menu.activity_bbt, menu);
		//反馈界面不显示刷新按钮
		item = menu.findItem(R.id.menu_refresh);
		item.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			SubmitFeedback();
			break;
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
	
	//发送反馈，并回到BBT页面
	@SuppressLint("Recycle")
	public void SubmitFeedback(){
		String content = feedback.getText().toString();
		String email = address.getText().toString();
		
		// Only a completely empty body is rejected; whitespace passes, and the address may be
		// empty.
		if(content.equals("")){
			Toast.makeText(this,"骚年，反馈内容为空，请输入反馈内容~", Toast.LENGTH_SHORT).show();
		}else{
			//进程间通信的对象
			Parcel inSend=Parcel.obtain();
			PackageManager pm = this.getPackageManager();
			// Stays "0.0" when the package lookup fails.
			String sVersion = "0.0";
			try {
				sVersion = pm.getPackageInfo(this.getPackageName(),0).
						versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Content and address are joined with no separator, then the version and device
			// details follow; example: content "abc" and address "xyz" give "abcxyz(应用版本：Android版"
			// followed by the version.
			inSend.writeString(content+email+"(应用版本：Android版"+sVersion+", "
					+ "设备："+Build.MODEL+"，Android版本："+
					 Build.VERSION.RELEASE+")");
			
			 try {
				// Sends code 1 as a one-way call with no reply parcel, so nothing comes back;
				// serviceBinder must already be set by onServiceConnected, and the parcel is
				// recycled once transact returns.
				serviceBinder.transact(1, inSend, null, IBinder.FLAG_ONEWAY);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			inSend.recycle();
			Intent intent = new Intent(this, BBT.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
		}
	}
	
	
}
