/*
 * Mutable value object for a member record with nine fields: string ids and text, two byte fields
 * v and user_type, and an int create_type. Getters and setters store and return values without
 * checks. equals and hashCode both cover all nine fields, so they stay consistent, and toString
 * lists them in declaration order.
 */
package cn.cyvetia.entities;

public class MemberEntity {

	private String id = null;
	/**
	 * v and user_type are bytes, so an int argument must be cast, keeping only its low eight bits.
	 * This user_type is a byte, while ImageSetEntity's act_id_user_type is an int, so copying one
	 * into the other needs no cast but copying back does.
	 */
	private byte v = 0;
	private byte user_type = 0;
	private String user_id = null;
	private int create_type = 0;
	private String nickname = null;
	private String logo_url = null;
	private String desc1 = null;
	private String show1 = null;

	public String getId() {
		return id;
	}

	/**
	 * Because every field feeds equals and hashCode, changing one on an instance stored in a
	 * hash-based collection leaves it under its old hash, and lookups for it then miss.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public byte getV() {
		return v;
	}

	public void setV(byte v) {
		this.v = v;
	}

	public byte getUser_type() {
		return user_type;
	}

	public void setUser_type(byte user_type) {
		this.user_type = user_type;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public int getCreate_type() {
		return create_type;
	}

	public void setCreate_type(int create_type) {
		this.create_type = create_type;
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

	public String getDesc1() {
		return desc1;
	}

	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}

	public String getShow1() {
		return show1;
	}

	public void setShow1(String show1) {
		this.show1 = show1;
	}

	@Override
	public int hashCode() {
		// Same scheme as ImageSetEntity: start at 1, then multiply by 31 and add each field in
		// alphabetical order. With only create_type set to 2, the first step gives 31 + 2 = 33.
		// Each of the eight later steps multiplies by 31, wrapping on overflow.
		final int prime = 31;
		int result = 1;
		result = prime * result + create_type;
		result = prime * result + ((desc1 == null) ? 0 : desc1.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((logo_url == null) ? 0 : logo_url.hashCode());
		result = prime * result + ((nickname == null) ? 0 : nickname.hashCode());
		result = prime * result + ((show1 == null) ? 0 : show1.hashCode());
		result = prime * result + ((user_id == null) ? 0 : user_id.hashCode());
		result = prime * result + user_type;
		result = prime * result + v;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means an instance of any subclass never equals a MemberEntity.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MemberEntity other = (MemberEntity) obj;
		if (create_type != other.create_type) {
			return false;
		}
		// A string field matches when both sides are null or String.equals holds. Primitives
		// compare by value, and the first difference returns false.
		if (desc1 == null) {
			if (other.desc1 != null) {
				return false;
			}
		} else if (!desc1.equals(other.desc1)) {
			return false;
		}
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		if (logo_url == null) {
			if (other.logo_url != null) {
				return false;
			}
		} else if (!logo_url.equals(other.logo_url)) {
			return false;
		}
		if (nickname == null) {
			if (other.nickname != null) {
				return false;
			}
		} else if (!nickname.equals(other.nickname)) {
			return false;
		}
		if (show1 == null) {
			if (other.show1 != null) {
				return false;
			}
		} else if (!show1.equals(other.show1)) {
			return false;
		}
		if (user_id == null) {
			if (other.user_id != null) {
				return false;
			}
		} else if (!user_id.equals(other.user_id)) {
			return false;
		}
		if (user_type != other.user_type) {
			return false;
		}
		if (v != other.v) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "MemberEntity [id=" + id + ", v=" + v + ", user_type="
				+ user_type + ", user_id=" + user_id + ", create_type="
				+ create_type + ", nickname=" + nickname + ", logo_url="
				+ logo_url + ", desc1=" + desc1 + ", show1=" + show1 + "]";
	}

}
