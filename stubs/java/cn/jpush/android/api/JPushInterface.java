package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the push client: the push service can't be had here, so it sends nothing. It keeps
 * the tags and the stopped state it is given, and tells them back.
 */
public class JPushInterface {
	private static Set<String> tags = Collections.emptySet();
	private static boolean stopped;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static synchronized void resumePush(Context context) {
		stopped = false;
	}

	public static synchronized void stopPush(Context context) {
		stopped = true;
	}

	public static synchronized boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void setLatestNotifactionNumber(Context context, int maxNum) {
	}

	/** Replaces the tags; the callback, when given, hears 0 (success) with the tags kept. */
	public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
		synchronized (JPushInterface.class) {
			tags = new LinkedHashSet<String>(newTags);
		}
		if (callback != null) {
			callback.gotResult(0, null, getTags());
		}
	}

	public static synchronized Set<String> getTags() {
		return Collections.unmodifiableSet(tags);
	}
}
