package cn.cyvetia.entities;

/**
 * A friend or group join request. user_id is the user who must answer it, apply_id the
 * applicant; apply and group carry the profiles shown for them.
 */
public class ImApplyFriendEntity {

	private String id = null;
	private int apply_type = 0;
	private int phase = 0;
	private String user_id = null;
	private String apply_id = null;
	private UserEntity apply = null;
	private ImGroupEntity group = null;
	private String group_id = null;
	private String apply_desc = null;
	private String result_desc = null;
	private String apply_time = null;

	public String getId() {
		return id;
	}

	public int getApply_type() {
		return apply_type;
	}

	public int getPhase() {
		return phase;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getApply_id() {
		return apply_id;
	}

	public UserEntity getApply() {
		return apply;
	}

	public ImGroupEntity getGroup() {
		return group;
	}

	public String getGroup_id() {
		return group_id;
	}

	public String getApply_desc() {
		return apply_desc;
	}

	public String getResult_desc() {
		return result_desc;
	}

	public String getApply_time() {
		return apply_time;
	}

}
