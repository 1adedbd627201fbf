package cn.cyvetia.entities;

/**
 * One entry of the API catalogue: p is the path appended to the base URL, e the cache lifetime
 * sent as the data-expires header.
 */
public class ApiInfoEntity {

	private String p = null;
	private int e = 0;

	public String getP() {
		return p;
	}

	public int getE() {
		return e;
	}

}
