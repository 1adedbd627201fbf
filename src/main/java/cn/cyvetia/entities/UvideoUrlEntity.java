package cn.cyvetia.entities;

/**
 * The video addresses of a course chapter, high and standard definition.
 */
public class UvideoUrlEntity {

	private String hd = null;
	private String standard = null;

	public String getHd() {
		return hd;
	}

	public String getStandard() {
		return standard;
	}

}
