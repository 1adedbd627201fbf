/*
 * Holds one place as a name, an address and a coordinate pair. It is built either empty and filled
 * through the setters, or all at once by the four-argument constructor.
 */
package cn.cyvetia.entities;

/**
 * A place offered by the address picker.
 */
public class PoiEntity {

	private String name = null;
	private String address = null;
	private double longitude = 0;
	private double latitude = 0;

	public PoiEntity() {
	}

	/**
	 * Longitude comes before latitude; both are double, so swapping them compiles without error.
	 */
	public PoiEntity(String name, String address, double longitude, double latitude) {
		this.name = name;
		this.address = address;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

}
