/*
 * Holds a user's profile as read from the server. It implements Serializable, so it can travel in
 * an Intent extra or a Bundle. Without a declared serialVersionUID, adding or removing a field
 * makes older serialized copies unreadable. Only id and logo_url have setters; every other field
 * stays fixed after parsing.
 */
package cn.cyvetia.entities;

import java.io.Serializable;

/**
 * A user's profile. password is "1" when the account has a password set.
 */
public class UserEntity implements Serializable {

	private String id = null;
	private String username = null;
	private String password = null;
	private String nickname = null;
	private String logo_url = null;
	private int v = 0;
	private int user_type = 0;
	private int sex = 0;
	private String birthday = null;
	private int working_life = 0;
	private String name = null;
	private String address = null;
	private String projects = null;
	private String contact_name = null;
	private String contact_phone = null;
	private String desc1 = null;
	private String show1 = null;
	/**
	 * The int counters default to 0, so a missing value cannot be told apart from a real zero.
	 */
	private int point = 0;
	private int coin = 0;
	private int level = 0;
	private int follows = 0;
	private int followeds = 0;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getNickname() {
		return nickname;
	}

	public String getLogo_url() {
		return logo_url;
	}

	/**
	 * Changes only the stored URL; a copy that was already serialized keeps the old one.
	 */
	public void setLogo_url(String logo_url) {
		this.logo_url = logo_url;
	}

	public int getV() {
		return v;
	}

	public int getUser_type() {
		return user_type;
	}

	public int getSex() {
		return sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getWorking_life() {
		return working_life;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getProjects() {
		return projects;
	}

	public String getContact_name() {
		return contact_name;
	}

	public String getContact_phone() {
		return contact_phone;
	}

	public String getDesc1() {
		return desc1;
	}

	public String getShow1() {
		return show1;
	}

	public int getPoint() {
		return point;
	}

	public int getCoin() {
		return coin;
	}

	public int getLevel() {
		return level;
	}

	public int getFollows() {
		return follows;
	}

	public int getFolloweds() {
		return followeds;
	}

}
