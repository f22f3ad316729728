package com.misator.bobantang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AppServer;

/**
 * Does the host's part in tests: starts a stand-in server (left running, so that no late request
 * of the app's threads finds the proxy gone) and points the app's addresses at it
 * through the JVM's proxy setting, and builds RefreshService and hands its binder to bindService,
 * as Android would.
 */
class Host {
	static AppServer startServer() throws Exception {
		AppServer server = new AppServer(0, "stubs/server-data.properties", null).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
		return server;
	}

	static RefreshService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		RefreshService service = Robolectric.buildService(RefreshService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RefreshService.class), service.onBind(null));
		return service;
	}

	/** Runs what is posted, lets the threads that started run for the given time, then what they posted. */
	static void idle(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s, running the main looper, until the condition holds. */
	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
