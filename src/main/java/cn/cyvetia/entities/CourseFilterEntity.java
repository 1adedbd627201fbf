package cn.cyvetia.entities;

import java.util.List;
import java.util.Map;

/**
 * The course filter choices: the type section (its label and its rows of tags) and the other
 * groups, each keyed by its label.
 */
public class CourseFilterEntity {

	public String typeName = null;
	public Map<String, List<CourseTypeEntity>> typeList = null;
	public Map<String, List<CourseTypeEntity>> otherList = null;

}
