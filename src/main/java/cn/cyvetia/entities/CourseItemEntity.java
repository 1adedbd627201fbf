package cn.cyvetia.entities;

import java.util.List;

/**
 * A course with its author and its flat chapter list; tree is the chapter tree the client builds
 * from chapters.
 */
public class CourseItemEntity {

	public UcourseEntity course = null;
	public UserEntity user = null;
	public List<UcourseChapterEntity> chapters = null;
	public CourseChapterTreeItemEntity tree = null;

}
