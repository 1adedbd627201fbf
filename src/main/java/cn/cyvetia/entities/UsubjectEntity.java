/*
 * Holds one subject as read from the server. power and deleted are the only fields with setters,
 * so they are the ones that can be changed in place. The author's profile is flattened into the
 * act_id_ fields. create_type, act_id and belong_id match the trio in UcourseEntity and
 * PropagateAssistantEntity.
 */
package cn.cyvetia.entities;

/**
 * A subject (topic), with the nickname, logo and verified flag of its author.
 */
public class UsubjectEntity {

	private String id = null;
	private String name = null;
	private String content = null;
	private String time1 = null;
	private int replys = 0;
	private int clicks = 0;
	private int power = 0;
	private int deleted = 0;
	private int create_type = 0;
	private String act_id = null;
	private String belong_id = null;
	private String act_id_nickname = null;
	private String act_id_logo_url = null;
	private int act_id_v = 0;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}

	public String getTime1() {
		return time1;
	}

	public int getReplys() {
		return replys;
	}

	public int getClicks() {
		return clicks;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getDeleted() {
		return deleted;
	}

	/**
	 * Stores any int and changes no other field.
	 */
	public void setDeleted(int deleted) {
		this.deleted = deleted;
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

	public String getAct_id_nickname() {
		return act_id_nickname;
	}

	public String getAct_id_logo_url() {
		return act_id_logo_url;
	}

	public int getAct_id_v() {
		return act_id_v;
	}

}
