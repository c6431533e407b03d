/*
 * Receives a refund reply whose three codes have getters only and are filled reflectively.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 退款返回
 */
public class RefundRes {
	private String return_code;
	private String result_code;
	private String err_code;

	public String getReturn_code() {
		return return_code;
	}

	public String getResult_code() {
		return result_code;
	}

	public String getErr_code() {
		return err_code;
	}
}
