/*
 * Holds a WeChat Pay refund request with setters only. Its fields are read reflectively, so their
 * names are the wire parameter names.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 退款请求
 */
public class RefundReq extends SignAbleObject {
	private String appid;
	private String mch_id;
	private String nonce_str;
	private String op_user_id;
	private String out_refund_no;
	private String out_trade_no;
	/**
	 * refund_fee and total_fee are ints in fen and are always sent, as 0 when unset. WxPayTest
	 * expects a refund_fee above total_fee to come back as PARAM_ERROR.
	 */
	private int refund_fee;
	private String refund_fee_type;
	private int total_fee;

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setMch_id(String mch_id) {
		this.mch_id = mch_id;
	}

	public void setNonce_str(String nonce_str) {
		this.nonce_str = nonce_str;
	}

	public void setOp_user_id(String op_user_id) {
		this.op_user_id = op_user_id;
	}

	public void setOut_refund_no(String out_refund_no) {
		this.out_refund_no = out_refund_no;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}

	public void setRefund_fee(int refund_fee) {
		this.refund_fee = refund_fee;
	}

	public void setRefund_fee_type(String refund_fee_type) {
		this.refund_fee_type = refund_fee_type;
	}

	public void setTotal_fee(int total_fee) {
		this.total_fee = total_fee;
	}
}
