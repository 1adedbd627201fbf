package cn.cyvetia.entities;

/**
 * A system notification; content_type 1 is text and 2 an image url in content.
 */
public class NotifyEntity {

	private String name = null;
	private String time1 = null;
	private int content_type = 0;
	private String content = null;
	private int action_type = 0;
	private String action1 = null;

	public String getName() {
		return name;
	}

	public String getTime1() {
		return time1;
	}

	public int getContent_type() {
		return content_type;
	}

	public String getContent() {
		return content;
	}

	public int getAction_type() {
		return action_type;
	}

	public String getAction1() {
		return action1;
	}

}
