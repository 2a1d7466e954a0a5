/*
 * Serializable pair of a page id and an info id, both nullable Integers so either can be absent.
 */
package com.ixviria.model;

import java.io.Serializable;

public class MainPageMenuInfo implements Serializable {
	private Integer pageId;
	private Integer infoId;

	public MainPageMenuInfo(Integer pageId, Integer infoId) {
		this.pageId = pageId;
		this.infoId = infoId;
	}

	public Integer getPageId() {
		return pageId;
	}

	public Integer getInfoId() {
		return infoId;
	}
}
