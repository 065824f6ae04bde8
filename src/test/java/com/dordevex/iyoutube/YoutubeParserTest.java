/*
 * Tests YoutubeParser against a local HttpServer that answers get_video_info with whatever the
 * test put in answer and records the query it was asked. The http.proxy properties route the
 * parser's plain-HTTP requests to that server for the length of one test and are cleared
 * afterwards. Each stream-map test builds its body the way the parser reads it: a form-encoded
 * query string whose url_encoded_fmt_stream_map value is itself a comma-joined, form-encoded list
 * of streams.
 */
package com.dordevex.iyoutube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubeParserTest {

	/**
	 * The id "abc" is what the thumbnail URLs and the asked query must contain.
	 */
	private static final String WATCH = "http://www.youtube.com/watch?v=abc";

	private final YoutubeParser parser = new YoutubeParser();
	private HttpServer server;
	/**
	 * Each test must set this before calling the parser, since the handler reads it on every
	 * request.
	 */
	private String answer;
	/**
	 * Written on the server's thread and read only after the parser's call has returned.
	 */
	private String askedQuery;

	// The video site's get_video_info, reached through the JVM's proxy setting as the parser's URL
	// stays as written.
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/get_video_info", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				askedQuery = exchange.getRequestURI().getQuery();
				byte[] body = answer.getBytes("UTF-8");
				// The body length is known, so the reply is sent with a fixed Content-Length.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		// The chosen port is only known after binding, so it is read back from the server.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		// Cleared so tests that run later in the same JVM connect directly again.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Builds one stream entry: url and type are form-encoded, quality is not, and more is appended
	 * as given so fields such as "&sig=S1" can be added.
	 */
	private static String stream(String url, String quality, String type, String more) throws IOException {
		return "url=" + encode(url) + "&quality=" + quality + "&type=" + encode(type) + more;
	}

	@Test
	public void thumbnailUrlForEachSize() {
		assertEquals("http://img.youtube.com/vi/abc/mqdefault.jpg", parser.getYoutubeThumbnailURL(WATCH, "medium"));
		assertEquals("http://img.youtube.com/vi/abc/hqdefault.jpg", parser.getYoutubeThumbnailURL(WATCH, "high"));
		assertEquals("http://img.youtube.com/vi/abc/maxresdefault.jpg", parser.getYoutubeThumbnailURL(WATCH, "max"));
		// A size with no mapping, such as "huge", falls back to default.jpg.
		assertEquals("http://img.youtube.com/vi/abc/default.jpg", parser.getYoutubeThumbnailURL(WATCH, "huge"));
	}

	@Test
	public void streamUrlsKeepMp4WithSignatureAndSkipOthers() throws IOException {
		// The joined list is encoded once more, being a value inside the outer query string.
		answer = "status=ok&url_encoded_fmt_stream_map=" + encode(
				stream("http://cdn.test/a.mp4?id=1", "medium", "video/mp4; codecs=\"avc1\"", "&sig=S1") + ","
				+ stream("http://cdn.test/b.mp4", "hd720", "video/mp4", "") + ","
				+ stream("http://cdn.test/c.webm", "large", "video/webm", "") + ","
				+ stream("http://cdn.test/d.mp4", "hd1080", "video/mp4", "&stereo3d=1"));

		// Of the four streams, only the mp4s without stereo3d are kept; a's sig S1 ends up
		// appended to its URL as "&signature=S1", c (webm) and d (stereo3d=1) are dropped.
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("medium", "http://cdn.test/a.mp4?id=1&signature=S1");
		expected.put("hd720", "http://cdn.test/b.mp4");
		assertEquals(expected, parser.getYoutubeURL(WATCH));
		assertEquals("video_id=abc", askedQuery);
	}

	@Test
	public void answerWithoutStreamMapGivesEmptyMap() {
		// With no stream map the parser must return an empty map, not null or an exception.
		answer = "status=fail&reason=unknown";

		assertTrue(parser.getYoutubeURL(WATCH).isEmpty());
	}
}
