/*
 * Turns a YouTube watch URL into playable stream URLs and builds thumbnail URLs. getYoutubeURL
 * takes the v query parameter as the video id and fetches the get_video_info response as one
 * string through getStringFromInputStream. It decodes that response as a query string, splits its
 * url_encoded_fmt_stream_map entry on commas and decodes each part again, keeping mp4 streams
 * keyed by quality. getYoutubeThumbnailURL uses the same id extraction and maps a size word
 * through GetYoutubeSizeBySize. Instances hold only constant strings, so one parser can serve many
 * calls.
 */
package com.dordevex.iyoutube;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class YoutubeParser {

	// 定数
	final String kYoutubeEncodedUtilsPre = "http://www.youtube.com/get_video_info?";
	/**
	 * The video id is appended as is, with no encoding.
	 */
	final String kYoutubeInfoURL = "http://www.youtube.com/get_video_info?video_id=";
	final String kYoutubeThumbnailURL = "http://img.youtube.com/vi/%s/%s.jpg"; // http://img.youtube.com/vi/【動画ID】/【サイズ記号】.jpg
	// -- サイズ記号
	// ---- default
	// ---- mqdefault
	// ---- hqdefault
	// ---- maxresdefault
	final String kYoutubeDataURL = "http://gdata.youtube.com/feeds/api/videos/%@?alt=json";
	/**
	 * Sent as the User-Agent header of the info request.
	 */
	final String kUserAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_8_2) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.79 Safari/537.4";


	// youtubeのURLから、ダウンロード可能な動画URLを取得する
	// 返り値：動画品質をキー、動画URLを値とするMap
	// youtubeURL：YoutubeのURL
	public Map<String, String> getYoutubeURL(String youtubeUrl){

		// 返り値準備
		Map<String, String> info=new HashMap<String, String>();

		// Youtube動画IDを取得
		Uri uri = Uri.parse(youtubeUrl);
		// The v parameter is the video id; if it is absent, v is null and the concatenation below
		// appends the text null.
		String v = uri.getQueryParameter("v");

		//  url用意
		String infoUrl=kYoutubeInfoURL + v;

		// Any exception while fetching or parsing is printed and stops the work, so the caller
		// gets the entries added before it or an empty map.
		try {

			URL url = new URL(infoUrl);

			Log.d("licco", url.toString());
			
			// リクエスト
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			
			// リクエストメソッド指定
			urlConnection.setRequestMethod("GET");
			
			// User agent指定
			urlConnection.setRequestProperty ( "User-Agent", kUserAgent );
			
			// 内容取得
			urlConnection.getContentLength();
			// Line breaks are dropped while reading, so the whole response becomes a single query
			// string.
			String response = getStringFromInputStream(urlConnection.getInputStream());  

			// レスポンスをクエリ文字列として解析
			List<NameValuePair> encodedUtils= URLEncodedUtils.parse(new URI(kYoutubeEncodedUtilsPre + response), "UTF-8");

			// URLEncodedUtils parses only the query part of a URI, which is why the prefix is
			// added above; for example a=1&b=2 yields pairs a=1 and b=2, and for a repeated name
			// put keeps the last value.
			Map<String, String> mapEncodedUtils=new HashMap<String, String>();

			for(NameValuePair nvp : encodedUtils){  
				mapEncodedUtils.put(nvp.getName(), nvp.getValue());
			}  

			// 動画URL取得
			String fmtStreamMapString = mapEncodedUtils.get("url_encoded_fmt_stream_map");

			// If the response has no such key, this is null and split throws, which ends in the
			// catch with an empty map.
			String[] fmtStreamMapArray = fmtStreamMapString.split(",");

			// Each comma-separated part is itself a query string of fields such as url, type,
			// quality and sig, decoded with the same prefix trick.
			for (String streamMap : fmtStreamMapArray) {

				// MAP用意
				List<NameValuePair> videoComponents= URLEncodedUtils.parse(new URI(kYoutubeEncodedUtilsPre + streamMap), "UTF-8");
				Map<String, String> videoComponentsEncodedUtils=new HashMap<String, String>(); 


				for(NameValuePair video : videoComponents){  

					Log.d("licco", String.format("Name:%s Value:%s",video.getName(),video.getValue()));
					videoComponentsEncodedUtils.put(video.getName(), video.getValue());
				}      

				// 動画タイプ取得
				String type = videoComponentsEncodedUtils.get("type");
				// A stream is kept only if type contains mp4 past index 0, as in video/mp4 where
				// it sits at index 6; a null type throws and ends parsing.
				String signature = null;
				// Entries that carry a stereo3d field are skipped entirely.
				if(videoComponentsEncodedUtils.get("stereo3d") == null){
					signature = videoComponentsEncodedUtils.get("sig");
					Log.d("licco", String.format("Sig Value:%s",signature));
					
					// 動画URLを取得
					if(signature != null && type.indexOf("mp4")>0){
						String video_url = videoComponentsEncodedUtils.get("url");
						// The sig value is appended as a signature parameter to form the playable
						// URL.
						video_url += "&signature="+signature;
						
						// 動画品質取得
						String video_quality = videoComponentsEncodedUtils.get("quality");

						// Entries without a quality are dropped, and a later entry with the same
						// quality replaces an earlier one.
						if(video_quality != null){
							Log.d("licco", "Found video:" + video_url+">"+ video_quality);
							// 動画URL
							info.put(video_quality, video_url);
						}
						
					}else if(signature == null && type.indexOf("mp4")>0){
						// 動画URLを取得
						String video_url = videoComponentsEncodedUtils.get("url");
						
						// 動画品質取得
						String video_quality = videoComponentsEncodedUtils.get("quality");

						// Unsigned entries keep the url field unchanged, with the same quality
						// rule as the signed branch.
						if(video_quality != null){
							Log.d("licco", "Found video:" + video_url+">"+ video_quality);
							// 動画URL
							info.put(video_quality, video_url);
						}
						
					}
					
				}
				
				
			}

		}catch (Exception e) {
			e.printStackTrace();
		}

		return info;
	}

	// youtubeのサムネ画像を取得
	// 返り値：サムネURL文字列
	// youtubeURL：youtubeのURL
	// size：サムネサイズ(default/medium/high/max)
	public String getYoutubeThumbnailURL(String youtubeURL,String thumbnailSizeString){
		String url=null;

		// Youtube動画IDを取得
		Uri uri = Uri.parse(youtubeURL);
		// Same id extraction as getYoutubeURL; the id and converted size fill the two %s slots, so
		// id abc with medium gives a path ending in vi/abc/mqdefault.jpg.
		String v = uri.getQueryParameter("v");

		// URLを設定
		url = String.format(kYoutubeThumbnailURL, v, GetYoutubeSizeBySize(thumbnailSizeString));

		return url;
	}

	// Youtubeのサイズを指定サイズ文字列からyoutubeのサムネサイズに変換
	// 返り値：サイズ(default/mqdefault/hqdefault/maxresdefault)
	// size：指定サイズ(default/medium/high/max)
	private String GetYoutubeSizeBySize(String size){
		// Unknown size words fall back to default, for example high gives hqdefault; size must not
		// be null because equals is called on it.
		String str="default";

		if(size.equals("default")){
			str="default";
		}else if(size.equals("medium")){
			str="mqdefault";
		}else if(size.equals("high")){
			str="hqdefault";
		}else if(size.equals("max")){
			str="maxresdefault";
		}

		return str;
	}

	// name文字列からpairのvalueを取得
	// 返り値：value文字列
	// pair一覧
	// name文字列
	private static String getValueByName(List<NameValuePair> pairs,String name){ 

		// Returns the value of the first pair whose name matches, or null when none matches or the
		// list is empty.
		String value = null;

		for(NameValuePair nvp : pairs){  
			if(nvp.getName().equals(name)){
				value = nvp.getValue();
				break;
			}
		}      

		return value;
	}

	private static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			// Uses the platform default charset and joins lines with no separators; an IOException
			// is printed and the text read up to that point is returned.
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the reader in finally also closes the wrapped stream, on success and on
			// failure alike.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}
}
