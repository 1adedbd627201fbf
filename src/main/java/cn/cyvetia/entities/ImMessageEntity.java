/*
 * Carries one chat message both in memory and as a row of a local content provider table. Every
 * field has a setter, so a message composed on this device can be built by hand and then updated
 * as sending goes on.
 */
package cn.cyvetia.entities;

import android.net.Uri;

/**
 * A chat message, also a row of the local im_message table (URI_MODEL). tag identifies the
 * message on this device, fileEntity is the attachment held as JSON in content.
 */
public class ImMessageEntity {

	/**
	 * Parsed once when the class loads; it shares its authority with MessageEntity.URI_MODEL and
	 * differs only in the last path segment.
	 */
	public static final Uri URI_MODEL = Uri.parse("content://cn.cyvetia.ph.authority.internal/im_message");

	/**
	 * Stays null until setId is called, so before then a message composed on this device is told
	 * apart only by tag.
	 */
	private String id = null;
	private int msg_type = 0;
	private String send_id = null;
	private String receive_id = null;
	private String send_time = null;
	private String content = null;
	private int im_type = 0;
	private String send_logo = null;
	private String receive_logo = null;
	/**
	 * ProcessEntity events carry a tag of the same kind, which is how a progress event is matched
	 * to this message.
	 */
	private String tag = null;
	private int send_status = 0;
	/**
	 * Nothing here keeps this in step with content; each setter changes only its own field.
	 */
	private FileEntity fileEntity = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getMsg_type() {
		return msg_type;
	}

	public void setMsg_type(int msg_type) {
		this.msg_type = msg_type;
	}

	public String getSend_id() {
		return send_id;
	}

	public void setSend_id(String send_id) {
		this.send_id = send_id;
	}

	public String getReceive_id() {
		return receive_id;
	}

	public void setReceive_id(String receive_id) {
		this.receive_id = receive_id;
	}

	public String getSend_time() {
		return send_time;
	}

	public void setSend_time(String send_time) {
		this.send_time = send_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIm_type() {
		return im_type;
	}

	public void setIm_type(int im_type) {
		this.im_type = im_type;
	}

	public String getSend_logo() {
		return send_logo;
	}

	public void setSend_logo(String send_logo) {
		this.send_logo = send_logo;
	}

	public String getReceive_logo() {
		return receive_logo;
	}

	public void setReceive_logo(String receive_logo) {
		this.receive_logo = receive_logo;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getSend_status() {
		return send_status;
	}

	public void setSend_status(int send_status) {
		this.send_status = send_status;
	}

	public FileEntity getFileEntity() {
		return fileEntity;
	}

	public void setFileEntity(FileEntity fileEntity) {
		this.fileEntity = fileEntity;
	}

}
