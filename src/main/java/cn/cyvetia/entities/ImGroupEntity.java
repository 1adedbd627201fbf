/*
 * Holds a chat group as read from the server. Every field is private with a getter only, so values
 * arrive only by reflection, for example from a JSON mapper, and cannot be changed through this
 * class after parsing.
 */
package cn.cyvetia.entities;

/**
 * A chat group; user_id is its owner, friends its member count.
 */
public class ImGroupEntity {

	private String id = null;
	private String user_id = null;
	private String nickname = null;
	private String logo_url = null;
	private String show1 = null;
	private String desc1 = null;
	private String address = null;
	/**
	 * A count missing from the input stays 0.
	 */
	private int friends = 0;
	private int followeds = 0;

	public String getId() {
		return id;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public String getShow1() {
		return show1;
	}

	public String getDesc1() {
		return desc1;
	}

	public String getAddress() {
		return address;
	}

	public int getFriends() {
		return friends;
	}

	public int getFolloweds() {
		return followeds;
	}

}
