/*
 * Holds a subject category's id and name, with getters only; the no-argument constructor leaves
 * both null.
 */
package cn.cyvetia.entities;

/**
 * A subject category.
 */
public class UsubjectTypeEntity {

	private String id = null;
	private String name = null;

	public UsubjectTypeEntity() {
	}

	public UsubjectTypeEntity(String id, String name) {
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
