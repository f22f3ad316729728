/*
 * Scales fixed widths and heights, measured on a 480×854 reference image, to the screen using
 * factors stored in the "screenparameter" preferences. It returns them in a Bundle under
 * "returnintwidth", "returnintheight" and "returnbarheight". Each of three view groups takes its
 * own slice of the size tables.
 */
package com.misator.bobantang;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class ViewParameters {
	// 原图分辨率
	private final static int widthpx = 480;
	private final static int heightpx = 854;

	// 原图顶栏高度
	private final static int barheight = 84;

	// 图片控件参数
	private final static int[] viewwidth = { 75, 41, 330, 114, 96, 240, 240,
			260, 71, 146, 146, 330 };

	/**
	 * viewwidth[i] and viewheight[i] size the same view; indices 0–2 serve group 1, 3–7 group 2
	 * and 8–11 group 3.
	 */
	private final static int[] viewheight = { 72, 50, 68, 64, 72, 37, 37, 84,
			64, 72, 72, 68 };

	/**
	 * Type 1 reads the scalewidth1/scaleheight1 factors and any other type reads the ...2 pair; a
	 * missing factor reads as 0, making every size 0. Casting truncates, so width 75 at scale 1.5
	 * gives 112. A viewnum outside 1–3 returns an empty Bundle.
	 */
	public static Bundle getviewparameters(int viewnum, Context context,
			int type) {
		int[] returnintwidth;
		int[] returnintheight;
		int returnbarheight;

		SharedPreferences screenparameter = context.getSharedPreferences(
				"screenparameter", Context.MODE_PRIVATE);
		Bundle bundle = new Bundle();

		float scalewidth;
		float scaleheight;

		if (type == 1) {
			scalewidth = screenparameter.getFloat("scalewidth1", 0);
			scaleheight = screenparameter.getFloat("scaleheight1", 0);
		} else {
			scalewidth = screenparameter.getFloat("scalewidth2", 0);
			scaleheight = screenparameter.getFloat("scaleheight2", 0);
		}

		switch (viewnum) {
		case 1:
			returnintwidth = new int[] { (int) (viewwidth[0] * scalewidth),
					(int) (viewwidth[1] * scalewidth),
					(int) (viewwidth[2] * scalewidth) };

			returnintheight = new int[] { (int) (viewheight[0] * scaleheight),
					(int) (viewheight[1] * scaleheight),
					(int) (viewheight[2] * scaleheight) };

			// The top bar scales with the height factor: 84 at 1.5 gives 126.
			returnbarheight = (int) (barheight * scaleheight);
			bundle.putIntArray("returnintwidth", returnintwidth);
			bundle.putIntArray("returnintheight", returnintheight);
			bundle.putInt("returnbarheight", returnbarheight);
			break;

		case 2:
			returnintwidth = new int[] { (int) (viewwidth[3] * scalewidth),
					(int) (viewwidth[4] * scalewidth),
					(int) (viewwidth[5] * scalewidth),
					(int) (viewwidth[6] * scalewidth),
					(int) (viewwidth[7] * scalewidth) };

			returnintheight = new int[] { (int) (viewheight[3] * scaleheight),
					(int) (viewheight[4] * scaleheight),
					(int) (viewheight[5] * scaleheight),
					(int) (viewheight[6] * scaleheight),
					(int) (viewheight[7] * scaleheight) };

			returnbarheight = (int) (barheight * scaleheight);
			bundle.putIntArray("returnintwidth", returnintwidth);
			bundle.putIntArray("returnintheight", returnintheight);
			bundle.putInt("returnbarheight", returnbarheight);
			break;

		case 3:
			returnintwidth = new int[] { (int) (viewwidth[8] * scalewidth),
					(int) (viewwidth[9] * scalewidth),
					(int) (viewwidth[10] * scalewidth),
					(int) (viewwidth[11] * scalewidth) };

			returnintheight = new int[] { (int) (viewheight[8] * scaleheight),
					(int) (viewheight[9] * scaleheight),
					(int) (viewheight[10] * scaleheight),
					(int) (viewheight[11] * scaleheight) };

			returnbarheight = (int) (barheight * scaleheight);
			bundle.putIntArray("returnintwidth", returnintwidth);
			bundle.putIntArray("returnintheight", returnintheight);
			bundle.putInt("returnbarheight", returnbarheight);
			break;

		default:
			break;
		}
		return bundle;
	}
}
