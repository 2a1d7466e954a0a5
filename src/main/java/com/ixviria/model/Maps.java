/*
 * A map with titles keyed by language id and a list of points of interest. The package-level
 * setTexts and addPoi fill it, and the public getters read it.
 */
package com.ixviria.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Maps implements Serializable {
	private int id;
	private Map<Integer, String> title;
	private List<Poi> pois;

	public Maps(int id) {
		this.id = id;
		title = new HashMap<Integer, String>();
		pois = new ArrayList<Poi>();
	}

	void setTexts(int language, String title) {
		this.title.put(language, title);
	}

	void addPoi(String title, int type, int typeItemId, int coordX, int coordY) {
		pois.add(new Poi(title, type, typeItemId, coordX, coordY));
	}

	public int getId() {
		return id;
	}

	public String getTitle(int language) {
		return title.get(language);
	}

	/**
	 * Returns the live list, so changes made through it change this map.
	 */
	public List<Poi> getPois() {
		return pois;
	}

	/**
	 * Inner non-static class: each Poi keeps a reference to the Maps that created it, which getMap
	 * returns and which is serialized with the Poi.
	 */
	public class Poi implements Serializable {
		private String title;
		private int type;
		private int typeItemId;
		private int coordX;
		private int coordY;

		private Poi(String title, int type, int typeItemId, int coordX, int coordY) {
			this.title = title;
			this.type = type;
			this.typeItemId = typeItemId;
			this.coordX = coordX;
			this.coordY = coordY;
		}

		public String getTitle() {
			return title;
		}

		public int getType() {
			return type;
		}

		public int getTypeItemId() {
			return typeItemId;
		}

		public int getCoordX() {
			return coordX;
		}

		public int getCoordY() {
			return coordY;
		}

		public Maps getMap() {
			return Maps.this;
		}
	}
}
