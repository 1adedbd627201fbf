/*
 * Holds one course as read from the server. It implements Serializable, so it can travel in an
 * Intent extra or a Bundle. No serialVersionUID is declared, so Java derives one from the class
 * shape, and adding or removing a field makes older serialized copies unreadable. Only learning
 * can be changed after parsing.
 */
package cn.cyvetia.entities;

import java.io.Serializable;

/**
 * A course; learning is 1 when the current user is learning it, duration is in seconds.
 */
public class UcourseEntity implements Serializable {

	private String id = null;
	private String name = null;
	private String image_url = null;
	private String detail_url = null;
	private String desc1 = null;
	private String type_id_name = null;
	private String rank_label = null;
	private int chapters = 0;
	private int duration = 0;
	/**
	 * setLearning changes only this field; learnings is a separate int and stays as parsed.
	 */
	private int learning = 0;
	private int learnings = 0;
	private String time1 = null;
	private int create_type = 0;
	private String act_id = null;
	private String belong_id = null;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getDetail_url() {
		return detail_url;
	}

	public String getDesc1() {
		return desc1;
	}

	public String getType_id_name() {
		return type_id_name;
	}

	public String getRank_label() {
		return rank_label;
	}

	public int getChapters() {
		return chapters;
	}

	public int getDuration() {
		return duration;
	}

	public int getLearning() {
		return learning;
	}

	public void setLearning(int learning) {
		this.learning = learning;
	}

	public int getLearnings() {
		return learnings;
	}

	public String getTime1() {
		return time1;
	}

	public int getCreate_type() {
		return create_type;
	}

	public String getAct_id() {
		return act_id;
	}

	public String getBelong_id() {
		return belong_id;
	}

}
