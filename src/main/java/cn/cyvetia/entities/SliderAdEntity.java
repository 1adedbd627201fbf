package cn.cyvetia.entities;

/**
 * A slider banner; target_type says what target_data (JSON text) opens.
 */
public class SliderAdEntity {

	private String image_url = null;
	private int target_type = 0;
	private String target_data = null;

	public String getImage_url() {
		return image_url;
	}

	public int getTarget_type() {
		return target_type;
	}

	public String getTarget_data() {
		return target_data;
	}

}
