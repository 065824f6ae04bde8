/*
 * Drives VideoViewActivity under Robolectric by firing the VideoView shadow's prepared, completion
 * and error listeners by hand, then checks the messages the UnityPlayer class logged under the tag
 * "Unity", the buffering dialog and the shadow's playback state. Before each test, setUp builds a
 * fully set-up activity with STREAM as its "url" extra. AutoCloseOnComplete is static and outlives
 * a single test, so tearDown puts it back to false. Messages are compared as whole ordered lists,
 * so an extra or reordered message fails a test.
 */
package com.dordevex.iyoutube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoViewActivityTest {

	private static final String STREAM = "http://localhost/videos/abc/medium.mp4";
	/**
	 * Each string is "gameObject.method: message", the form UnitySendMessage logs, so a test can
	 * match the full line.
	 */
	private static final String PLAYING = "IYoutube.OnIYoutubeCallback: MPMoviePlaybackStatePlaying";
	private static final String FINISH = "IYoutube.OnIYoutubeCallback: MPMoviePlaybackStateFinish";
	private static final String STOPPED = "IYoutube.OnIYoutubeCallback: MPMoviePlaybackStateStopped";

	/**
	 * JUnit makes a new instance for each test, so these three fields are fresh each time setUp
	 * runs.
	 */
	private ActivityController<VideoViewActivity> controller;
	private VideoViewActivity activity;
	private ShadowVideoView player;

	@Before
	public void setUp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class).putExtra("url", STREAM);
		controller = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
		activity = controller.get();
		player = shadowOf(activity.videoview);
	}

	@After
	public void tearDown() {
		VideoViewActivity.AutoCloseOnComplete = false;
	}

	// What the Unity stand-in logged, in order.
	private static List<String> unityMessages() {
		// Entries come back in logging order; the exact-list asserts need the log to hold only
		// this test's messages.
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void createLoadsTheUrlExtraAndShowsBuffering() {
		assertEquals(STREAM, player.getVideoURIString());
		assertTrue(activity.pDialog.isShowing());
	}

	@Test
	public void preparedSendsPlayingDismissesDialogAndPlays() {
		// The MediaPlayer argument is null, so this test passes only if the activity's handler
		// does not use it.
		player.getOnPreparedListener().onPrepared(null);

		assertEquals(Arrays.asList(PLAYING), unityMessages());
		assertFalse(activity.pDialog.isShowing());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
	}

	@Test
	public void completionSendsFinishAndClosesOnlyWithAutoClose() {
		// The flag is still false here, so FINISH is sent but the activity stays open.
		player.getOnCompletionListener().onCompletion(null);
		assertFalse(activity.isFinishing());

		// The flag is set after creation, so the completion handler must read it at call time.
		VideoViewActivity.AutoCloseOnComplete = true;
		player.getOnCompletionListener().onCompletion(null);

		// Both completions send FINISH, whether or not the activity closes.
		assertEquals(Arrays.asList(FINISH, FINISH), unityMessages());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroySendsStoppedThenFinishAndDismissesBuffering() {
		// setup() showed the dialog; tearing down must send STOPPED, then FINISH, and dismiss it.
		controller.pause().stop().destroy();

		assertEquals(Arrays.asList(STOPPED, FINISH), unityMessages());
		assertFalse(activity.pDialog.isShowing());
	}

	@Test
	public void errorDismissesDialogAndStops() {
		// A what of 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN.
		player.getOnErrorListener().onError(null, 1, 0);

		assertFalse(activity.pDialog.isShowing());
		assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
	}
}
