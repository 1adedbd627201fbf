/*
 * Holds a tag's id and name, with getters only; the no-argument constructor leaves both null.
 */
package cn.cyvetia.entities;

/**
 * A tag of image sets.
 */
public class UtagEntity {

	private String id = null;
	private String name = null;

	public UtagEntity() {
	}

	public UtagEntity(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
