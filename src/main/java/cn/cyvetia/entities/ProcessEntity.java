package cn.cyvetia.entities;

/**
 * Progress event of a message being sent: tag names the message, payload carries the server id or
 * the uploaded file's URL.
 */
public class ProcessEntity {

	private String tag = null;
	private Object payload = null;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

}
