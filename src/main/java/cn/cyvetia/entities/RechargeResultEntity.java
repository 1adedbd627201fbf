package cn.cyvetia.entities;

/**
 * An order made by the recharge endpoint: params for Alipay, the other fields for a WeChat pay
 * request.
 */
public class RechargeResultEntity {

	public String params = null;
	public String appid = null;
	public String mch_id = null;
	public String prepay_id = null;
	public String nonce_str = null;
	public String timestamp = null;
	public String package1 = null;
	public String sign = null;

}
