/*
 * Audio track record holding an id, an audio file name and titles keyed by language id, which
 * setTexts fills.
 */
package com.ixviria.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Music implements Serializable {
	private int id;
	private String audioFile;
	private Map<Integer, String> title;

	public Music(int id, String audioFile) {
		this.id = id;
		this.audioFile = audioFile;
		title = new HashMap<Integer, String>();
	}

	void setTexts(int language, String title) {
		this.title.put(language, title);
	}

	public int getId() {
		return id;
	}

	public String getAudioFile() {
		return audioFile;
	}

	/**
	 * Null when no title was set for that language; calling setTexts again with the same language
	 * replaces the earlier title.
	 */
	public String getTitle(int language) {
		return title.get(language);
	}
}
