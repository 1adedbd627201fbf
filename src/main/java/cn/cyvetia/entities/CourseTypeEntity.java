package cn.cyvetia.entities;

/**
 * A course filter tag. type is not in the JSON: the filter screen sets it to the key of the group
 * the tag came from.
 */
public class CourseTypeEntity {

	public String id = null;
	public String name = null;
	public String type = null;

}
