/*
 * Receives the reply to charging a payment code: the reply codes, the error code and its
 * description, and both order identifiers, each readable only through a getter.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 刷卡支付返回
 */
public class ScanPayRes {
	private String return_code;
	private String result_code;
	private String err_code;
	private String err_code_des;
	private String out_trade_no;
	private String transaction_id;

	public String getReturn_code() {
		return return_code;
	}

	public String getResult_code() {
		return result_code;
	}

	public String getErr_code() {
		return err_code;
	}

	public String getErr_code_des() {
		return err_code_des;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public String getTransaction_id() {
		return transaction_id;
	}
}
