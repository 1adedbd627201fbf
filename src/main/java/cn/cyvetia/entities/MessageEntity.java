/*
 * Holds one conversation summary as a row of a local content provider table. Every field has a
 * setter, so the latest-message fields and the unread count can be rewritten in place without
 * building a new object.
 */
package cn.cyvetia.entities;

import android.net.Uri;

/**
 * A conversation row of the local message table (URI_MODEL); counts is its unread count.
 */
public class MessageEntity {

	/**
	 * Parsed once when the class loads; same authority as ImMessageEntity.URI_MODEL, with the path
	 * segment message instead of im_message.
	 */
	public static final Uri URI_MODEL = Uri.parse("content://cn.cyvetia.ph.authority.internal/message");

	private String id = null;
	private String belong_id = null;
	private String im_id = null;
	private int im_type = 0;
	private String nickname = null;
	private String logo_url = null;
	private String last_nickname = null;
	/**
	 * last_nickname, last_message and last_time each have their own setter, so updating one leaves
	 * the others as they were.
	 */
	private String last_message = null;
	private String last_time = null;
	/**
	 * A plain int with no bound; setCounts stores any value, a negative one included.
	 */
	private int counts = 0;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBelong_id() {
		return belong_id;
	}

	public void setBelong_id(String belong_id) {
		this.belong_id = belong_id;
	}

	public String getIm_id() {
		return im_id;
	}

	public void setIm_id(String im_id) {
		this.im_id = im_id;
	}

	public int getIm_type() {
		return im_type;
	}

	public void setIm_type(int im_type) {
		this.im_type = im_type;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getLogo_url() {
		return logo_url;
	}

	public void setLogo_url(String logo_url) {
		this.logo_url = logo_url;
	}

	public String getLast_nickname() {
		return last_nickname;
	}

	public void setLast_nickname(String last_nickname) {
		this.last_nickname = last_nickname;
	}

	public String getLast_message() {
		return last_message;
	}

	public void setLast_message(String last_message) {
		this.last_message = last_message;
	}

	public String getLast_time() {
		return last_time;
	}

	public void setLast_time(String last_time) {
		this.last_time = last_time;
	}

	public int getCounts() {
		return counts;
	}

	public void setCounts(int counts) {
		this.counts = counts;
	}

}
