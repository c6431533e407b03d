/*
 * Holds a WeChat Pay order-query request with setters only, so a serializer reads its fields
 * directly. ReverseReq extends it unchanged, so any field added here also goes into every reverse
 * request.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 支付订单查询请求
 */
public class PayQueryReq extends SignAbleObject {
	private String appid;
	private String mch_id;
	private String nonce_str;
	private String out_trade_no;
	private String sdk_version;
	private String transaction_id;

	public void setAppid(String appid) {
		this.appid = appid;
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

	public void setTransaction_id(String transaction_id) {
		this.transaction_id = transaction_id;
	}
}
