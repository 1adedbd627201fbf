/*
 * Holds a promotion as read from the server. Every field has a getter only, so values arrive by
 * reflection and cannot be changed through this class after parsing. The author's profile is
 * flattened into the author_ fields rather than held as a UserEntity.
 */
package cn.cyvetia.entities;

/**
 * A promotion paid in coins, with the nickname, logo, signature and verified flag of its author.
 */
public class PropagateAssistantEntity {

	private String id = null;
	private String name = null;
	private String desc1 = null;
	private String content = null;
	private String url = null;
	private String image_url = null;
	/**
	 * An int here, while PropagateRecordEntity keeps its coin as a String.
	 */
	private int coin = 0;
	private int limit1 = 0;
	private int interval1 = 0;
	private int closed = 0;
	private int paused = 0;
	private String time1 = null;
	private int create_type = 0;
	private String act_id = null;
	/**
	 * create_type, act_id and belong_id form the same trio found in UcourseEntity and
	 * UsubjectEntity.
	 */
	private String belong_id = null;
	private String author_nickname = null;
	private String author_logo_url = null;
	private String author_show1 = null;
	/**
	 * Stays 0 when absent from the input.
	 */
	private int author_v = 0;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc1() {
		return desc1;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	public String getImage_url() {
		return image_url;
	}

	public int getCoin() {
		return coin;
	}

	public int getLimit1() {
		return limit1;
	}

	public int getInterval1() {
		return interval1;
	}

	public int getClosed() {
		return closed;
	}

	public int getPaused() {
		return paused;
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

	public String getAuthor_nickname() {
		return author_nickname;
	}

	public String getAuthor_logo_url() {
		return author_logo_url;
	}

	public String getAuthor_show1() {
		return author_show1;
	}

	public int getAuthor_v() {
		return author_v;
	}

}
