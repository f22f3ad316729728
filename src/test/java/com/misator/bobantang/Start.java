package com.misator.bobantang;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, the host here: the stand-in server with its data file, Init as
 * the launcher, then the activity it opens, with RefreshService bound as Android would; prints
 * what the screens hold. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.startServer();
		Host.bindService();
		Init init = Robolectric.buildActivity(Init.class).setup().get();
		System.out.println("Init: splash, tutorial after 1.8 s");
		Host.idle(2000);
		init.Enter(null);
		Intent next = shadowOf(init).getNextStartedActivity();
		System.out.println("Init opened " + next.getComponent().getShortClassName());
		BBT bbt = Robolectric.buildActivity(BBT.class, next).setup().get();
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		Host.idle(1500);
		System.out.println("BBT toast: " + ShadowToast.getTextOfLatestToast());
		String[] stations = bbt.getResources().getStringArray(R.array.station);
		for (int i = 0; i < 12; i++) {
			ImageView node = (ImageView) bbt.findViewById(R.id.node_first + i);
			int image = shadowOf(node.getDrawable()).getCreatedFromResId();
			System.out.println(String.format("  [%-6s] %s", ((Button) bbt.findViewById(R.id.button_first + i)).getText(),
					image == R.drawable.node_green ? "bus (green, toward " + stations[11] + ")"
							: image == R.drawable.node_violet ? "bus (violet, toward " + stations[0] + ")" : ""));
		}
		for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
					+ shadowOf((AlertDialog) dialog).getMessage());
		}
	}
}
