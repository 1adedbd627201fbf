/*
 * Holds one help category as read from the server, with getters only.
 */
package cn.cyvetia.entities;

/**
 * A help category.
 */
public class UhelpTypeEntity {

	private String id = null;
	private String name = null;
	private int highlight = 0;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getHighlight() {
		return highlight;
	}

}
