package com.ant.liao;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the GifView library (not served by any registry): it shows the drawable it is
 * given as a still image, which is what the bus board needs; no frames are animated.
 */
public class GifView extends ImageView {

	public enum GifImageType {
		SYNC_DECODER
	}

	public GifView(Context context) {
		super(context);
	}

	/** The stand-in decodes nothing itself, so every type shows the image the same way. */
	public void setGifImageType(GifImageType type) {
	}

	/** Shows the GIF resource; the stand-in draws its first frame. */
	public void setGifImage(int resId) {
		setImageResource(resId);
	}
}
