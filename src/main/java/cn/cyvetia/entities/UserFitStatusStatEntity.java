/*
 * Holds one nearby user as read from the server, with getters only.
 */
package cn.cyvetia.entities;

/**
 * A user near the current one; distance is in metres.
 */
public class UserFitStatusStatEntity {

	private String user_id = null;
	private String nickname = null;
	private String logo_url = null;
	private int sex = 0;
	private int v = 0;
	private String show1 = null;
	private String address = null;
	/**
	 * A double, so fractions are kept: for example 1500.5 is just over one and a half kilometres.
	 * It stays 0 when absent.
	 */
	private double distance = 0;
	private String update_time = null;

	public String getUser_id() {
		return user_id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public int getSex() {
		return sex;
	}

	public int getV() {
		return v;
	}

	public String getShow1() {
		return show1;
	}

	public String getAddress() {
		return address;
	}

	public double getDistance() {
		return distance;
	}

	public String getUpdate_time() {
		return update_time;
	}

}
