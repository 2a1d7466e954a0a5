package com.ixviria.model;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the video list for a client and language and builds Video records holding an id, a
 * title and a YouTube hash. The public download builds the endpoint URL, the private download
 * reads the whole response body as UTF-8, and any network or JSON error is thrown to the caller.
 */
public class Video implements Serializable {
	private int id;
	private String title;
	private String youtubeHash;

	private Video(int id, String title, String youtubeHash) {
		this.id = id;
		this.title = title;
		this.youtubeHash = youtubeHash;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getYoutubeHash() {
		return youtubeHash;
	}

	public static List<Video> download(String url, int clientId, int languageId) throws Exception {
		JSONArray array = new JSONArray(download(url + "/api/getVideos/" + clientId + "/1/" + languageId));
		List<Video> videos = new ArrayList<Video>();
		for (int i = 0, n = array.length(); i < n; i++) {
			JSONObject object = array.getJSONObject(i);
			// A missing key throws a JSONException, which aborts the whole list.
			videos.add(new Video(object.getInt("id"), object.getString("title"), object.getString("youtube_hash")));
		}
		return videos;
	}

	private static String download(String url) throws Exception {
		StringBuffer str = new StringBuffer();
		Reader reader = new InputStreamReader(new BufferedInputStream(new URL(url).openStream()), "UTF-8");
		try {
			for (int ch = reader.read(); ch != -1; ch = reader.read())
				str.append((char)ch);
		}
		finally {
			reader.close();
		}
		return str.toString();
	}
}
