/*
 * Holds a WeChat Pay request that charges a customer's payment code. It has setters only, so a
 * serializer reads its fields directly, and the field names double as element names when the
 * request is sent through HttpsRequest.sendPost.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 刷卡支付请求
 */
public class ScanPayReq extends SignAbleObject {
	private String appid;
	/**
	 * This is the code read from the customer, and WxPayTest passes the same 18-digit code for
	 * every charge.
	 */
	private String auth_code;
	private String body;
	private String mch_id;
	private String nonce_str;
	private String out_trade_no;
	private String sdk_version;
	private String spbill_create_ip;
	private String time_expire;
	private String time_start;
	/**
	 * The amount is an int in fen, so it is always serialized, as 0 when unset.
	 */
	private int total_fee;

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setAuth_code(String auth_code) {
		this.auth_code = auth_code;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setMch_id(String mch_id) {
		this.mch_id = mch_id;
	}

	public void setNonce_str(String nonce_str) {
		this.nonce_str = nonce_str;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}

	public void setSdk_version(String sdk_version) {
		this.sdk_version = sdk_version;
	}

	public void setSpbill_create_ip(String spbill_create_ip) {
		this.spbill_create_ip = spbill_create_ip;
	}

	public void setTime_expire(String time_expire) {
		this.time_expire = time_expire;
	}

	public void setTime_start(String time_start) {
		this.time_start = time_start;
	}

	public void setTotal_fee(int total_fee) {
		this.total_fee = total_fee;
	}
}
