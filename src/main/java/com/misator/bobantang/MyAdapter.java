/*
 * Feeds a spinner with one image for each entry of a list of drawable resource ids, shown in the
 * ImageView of the spinner_item layout.
 */
package com.misator.bobantang;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class MyAdapter extends BaseAdapter {
    Context context;
    List<Integer> drawableInt;
 
    public MyAdapter(Context context,List<Integer> drawableInt) {
        this.context = context;
        this.drawableInt = drawableInt;
        }
 
    @Override
    public int getCount() {
        return drawableInt.size();
        }
 
    @Override
    public Object getItem(int position) {
        // Loads the drawable from resources again on each call, using the id stored at that
        // position; getCount and this method both index the same list.
        return this.context.getResources().getDrawable(drawableInt.get(position));
        }
 
    @Override
    public long getItemId(int position) {
        return position;
        }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new spinner_item view on every call and puts the drawable for the position
        // into its spinnerimg view.
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
        if (view != null) {
            ImageView spinnerimg = (ImageView) view.findViewById(R.id.spinnerimg);
            Drawable src = (Drawable) getItem(position);
			spinnerimg.setImageDrawable(src);
        }
        return view;
    }
}
