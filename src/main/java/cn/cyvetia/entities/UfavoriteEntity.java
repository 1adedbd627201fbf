/*
 * Holds one favorite as read from the server. Every field is read-only except deleted, which can
 * be changed in place.
 */
package cn.cyvetia.entities;

/**
 * A favorite of the current user, with the title and type of its target.
 */
public class UfavoriteEntity {

	private String id = null;
	private int favorite_type = 0;
	private String target_id = null;
	private String name = null;
	private String time1 = null;
	private int news_type = 0;
	private String course_id = null;
	private int deleted = 0;

	public String getId() {
		return id;
	}

	public int getFavorite_type() {
		return favorite_type;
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

	public int getDeleted() {
		return deleted;
	}

	/**
	 * Stores any int; it checks nothing and touches no other field.
	 */
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

}
