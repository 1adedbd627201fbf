/*
 * Mutable value object for one image set record. It holds string ids and text, five tag id slots
 * each paired with a label slot, int counters, a group of act_id_ fields, comments and a byte
 * liked flag. Each field has a getter and setter pair that stores and returns the value with no
 * checks, so null, negative and empty values pass through unchanged. Two instances are equal only
 * when they have the same class and all 31 fields match. hashCode mixes the same 31 fields, so the
 * two stay consistent, and toString renders every field.
 */
package cn.cyvetia.entities;

public class ImageSetEntity {

	/**
	 * String fields start as null and numeric fields as zero, so two freshly constructed instances
	 * are equal and have the same hash code.
	 */
	private String id = null;
	private int deleted = 0;
	private int power = 0;
	private int create_type = 0;
	private int counts = 0;
	private String act_id = null;
	private String belong_id = null;
	/**
	 * Five fixed tag id slots, each with a matching tag_idN_label field below. Nothing keeps a
	 * slot and its label in step, so setting one leaves the other as it was.
	 */
	private String tag_id1 = null;
	private String tag_id2 = null;
	private String tag_id3 = null;
	private String tag_id4 = null;
	private String tag_id5 = null;
	private int clicks = 0;
	private int likes = 0;
	/**
	 * time1 is kept as a String, so no date format is checked and equality compares the text
	 * exactly as stored.
	 */
	private String time1 = null;
	private String name = null;
	private String image_url = null;
	private String desc1 = null;
	private String content = null;

	/**
	 * The act_id_ fields are stored separately from act_id, so calling setAct_id leaves all five
	 * of them untouched.
	 */
	private String act_id_nickname = null;
	private String act_id_logo_url = null;
	/**
	 * act_id_v is a byte, so a caller holding an int must cast, which keeps only the low eight
	 * bits: 200 is stored as -56.
	 */
	private byte act_id_v = 0;
	private int act_id_user_type = 0;
	private int act_id_attention = 0;

	private int comments = 0;

	private String tag_id1_label = null;
	private String tag_id2_label = null;
	private String tag_id3_label = null;
	private String tag_id4_label = null;
	private String tag_id5_label = null;

	/**
	 * liked is also a byte. hashCode adds it as a sign-extended int, so a stored -1 contributes
	 * -1, not 255.
	 */
	private byte liked = 0;

	public String getId() {
		return id;
	}

	/**
	 * Setters store the argument as given, including null. Because equals and hashCode read every
	 * field, changing any field on an instance already held in a HashSet or used as a HashMap key
	 * leaves it filed under its old hash, and lookups for it then miss.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getCreate_type() {
		return create_type;
	}

	public void setCreate_type(int create_type) {
		this.create_type = create_type;
	}

	public int getCounts() {
		return counts;
	}

	public void setCounts(int counts) {
		this.counts = counts;
	}

	public String getAct_id() {
		return act_id;
	}

	public void setAct_id(String act_id) {
		this.act_id = act_id;
	}

	public String getBelong_id() {
		return belong_id;
	}

	public void setBelong_id(String belong_id) {
		this.belong_id = belong_id;
	}

	public String getTag_id1() {
		return tag_id1;
	}

	public void setTag_id1(String tag_id1) {
		this.tag_id1 = tag_id1;
	}

	public String getTag_id2() {
		return tag_id2;
	}

	public void setTag_id2(String tag_id2) {
		this.tag_id2 = tag_id2;
	}

	public String getTag_id3() {
		return tag_id3;
	}

	public void setTag_id3(String tag_id3) {
		this.tag_id3 = tag_id3;
	}

	public String getTag_id4() {
		return tag_id4;
	}

	public void setTag_id4(String tag_id4) {
		this.tag_id4 = tag_id4;
	}

	public String getTag_id5() {
		return tag_id5;
	}

	public void setTag_id5(String tag_id5) {
		this.tag_id5 = tag_id5;
	}

	public int getClicks() {
		return clicks;
	}

	public void setClicks(int clicks) {
		this.clicks = clicks;
	}

	public int getLikes() {
		return likes;
	}

	/**
	 * likes is an int counter kept apart from the byte liked field; setting one never changes the
	 * other.
	 */
	public void setLikes(int likes) {
		this.likes = likes;
	}

	public String getTime1() {
		return time1;
	}

