package cn.cyvetia.entities;

/**
 * Progress event of a message being sent: tag names the message, obj1 carries the payload.
 */
public class ProcessEntity {

	private String tag = null;
	private Object obj1 = null;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Object getObj1() {
		return obj1;
	}

	public void setObj1(Object obj1) {
		this.obj1 = obj1;
	}

}
