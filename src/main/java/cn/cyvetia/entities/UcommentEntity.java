/*
 * Holds one comment. Most fields are read-only, but praises and praised have setters so they can
 * be changed in place. target_type and target_id are the reverse, with setters and no getters.
 */
package cn.cyvetia.entities;

/**
 * A comment; src_id is its author, dest_id_label the nickname of the user it replies to.
 * target_type and target_id are set by the client.
 */
public class UcommentEntity {

	private String id = null;
	private String src_id = null;
	private String src_id_label = null;
	private String logo_url = null;
	private String dest_id_label = null;
	private String content = null;
	private String comment_time = null;
	private int praises = 0;
	private byte praised = 0;
	private int replys = 0;
	private int target_type = 0;
	private String target_id = null;

	public String getId() {
		return id;
	}

	public String getSrc_id() {
		return src_id;
	}

	public String getSrc_id_label() {
		return src_id_label;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public String getDest_id_label() {
		return dest_id_label;
	}

	public String getContent() {
		return content;
	}

	public String getComment_time() {
		return comment_time;
	}

	public int getPraises() {
		return praises;
	}

	/**
	 * Nothing ties this count to praised; changing one leaves the other as it was.
	 */
	public void setPraises(int praises) {
		this.praises = praises;
	}

	public byte getPraised() {
		return praised;
	}

	/**
	 * The parameter is a byte, so a call needs a cast such as setPraised((byte) 1), because Java
	 * does not narrow an int argument in a method call.
	 */
	public void setPraised(byte praised) {
		this.praised = praised;
	}

	public int getReplys() {
		return replys;
	}

	public void setTarget_type(int target_type) {
		this.target_type = target_type;
	}

	public void setTarget_id(String target_id) {
		this.target_id = target_id;
	}

}
