/*
 * Record holding an id, a list of image ids with a default image id, and a title, author, date,
 * text and audio file per language id. Loading code fills it through the package-level addImage
 * and setTexts, and the public getters read it.
 */
package com.ixviria.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Piece implements Serializable {
	private int id;
	private List<Integer> images;
	private int defaultImageId;
	private Map<Integer, String> title;
	private Map<Integer, String> author;
	private Map<Integer, String> date;
	private Map<Integer, String> text;
	private Map<Integer, String> audioFile;

	public Piece(int id, int defaultImageId) {
		this.id = id;
		this.defaultImageId = defaultImageId;
		images = new ArrayList<Integer>();
		title = new HashMap<Integer, String>();
		author = new HashMap<Integer, String>();
		date = new HashMap<Integer, String>();
		text = new HashMap<Integer, String>();
		audioFile = new HashMap<Integer, String>();
	}

	/**
	 * Keeps insertion order and allows duplicates.
	 */
	void addImage(int imageId) {
		images.add(imageId);
	}

	/**
	 * All five maps are written together for one language, so they always share the same keys; a
	 * null argument stores null, which a getter cannot tell apart from a missing language.
	 */
	void setTexts(int language, String title, String author, String date, String text, String audioFile) {
		this.title.put(language, title);
		this.author.put(language, author);
		this.date.put(language, date);
		this.text.put(language, text);
		this.audioFile.put(language, audioFile);
	}

	public int getId() {
		return id;
	}

	public int getDefaultImageId() {
		return defaultImageId;
	}

	/**
	 * Returns the live list, so changes made through it change this piece.
	 */
	public List<Integer> getImages() {
		return images;
	}

	public String getTitle(int language) {
		return title.get(language);
	}

	public String getAuthor(int language) {
		return author.get(language);
	}

	public String getDate(int language) {
		return date.get(language);
	}

	public String getText(int language) {
		return text.get(language);
	}

	public String getAudioFile(int language) {
		return audioFile.get(language);
	}
}
