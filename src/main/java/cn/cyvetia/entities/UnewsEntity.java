/*
 * Holds one news list item as read from the server. Its six fields have getters only, so they are
 * set by reflection and stay fixed afterwards.
 */
package cn.cyvetia.entities;

/**
 * A news item in a list.
 */
public class UnewsEntity {

	private String id = null;
	private String name = null;
	private String desc1 = null;
	private String image_url = null;
	private String time1 = null;
	private int news_type = 0;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc1() {
		return desc1;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getTime1() {
		return time1;
	}

	public int getNews_type() {
		return news_type;
	}

}
