/*
 * Receives a payment-result notification: the reply and result codes plus the merchant and WeChat
 * order numbers, each with a getter only.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 支付结果通知
 */
public class WxPayReturnData {
	private String return_code;
	private String result_code;
	private String out_trade_no;
	private String transaction_id;

	public String getReturn_code() {
		return return_code;
	}

	public String getResult_code() {
		return result_code;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public String getTransaction_id() {
		return transaction_id;
	}
}
