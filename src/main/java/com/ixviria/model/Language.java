/*
 * Keeps each language's download state in a gzip-compressed, serialized list stored in the
 * ".languages" file, and refreshes that list from the server. getLanguages(serverUrl, ...) fetches
 * the language list as JSON, copies updated, full and available from the saved list by id, checks
 * the Last-Modified header of each downloaded language's zip to set available, and then saves the
 * list. downloaded records a finished download, and the static checks read only the saved list.
 * Reading turns any Throwable into null, and save ignores write failures.
 */
package com.ixviria.model;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Language implements Serializable {
	private int id;
	private String title;
	private String downloadTitle;
	private long updated;				// -1 = never downloaded
	/**
	 * Set by downloaded: true only when no language in the saved list had been downloaded before
	 * this one.
	 */
	private boolean full;
	/**
	 * True when the server's build is newer than updated; only getLanguages(serverUrl, ...) sets
	 * it.
	 */
	private boolean available;

	public Language(int id, String title, String downloadTitle) {
		this.id = id;
		this.title = title;
		this.downloadTitle = downloadTitle;
		this.updated = -1;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDownloadTitle() {
		return downloadTitle;
	}

	/**
	 * A language needs a download if it was never fetched or if a newer build was found.
	 */
	public boolean isDownloadRequired() {
		return updated == -1 || available;
	}

	// the full build is always requested, regardless of downloadFull
	public String getDownloadUrl(String url, int clientId, boolean downloadFull) {
		return url + "/files/client-" + clientId + "/latest-release-build/audioguide" + "-full" + "-lang-" + id + ".zip";
	}

	public static boolean hasDownloadedLanguage(Context context) {
		// getLanguages returns null when ".languages" is missing or unreadable: none is downloaded
		List<Language> languages = getLanguages(context);
		if (languages == null)
			return false;
		for (Language language : languages)
			if (language.updated != -1)
				return true;
		return false;
	}

	/**
	 * True when no list is saved, or when any saved language was never fetched or has a newer
	 * build; an empty saved list gives false.
	 */
	public static boolean isDownloadRequired(Context context) {
		List<Language> languages = getLanguages(context);
		if (languages == null)
			return true;
		for (Language language : languages)
			if (language.updated == -1 || language.available)
				return true;
		return false;
	}

	public static void removeLanguages(Context context) {
		Database.getFile(context, ".languages").delete();
	}

	@SuppressWarnings("unchecked")
	private static List<Language> getLanguages(Context context) {
		List<Language> languages;
		try {
			ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(Database.getFile(context, ".languages")))));
			try {
				languages = (List<Language>)is.readObject();
			}
			finally {
				is.close();
			}
		}
		catch (Throwable ex) {
			languages = null;
		}
		return languages;
	}

	/**
	 * Network and JSON errors are thrown to the caller before save is reached, so the saved file
	 * changes only when every request succeeds.
	 */
	public static List<Language> getLanguages(String serverUrl, Context context, int clientId) throws Exception {
		String url = serverUrl + "/api/getlang/" + clientId;
		StringBuffer str = new StringBuffer();
		Reader reader = new InputStreamReader(new BufferedInputStream(new URL(url).openStream()), "UTF-8");
		try {
			for (int ch = reader.read(); ch != -1; ch = reader.read())
				str.append((char)ch);
		}
		finally {
			reader.close();
		}
		JSONArray array = new JSONArray(str.toString());
		List<Language> languages = new ArrayList<Language>();
		for (int i = 0, n = array.length(); i < n; i++) {
			JSONObject object = array.getJSONObject(i);
			languages.add(new Language(object.getInt("id"), object.getString("title"), object.getString("download_title")));
		}
		// Entries are matched by id. A server language not yet saved keeps updated at -1, and a
		// saved language the server no longer lists is dropped when the new list is saved.
		List<Language> currents = getLanguages(context);
		if (currents != null)
			for (Language language : languages)
				for (Language current : currents)
					if (language.id == current.id) {
						language.updated = current.updated;
						language.full = current.full;
						language.available = current.available;
						break;
					}
		for (Language language : languages)
			if (language.updated != -1) {
				HttpURLConnection connection = (HttpURLConnection)(new URL(language.getDownloadUrl(serverUrl, clientId, language.full)).openConnection());
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setRequestMethod("GET");
				// Only headers are used. If the header is missing, -1 comes back, so available
				// becomes false for any non-negative updated; for example, updated 1000 and
				// modified 2000 give true.
				long modified = connection.getHeaderFieldDate("Last-Modified", -1);
				connection.disconnect();
				language.available = language.updated < modified;
			}
		save(context, languages);
		return languages;
	}

	public static void downloaded(Context context, int id, long updated) {
		List<Language> languages = getLanguages(context);
		// Without a saved list the downloaded language starts a new one.
		if (languages == null) {
			languages = new ArrayList<Language>();
			languages.add(new Language(id, null, null));
		}
		// Example: if every entry has updated -1, full stays true, so the first language
		// downloaded is marked full and later ones are not.
		boolean full = true;
		// An id not in the list changes nothing but still rewrites the file.
		for (Language language : languages)
			if (language.updated != -1) {
				full = false;
				break;
			}
		for (Language language : languages)
			if (language.id == id) {
				language.updated = updated;
				language.full = full;
				break;
			}
		save(context, languages);
	}

	/**
	 * Replaces the whole file; errors are swallowed, so callers get no sign that the list was not
	 * stored.
	 */
	private static void save(Context context, List<Language> languages) {
		try {
			ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(Database.getFile(context, ".languages")))));
			try {
				os.writeObject(languages);
			}
			finally {
				os.close();
			}
		}
		catch (Throwable ex) {
		}
	}
}
