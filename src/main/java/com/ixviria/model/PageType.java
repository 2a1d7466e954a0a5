/*
 * Page type record holding an id, a type string and titles keyed by language id.
 */
package com.ixviria.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PageType implements Serializable {
	private int id;
	private String type;
	private Map<Integer, String> title;

	public PageType(int id, String type) {
		this.id = id;
		this.type = type;
		title = new HashMap<Integer, String>();
	}

	void setTexts(int language, String title) {
		this.title.put(language, title);
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	/**
	 * Null when no title was set for that language.
	 */
	public String getTitle(int language) {
		return title.get(language);
	}
}
