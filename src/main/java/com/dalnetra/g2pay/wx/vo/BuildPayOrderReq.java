/*
 * Holds the fields of a WeChat Pay order-creation request. It has setters only, so its fields are
 * read reflectively. When it is sent through HttpsRequest.sendPost, each non-null field becomes an
 * element named exactly like the field, which makes the field names part of the wire format.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 统一下单请求
 */
public class BuildPayOrderReq extends SignAbleObject {
	private String appid;
	private String body;
	private String fee_type;
	private String mch_id;
	private String nonce_str;
	private String notify_url;
	private String openid;
	private String out_trade_no;
	private String spbill_create_ip;
	private String time_start;
	private String time_expire;
	/**
	 * Because this is an int, it is always serialized, as 0 when never set, and the amount is in
	 * fen.
	 */
	private int total_fee;
	private String trade_type;

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setFee_type(String fee_type) {
		this.fee_type = fee_type;
	}

	public void setMch_id(String mch_id) {
		this.mch_id = mch_id;
	}

	public void setNonce_str(String nonce_str) {
		this.nonce_str = nonce_str;
	}

	public void setNotify_url(String notify_url) {
		this.notify_url = notify_url;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}

	public void setSpbill_create_ip(String spbill_create_ip) {
		this.spbill_create_ip = spbill_create_ip;
	}

	public void setTime_start(String time_start) {
		this.time_start = time_start;
	}

	public void setTime_expire(String time_expire) {
		this.time_expire = time_expire;
	}

	public void setTotal_fee(int total_fee) {
		this.total_fee = total_fee;
	}

	public void setTrade_type(String trade_type) {
		this.trade_type = trade_type;
	}
}
