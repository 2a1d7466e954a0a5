/*
 * Fetches news items or articles as JSON and builds a News record for each one, downloading its
 * thumbnail bytes inside the constructor. Keeping raw bytes instead of a Bitmap keeps the record
 * serializable, and getThumbnail decodes them again on every call. A failure in any request,
 * including one thumbnail, aborts the whole list with an exception.
 */
package com.ixviria.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class News implements Serializable {
	private int id;
	private String title;
	private String description;
	private String text;
	private String hash;
	private byte[] bitmap;

	/**
	 * Blocks on network I/O: the thumbnail URL is read fully into memory before the object exists.
	 */
	private News(int id, String title, String description, String text, String hash, String thumbnail) throws Exception {
		this.id = id;
		this.title = title;
		this.description = description;
		this.text = text;
		this.hash = hash;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		InputStream is = new BufferedInputStream(new URL(thumbnail).openStream());
		try {
			for (int ch = is.read(); ch != -1; ch = is.read())
				os.write(ch);
		}
		finally {
			is.close();
		}
		os.close();
		bitmap = os.toByteArray();
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getText() {
		return text;
	}

	public String getHash() {
		return hash;
	}

	/**
	 * decodeByteArray returns null when the bytes are not a decodable image.
	 */
	public Bitmap getThumbnail() {
		return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
	}

	public static List<News> download(String url, int clientId, int languageId, boolean news) throws Exception {
		JSONArray array = new JSONArray(download(url + "/api/" + (news ? "getNews" : "getArticles") + "/" + clientId + "/1/" + languageId));
		List<News> list = new ArrayList<News>();
		for (int i = 0, n = array.length(); i < n; i++) {
			JSONObject object = array.getJSONObject(i);
			// A missing key makes getString or getInt throw, so no partial list is returned.
			list.add(new News(object.getInt("id"), object.getString("title"), object.getString("description"), object.getString("text"), object.getString("hash"), object.getString("thumbnail")));
		}
		return list;
	}

	private static String download(String url) throws Exception {
		StringBuffer str = new StringBuffer();
		Reader reader = new InputStreamReader(new BufferedInputStream(new URL(url).openStream()), "UTF-8");
		try {
			// Each read returns one char already decoded from UTF-8, and the cast appends it
			// unchanged.
			for (int ch = reader.read(); ch != -1; ch = reader.read())
				str.append((char)ch);
		}
		finally {
			reader.close();
		}
		return str.toString();
	}
}
