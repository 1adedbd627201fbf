package cn.cyvetia.entities;

/**
 * A comment written by the current user, with the title and type of what it comments on.
 */
public class MyCommentEntity {

	private int target_type = 0;
	private String target_id = null;
	private String name = null;
	private String time1 = null;
	private int news_type = 0;
	private String course_id = null;

	public int getTarget_type() {
		return target_type;
	}

	public String getTarget_id() {
		return target_id;
	}

	public String getName() {
		return name;
	}

	public String getTime1() {
		return time1;
	}

	public int getNews_type() {
		return news_type;
	}

	public String getCourse_id() {
		return course_id;
	}

}
