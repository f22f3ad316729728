/*
 * Checks the FeedBack screen. A filled form goes through the bound RefreshService to the server
 * and returns to the board, an empty one only shows a toast, and an unsent draft comes back on the
 * next screen.
 */
package com.misator.bobantang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

	@Test
	public void feedbackReachesTheServer() throws Exception {
		AppServer server = Host.startServer();
		Host.bindService();
		FeedBack feedBack = Robolectric.buildActivity(FeedBack.class).setup().get();
		Host.idle(0);
		((EditText) feedBack.findViewById(R.id.feedback_content)).setText("车太少了");
		((EditText) feedBack.findViewById(R.id.feedback_address)).setText("a@b.example");
		// Menu.FIRST + 1 is the send item; content and address are sent joined, followed by an
		// app-version suffix.
		shadowOf(feedBack).clickMenuItem(Menu.FIRST + 1);
		// Sending runs on a thread of the service, so the test waits for the server to record the
		// feedback.
		assertTrue(Host.waitFor(() -> server.getFeedback().size() == 1));
		assertTrue(server.getFeedback().get(0).startsWith("车太少了a@b.example(应用版本：Android版2.0"));
		assertEquals(BBT.class.getName(), shadowOf(feedBack).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyFeedbackOnlyToasts() {
		Host.bindService();
		FeedBack feedBack = Robolectric.buildActivity(FeedBack.class).setup().get();
		shadowOf(feedBack).clickMenuItem(Menu.FIRST + 1);
		assertEquals("骚年，反馈内容为空，请输入反馈内容~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(feedBack).getNextStartedActivity());
	}

	@Test
	public void draftSurvivesLeavingTheScreen() {
		Host.bindService();
		ActivityController<FeedBack> controller = Robolectric.buildActivity(FeedBack.class).setup();
		((EditText) controller.get().findViewById(R.id.feedback_content)).setText("草稿");
		// The screen is destroyed, not just paused, which shows the draft is kept outside the
		// activity instance.
		controller.pause().stop().destroy();
		FeedBack again = Robolectric.buildActivity(FeedBack.class).setup().get();
		assertEquals("草稿", ((EditText) again.findViewById(R.id.feedback_content)).getText().toString());
	}
}
