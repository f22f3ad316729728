package com.misator.bobantang;

import android.content.Context;
import android.widget.Gallery;

/**
 * The full-screen image Gallery of the tutorial (Init) and the map guides (MapBaseActivity).
 */
@SuppressWarnings("deprecation")
public class MyGallery extends Gallery {

	public MyGallery(Context context) {
		super(context);
	}
}
