package com.misator.bobantang;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps every activity that registers itself, so that quitting finishes them all at once.
 */
public class ExitApplication {
	private static ExitApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	private ExitApplication() {
	}

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** Finishes every registered activity and forgets them. */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
