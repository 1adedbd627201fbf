package cn.cyvetia.entities;

/**
 * One record of a promotion: who took part, the coins and when.
 */
public class PropagateRecordEntity {

	private String user_id = null;
	private String user_nickname = null;
	private String user_logo_url = null;
	private String coin = null;
	private String desc1 = null;
	private String time1 = null;

	public String getUser_id() {
		return user_id;
	}

	public String getUser_nickname() {
		return user_nickname;
	}

	public String getUser_logo_url() {
		return user_logo_url;
	}

	public String getCoin() {
		return coin;
	}

	public String getDesc1() {
		return desc1;
	}

	public String getTime1() {
		return time1;
	}

}
