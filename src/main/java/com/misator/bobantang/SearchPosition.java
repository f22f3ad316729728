package com.misator.bobantang;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The named places of one map, read from assets/places.csv (lines of map number, name, x, y in
 * map coordinates; see Change).
 */
public class SearchPosition {
	private final List<String> names = new ArrayList<String>();
	private final List<double[]> points = new ArrayList<double[]>();

	public SearchPosition(Context context, int mapnum) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open("places.csv"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(",");
				if (fields.length == 4 && fields[0].equals(Integer.toString(mapnum))) {
					names.add(fields[1]);
					points.add(new double[] { Double.parseDouble(fields[2]), Double.parseDouble(fields[3]) });
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The names that hold the typed text, each once, or null when none does. */
	public ArrayList<String> pregetName(String text) {
		ArrayList<String> result = new ArrayList<String>();
		for (String name : names) {
			if (text.length() > 0 && name.contains(text) && !result.contains(name)) {
				result.add(name);
			}
		}
		return result.isEmpty() ? null : result;
	}

	/** The map coordinates of the first place with this name, or null. */
	public double[] getposition(String name) {
		int index = names.indexOf(name);
		return index < 0 ? null : points.get(index);
	}

	/** "num", how many places have this name, and the map coordinates of each under "0", "1", ... */
	public Bundle getposition2(String name) {
		Bundle bundle = new Bundle();
		int num = 0;
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).equals(name)) {
				bundle.putDoubleArray(Integer.toString(num++), points.get(i));
			}
		}
		bundle.putInt("num", num);
		return bundle;
	}
}
