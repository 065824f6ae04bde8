package com.dordevex.iyoutube;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The start: does the Unity game's part, and no more, under Robolectric. The README gives the
 * command line, with the system properties watch, size, quality and autoclose.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		String watch = System.getProperty("watch");
		String quality = System.getProperty("quality");

		YoutubeParser parser = new YoutubeParser();
		Map<String, String> streams = parser.getYoutubeURL(watch);
		System.out.println("Streams: " + streams);
		System.out.println("Thumbnail: " + parser.getYoutubeThumbnailURL(watch, System.getProperty("size")));

		if (!streams.containsKey(quality)) {
			System.out.println("No " + quality + " stream: the player is not started");
			return;
		}
		VideoViewActivity.AutoCloseOnComplete = Boolean.parseBoolean(System.getProperty("autoclose"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class).putExtra("url", streams.get(quality));
		ActivityController<VideoViewActivity> controller = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();

		// The media player's part: the stream is prepared, then plays to its end.
		ShadowVideoView player = shadowOf(controller.get().videoview);
		player.getOnPreparedListener().onPrepared(null);
		player.getOnCompletionListener().onCompletion(null);
		System.out.println("Player finished by itself: " + controller.get().isFinishing());

		controller.pause().stop().destroy();
	}
}
