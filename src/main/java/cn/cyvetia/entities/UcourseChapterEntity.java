package cn.cyvetia.entities;

import java.io.Serializable;

/**
 * A chapter of a course; p_id "0" marks a top-level chapter, content of a video chapter is a
 * UvideoUrlEntity as JSON text.
 */
public class UcourseChapterEntity implements Serializable {

	private String id = null;
	private String p_id = null;
	private String course_id = null;
	private int chapter_type = 0;
	private int order1 = 0;
	private String name = null;
	private int duration = 0;
	private String image_url = null;
	private String content = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getP_id() {
		return p_id;
	}

	public String getCourse_id() {
		return course_id;
	}

	public int getChapter_type() {
		return chapter_type;
	}

	public int getOrder1() {
		return order1;
	}

	public String getName() {
		return name;
	}

	public int getDuration() {
		return duration;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getContent() {
		return content;
	}

}
