/*
 * Base for screens that lay guide images over their content once per view id and remember in the
 * "guide" preferences that each was seen. A subclass calls setGuideResourceIds and setRootView
 * during onCreate. onStart then calls addGuideImages, which adds every nonzero image full screen
 * over the window and removes each one on tap while recording the id through setIsGuide. isGuide
 * reads that record, so a stored id suppresses the overlay on later starts. setgallery offers a
 * swipeable variant whose last page records the id, starts the intent kept by setIntent and
 * finishes.
 */
package com.misator.bobantang;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class MapBaseActivity extends Activity {
    private MyGallery mGallery;
    /**
     * Holds a single 0 until setGuideResourceIds replaces it, and zero entries are skipped, so no
     * guide shows by default.
     */
    private int[] guideResourceIds = new int[1];
    /**
     * View id whose guide state is stored; while it is 0 the lookup in addGuideImages finds no
     * view and nothing is added.
     */
    private int rootView = 0;
    private List<ImageView> imageList = new ArrayList<ImageView>();
    private boolean isGuideAdded = false;
    Intent intent;

    @Override
    protected void onStart() {
        super.onStart();
        addGuideImages();// 设置未参观时的提示界面将其覆盖于地图之上
    }

    public void addGuideImages() {

        View view = getWindow().getDecorView().findViewById(rootView);
        // Added once: a later start finds the images still over the window until tapped.
        if (view != null && !isGuide(rootView) && !isGuideAdded) {
            isGuideAdded = true;
            view.getParent();
            // The images go onto the top of the window's view tree, not rootView's parent, so they
            // cover the whole window.
            view = findViewById(android.R.id.content).getRootView();
            if (view instanceof FrameLayout) {
                final FrameLayout frameLayout = (FrameLayout) view;
                for (int i = 0; i < guideResourceIds.length; i++) {

                    if (guideResourceIds[i] != 0) {
                        final ImageView guideImage = new ImageView(this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        guideImage.setLayoutParams(params);
                        guideImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        guideImage.setImageResource(guideResourceIds[i]);
                        guideImage.setOnClickListener(new View.OnClickListener() {
                            // 点击后消失并记录
                            @Override
                            public void onClick(View v) {
                                frameLayout.removeView(guideImage);
                                // Any tap marks this rootView as seen, even while other guide
                                // images are still showing.
                                setIsGuide(rootView);
                            }
                        });
                        frameLayout.addView(guideImage);
                    }
                }
            }
        }
    }

    public void setGuideResourceIds(int[] guideResourceIds) {
        this.guideResourceIds = guideResourceIds;
    }

    public void setRootView(int rootView) {
        this.rootView = rootView;
    }

    // true说明已经参观过，不需要添加参观提示界面了；false则需要添加
    public void setIsGuide(int viewInt) {
        SharedPreferences guide = getSharedPreferences("guide", MODE_PRIVATE);// 私有数据
        SharedPreferences.Editor editor = guide.edit();// 获取编辑器
        // Keyed by the id's decimal string, e.g. id 42 is stored under "42".
        editor.putBoolean("" + viewInt, true);
        editor.commit();// 提交修改
    }

    public Boolean isGuide(int viewInt) {
        SharedPreferences guide = getSharedPreferences("guide", MODE_PRIVATE);// 私有数据
        // Unset ids read false, so the guide keeps appearing until a tap stores true.
        return guide.getBoolean("" + viewInt, false);
    }

    // 画廊式设置
    public void setgallery() {
        mGallery = new MyGallery(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        mGallery.setLayoutParams(params);
        mGallery.setBackgroundColor(Color.WHITE);
        mGallery.setAdapter(new ImageAdapter(this));
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // Only the last page records the guide as seen and leaves via the intent given to
                // setIntent.
                if (arg2 == guideResourceIds.length - 1) {
                    setIsGuide(rootView);
                    MapBaseActivity.this.startActivity(intent);
                    MapBaseActivity.this.finish();
                }
            }
        });
        View view = getWindow().getDecorView().findViewById(rootView);
        if (view != null && !isGuide(rootView)) {
            ViewParent viewParent = view.getParent();
            // Unlike addGuideImages, the gallery is attached to rootView's direct parent, and only
            // when that parent is a FrameLayout.
            if (viewParent instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) viewParent;
                frameLayout.addView(mGallery);
            }
        }
    }

    @Override
    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Same adapter shape as in Init but over guideResourceIds: one full-screen, center-cropped
     * image per position.
     */
    public class ImageAdapter extends BaseAdapter {

        Activity mContent;

        public ImageAdapter(Activity content) {
            mContent = content;
        }

        public int getCount() {
            return guideResourceIds.length;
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
            imageView.setImageResource(guideResourceIds[position]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageList.add(imageView);
            return imageView;
        }
    }
}
