/*
 * Launch screen that keeps two preference stores in step with the installed version, starts
 * RefreshService, and then either shows a swipeable tutorial or moves on to BBT. onCreate wipes
 * each store when its saved app_version differs from the package's versionName. When first_use is
 * unset or true, it also builds a hidden gallery of tutorial images. onStart waits on a worker
 * thread and then either posts to mHandler to reveal that gallery or opens BBT directly. Every
 * exit to BBT reuses the one intent built in onCreate and finishes this activity.
 */
package com.misator.bobantang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class Init extends Activity {

    /**
     * Tutorial pages in display order; the length sets both the adapter's count and which tap
     * leaves, here index 3 of 4.
     */
    private Integer[] imgResId = { R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3, R.drawable.tutorial5};
    private Gallery mGallery;
    private List<ImageView> imageList = new ArrayList<ImageView>();
    /**
     * Built once in onCreate and shared by the last-page tap, the waiting thread and Enter.
     */
    private Intent intent;
    private SharedPreferences setting;
    private static final boolean ENABLE = true;
    /**
     * Created on the main thread in onCreate, so its callback runs there and the waiting thread
     * sends it a message instead of touching the view. It exists only when the tutorial is built.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_init);
        intent = new Intent(this, BBT.class);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String sVersion;
        try {
            sVersion = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without a version name the string "error" is stored and compared instead, so the
            // reset below runs once and then stays stable.
            sVersion = "error";
            e.printStackTrace();
        }

        SharedPreferences sp = getSharedPreferences("SP", Context.MODE_PRIVATE);
        String local_Version = sp.getString("app_version", "0");
        // On a fresh install the default "0" is read, so the file is wiped and stamped; later
        // launches of the same version skip this.
        if (!local_Version.equals(sVersion)) {
            SharedPreferences.Editor edit = sp.edit();
            edit.clear();
            edit.putString("app_version", sVersion);
            edit.commit();
        }

        setting = PreferenceManager.getDefaultSharedPreferences(this);
        // Clearing the default store also drops first_use, which then reads as true, so after each
        // version change the tutorial is shown again.
        if (!setting.getString("app_version", "0").equals(sVersion)) {
            SharedPreferences.Editor et = setting.edit();
            et.clear();
            et.putString("app_version", sVersion);
            et.commit();
        }

        Intent intentr = new Intent();
        intentr.setClass(Init.this, RefreshService.class);
        startService(intentr);
        setting = PreferenceManager.getDefaultSharedPreferences(this);
        if (setting.getBoolean("first_use", true)) {

            // Built only on first use; otherwise mGallery stays null, which the thread in onStart
            // takes as the signal to go straight to BBT.
            this.mGallery = new MyGallery(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            this.mGallery.setLayoutParams(params);
            this.mGallery.setBackgroundColor(getResources().getColor(R.color.init_tutorial));
            this.mGallery.setAdapter(new ImageAdapter(this));
            this.mGallery
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int arg2, long arg3) {
                            // arg2 is the tapped position; with four images only index 3 opens
                            // BBT, and taps on earlier pages do nothing.
                            if (arg2 == imgResId.length - 1) {
                                Init.this.startActivity(intent);
                                Init.this.finish();
                            }
                        }
                    });

            ((RelativeLayout) findViewById(R.id.init_layout))
                    .addView(this.mGallery);
            // Kept hidden until the message sent 1800 ms into onStart makes it visible.
            mGallery.setVisibility(View.INVISIBLE);

            mHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    mGallery.setVisibility(View.VISIBLE);
                    return true;
                }
            });
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Waits 1800 ms off the main thread, then either reveals the tutorial or goes on to BBT,
        // unless the tutorial is already shown or the screen has been left.
        Thread wait_thread = new Thread() {

            @Override
            public void run() {

                super.run();
                try {
                    sleep(1800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (setting.getBoolean("first_use", true)) {

                    // Written before the reveal, so the tutorial is offered on one start only,
                    // even if the user leaves before the last page.
                    setting.edit().putBoolean("first_use", false).commit();

                    Message msg = mHandler.obtainMessage();
                    mHandler.sendMessage(msg);

                } else if (mGallery == null && !isFinishing()) {

                    Init.this.startActivity(intent);
                    Init.this.finish();

                }
            }
        };
        wait_thread.start();
        for (int i = 0; i < imgResId.length; i++) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Supplies one full-screen, center-cropped image per entry of imgResId; getItem and getItemId
     * both return the position itself.
     */
    public class ImageAdapter extends BaseAdapter {

        Activity mContent;

        public ImageAdapter(Activity content) {
            mContent = content;
        }

        public int getCount() {
            return imgResId.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(mContent);
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setImageResource(imgResId[position]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageList.add(imageView);
            return imageView;
        }
    }

    /**
     * Same exit as the last tutorial tap: opens BBT with the shared intent and finishes this
     * screen.
     */
    public void Enter(View view) {
        Init.this.startActivity(intent);
        Init.this.finish();
    }
}
