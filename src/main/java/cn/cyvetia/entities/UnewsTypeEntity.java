/*
 * Holds one news category, filled either by reflection or through the two-argument constructor; it
 * has no setters.
 */
package cn.cyvetia.entities;

/**
 * A news category.
 */
public class UnewsTypeEntity {

	private String id = null;
	private String name = null;

	public UnewsTypeEntity() {
	}

	public UnewsTypeEntity(String id, String name) {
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
