package cn.cyvetia.entities;

/**
 * A file or image attached to a chat message or an image set. path is the local file while it is
 * being sent, percent its upload progress; value1 is the size in bytes or a length in seconds.
 */
public class FileEntity {

	private String name = null;
	private String desc1 = null;
	private String url = null;
	private String path = null;
	private long value1 = 0;
	private int percent = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc1() {
		return desc1;
	}

	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getValue1() {
		return value1;
	}

	public void setValue1(long value1) {
		this.value1 = value1;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

}
