// Stand-in for the video site, which can't be reached here: a small server that answers
// get_video_info for the videos it really holds, and serves them.
// Start: java stubs/youtube/VideoInfoServer.java PORT FOLDER
// Each file FOLDER/ID/QUALITY.EXT (.mp4, .webm or .3gp) is one stream of the video ID. The plug-in's
// URLs stay as written; -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT points them here.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoInfoServer {

	static final Map<String, String> TYPES = new HashMap<>();
	static {
		TYPES.put("mp4", "video/mp4");
		TYPES.put("webm", "video/webm");
		TYPES.put("3gp", "video/3gpp");
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/get_video_info", exchange -> {
			String id = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("video_id=")) {
					id = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
				}
			}
			File[] files = id == null ? null : new File(folder, id).listFiles();
			String body;
			if (files == null) {
				body = "status=fail&reason=" + encode("no video " + id);
			} else {
				Arrays.sort(files);
				List<String> streams = new ArrayList<>();
				for (File file : files) {
					String name = file.getName();
					int dot = name.lastIndexOf('.');
					String type = dot < 0 ? null : TYPES.get(name.substring(dot + 1));
					if (type != null) {
						// Each stream's URL points back to this server on localhost, where the
						// real site gave addresses on its own video hosts, so the plug-in fetches
						// the file from the folder given at start.
						streams.add("url=" + encode("http://localhost:" + port + "/videos/" + id + "/" + name)
								+ "&quality=" + encode(name.substring(0, dot)) + "&type=" + encode(type));
					}
				}
				body = "status=ok&url_encoded_fmt_stream_map=" + encode(String.join(",", streams));
			}
			send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/videos/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring("/videos/".length()));
			if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("Video site stand-in on port " + port + ", videos from " + folder);
	}

	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