	public void setTime1(String time1) {
		this.time1 = time1;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getDesc1() {
		return desc1;
	}

	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAct_id_nickname() {
		return act_id_nickname;
	}

	public void setAct_id_nickname(String act_id_nickname) {
		this.act_id_nickname = act_id_nickname;
	}

	public String getAct_id_logo_url() {
		return act_id_logo_url;
	}

	public void setAct_id_logo_url(String act_id_logo_url) {
		this.act_id_logo_url = act_id_logo_url;
	}

	public byte getAct_id_v() {
		return act_id_v;
	}

	public void setAct_id_v(byte act_id_v) {
		this.act_id_v = act_id_v;
	}

	public int getAct_id_user_type() {
		return act_id_user_type;
	}

	public void setAct_id_user_type(int act_id_user_type) {
		this.act_id_user_type = act_id_user_type;
	}

	public int getAct_id_attention() {
		return act_id_attention;
	}

	public void setAct_id_attention(int act_id_attention) {
		this.act_id_attention = act_id_attention;
	}

	public int getComments() {
		return comments;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public String getTag_id1_label() {
		return tag_id1_label;
	}

	public void setTag_id1_label(String tag_id1_label) {
		this.tag_id1_label = tag_id1_label;
	}

	public String getTag_id2_label() {
		return tag_id2_label;
	}

	public void setTag_id2_label(String tag_id2_label) {
		this.tag_id2_label = tag_id2_label;
	}

	public String getTag_id3_label() {
		return tag_id3_label;
	}

	public void setTag_id3_label(String tag_id3_label) {
		this.tag_id3_label = tag_id3_label;
	}

	public String getTag_id4_label() {
		return tag_id4_label;
	}

	public void setTag_id4_label(String tag_id4_label) {
		this.tag_id4_label = tag_id4_label;
	}

	public String getTag_id5_label() {
		return tag_id5_label;
	}

	public void setTag_id5_label(String tag_id5_label) {
		this.tag_id5_label = tag_id5_label;
	}

	public byte getLiked() {
		return liked;
	}

	public void setLiked(byte liked) {
		this.liked = liked;
	}

	@Override
	public int hashCode() {
		// Starts from 1 and, for each of the 31 fields in a fixed alphabetical order, multiplies
		// the running value by 31 and adds that field's contribution. Int arithmetic silently
		// wraps on overflow.
		final int prime = 31;
		int result = 1;
		// A null string contributes 0, so hashing never calls a method on null. With every other
		// field at its default, setting act_id_attention to 5 gives 31 after this step and 31*31 +
		// 5 = 966 after the next, and the remaining 29 steps keep scaling that value.
		result = prime * result + ((act_id == null) ? 0 : act_id.hashCode());
		result = prime * result + act_id_attention;
		// The order of these steps affects the result: swapping two of them changes the hash of
		// most objects, though equality itself is unaffected.
		result = prime * result
				+ ((act_id_logo_url == null) ? 0 : act_id_logo_url.hashCode());
		result = prime * result
				+ ((act_id_nickname == null) ? 0 : act_id_nickname.hashCode());
		result = prime * result + act_id_user_type;
		result = prime * result + act_id_v;
		result = prime * result
				+ ((belong_id == null) ? 0 : belong_id.hashCode());
		result = prime * result + clicks;
		result = prime * result + comments;
		result = prime * result + ((content == null) ? 0 : content.hashCode());
		result = prime * result + counts;
		result = prime * result + create_type;
		result = prime * result + deleted;
		result = prime * result + ((desc1 == null) ? 0 : desc1.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((image_url == null) ? 0 : image_url.hashCode());
		result = prime * result + liked;
		result = prime * result + likes;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + power;
		result = prime * result + ((tag_id1 == null) ? 0 : tag_id1.hashCode());
		result = prime * result
				+ ((tag_id1_label == null) ? 0 : tag_id1_label.hashCode());
		result = prime * result + ((tag_id2 == null) ? 0 : tag_id2.hashCode());
		result = prime * result
				+ ((tag_id2_label == null) ? 0 : tag_id2_label.hashCode());
		result = prime * result + ((tag_id3 == null) ? 0 : tag_id3.hashCode());
		result = prime * result
				+ ((tag_id3_label == null) ? 0 : tag_id3_label.hashCode());
		result = prime * result + ((tag_id4 == null) ? 0 : tag_id4.hashCode());
		result = prime * result
				+ ((tag_id4_label == null) ? 0 : tag_id4_label.hashCode());
		result = prime * result + ((tag_id5 == null) ? 0 : tag_id5.hashCode());
		result = prime * result
				+ ((tag_id5_label == null) ? 0 : tag_id5_label.hashCode());
		result = prime * result + ((time1 == null) ? 0 : time1.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The identity check lets an object equal itself without comparing all 31 fields.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class comparison, not instanceof, means an instance of any subclass never
		// equals an ImageSetEntity, which keeps the relation symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ImageSetEntity other = (ImageSetEntity) obj;
		// Every string field follows this same pattern. Both null counts as a match, and one null
		// against a non-null is a mismatch. Otherwise String.equals decides, so the comparison is
		// case-sensitive and exact.
		if (act_id == null) {
			if (other.act_id != null) {
				return false;
			}
		} else if (!act_id.equals(other.act_id)) {
			return false;
		}
		// Primitive fields are compared with !=. The method returns false at the first differing
		// field, checking in the same alphabetical order that hashCode uses.
		if (act_id_attention != other.act_id_attention) {
			return false;
		}
		if (act_id_logo_url == null) {
			if (other.act_id_logo_url != null) {
				return false;
			}
		} else if (!act_id_logo_url.equals(other.act_id_logo_url)) {
			return false;
		}
		if (act_id_nickname == null) {
			if (other.act_id_nickname != null) {
				return false;
			}
		} else if (!act_id_nickname.equals(other.act_id_nickname)) {
			return false;
		}
		if (act_id_user_type != other.act_id_user_type) {
			return false;
		}
		// The byte fields act_id_v and liked are promoted to int for the comparison, which does
		// not change whether two stored bytes differ.
		if (act_id_v != other.act_id_v) {
			return false;
		}
		if (belong_id == null) {
			if (other.belong_id != null) {
				return false;
			}
		} else if (!belong_id.equals(other.belong_id)) {
			return false;
		}
		if (clicks != other.clicks) {
			return false;
		}
		if (comments != other.comments) {
			return false;
		}
		if (content == null) {
			if (other.content != null) {
				return false;
			}
		} else if (!content.equals(other.content)) {
			return false;
		}
		if (counts != other.counts) {
			return false;
		}
		if (create_type != other.create_type) {
			return false;
		}
		if (deleted != other.deleted) {
			return false;
		}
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
		if (image_url == null) {
			if (other.image_url != null) {
				return false;
			}
		} else if (!image_url.equals(other.image_url)) {
			return false;
		}
		if (liked != other.liked) {
			return false;
		}
		if (likes != other.likes) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (power != other.power) {
			return false;
		}
		if (tag_id1 == null) {
			if (other.tag_id1 != null) {
				return false;
			}
		} else if (!tag_id1.equals(other.tag_id1)) {
			return false;
		}
		if (tag_id1_label == null) {
			if (other.tag_id1_label != null) {
				return false;
			}
		} else if (!tag_id1_label.equals(other.tag_id1_label)) {
			return false;
		}
		if (tag_id2 == null) {
			if (other.tag_id2 != null) {
				return false;
			}
		} else if (!tag_id2.equals(other.tag_id2)) {
			return false;
		}
		if (tag_id2_label == null) {
			if (other.tag_id2_label != null) {
				return false;
			}
		} else if (!tag_id2_label.equals(other.tag_id2_label)) {
			return false;
		}
		if (tag_id3 == null) {
			if (other.tag_id3 != null) {
				return false;
			}
		} else if (!tag_id3.equals(other.tag_id3)) {
			return false;
		}
		if (tag_id3_label == null) {
			if (other.tag_id3_label != null) {
				return false;
			}
		} else if (!tag_id3_label.equals(other.tag_id3_label)) {
			return false;
		}
		if (tag_id4 == null) {
			if (other.tag_id4 != null) {
				return false;
			}
		} else if (!tag_id4.equals(other.tag_id4)) {
			return false;
		}
		if (tag_id4_label == null) {
			if (other.tag_id4_label != null) {
				return false;
			}
		} else if (!tag_id4_label.equals(other.tag_id4_label)) {
			return false;
		}
		if (tag_id5 == null) {
			if (other.tag_id5 != null) {
				return false;
			}
		} else if (!tag_id5.equals(other.tag_id5)) {
			return false;
		}
		if (tag_id5_label == null) {
			if (other.tag_id5_label != null) {
				return false;
			}
		} else if (!tag_id5_label.equals(other.tag_id5_label)) {
			return false;
		}
		if (time1 == null) {
			if (other.time1 != null) {
				return false;
			}
		} else if (!time1.equals(other.time1)) {
			return false;
		}
		// Reached only when all 31 fields matched, the same set hashCode reads, so equal objects
		// always produce equal hash codes.
		return true;
	}

	@Override
	public String toString() {
		// Concatenates every field in declaration order, which differs from the alphabetical order
		// of hashCode and equals. Null strings appear as the word null, and the byte fields print
		// as signed numbers.
		return "ImageSetEntity [id=" + id + ", deleted=" + deleted + ", power="
				+ power + ", create_type=" + create_type + ", counts="
				+ counts + ", act_id=" + act_id + ", belong_id=" + belong_id
				+ ", tag_id1=" + tag_id1 + ", tag_id2=" + tag_id2
				+ ", tag_id3=" + tag_id3 + ", tag_id4=" + tag_id4
				+ ", tag_id5=" + tag_id5 + ", clicks=" + clicks + ", likes="
				+ likes + ", time1=" + time1 + ", name=" + name
				+ ", image_url=" + image_url + ", desc1=" + desc1
				+ ", content=" + content + ", act_id_nickname="
				+ act_id_nickname + ", act_id_logo_url=" + act_id_logo_url
				+ ", act_id_v=" + act_id_v + ", act_id_user_type="
				+ act_id_user_type + ", act_id_attention=" + act_id_attention
				+ ", comments=" + comments + ", tag_id1_label="
				+ tag_id1_label + ", tag_id2_label=" + tag_id2_label
				+ ", tag_id3_label=" + tag_id3_label + ", tag_id4_label="
				+ tag_id4_label + ", tag_id5_label=" + tag_id5_label
				+ ", liked=" + liked + "]";
	}

}
