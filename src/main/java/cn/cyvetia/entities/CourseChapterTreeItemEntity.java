package cn.cyvetia.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the chapter tree of a course: model is its chapter (null for the root) and list its
 * child nodes. The root's children are the top-level chapters, theirs the sub-chapters.
 */
public class CourseChapterTreeItemEntity implements Serializable {

	public UcourseChapterEntity model = null;
	public List<CourseChapterTreeItemEntity> list = new ArrayList<CourseChapterTreeItemEntity>();

	/**
	 * The node in list whose chapter has the given id, or null; only list itself is searched,
	 * not the children of its nodes.
	 */
	public static CourseChapterTreeItemEntity getChapterById(List<CourseChapterTreeItemEntity> list, String id) {
		for (CourseChapterTreeItemEntity node : list) {
			if (node.model != null && id != null && id.equals(node.model.getId())) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Appends a new child node holding the chapter.
	 */
	public void add(UcourseChapterEntity chapter) {
		CourseChapterTreeItemEntity node = new CourseChapterTreeItemEntity();
		node.model = chapter;
		list.add(node);
	}

	/**
	 * Appends the chapter under the child node whose chapter id is parentId; nothing happens when
	 * there is no such node.
	 */
	public void addChild(String parentId, UcourseChapterEntity chapter) {
		CourseChapterTreeItemEntity parent = getChapterById(list, parentId);
		if (parent != null) {
			parent.add(chapter);
		}
	}

}
