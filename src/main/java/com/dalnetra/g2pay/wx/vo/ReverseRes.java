/*
 * Receives the reply to reversing an order. recall, like every other field here, is a string with
 * only a getter and is filled reflectively.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 撤销返回
 */
public class ReverseRes {
	private String return_code;
	private String return_msg;
	private String result_code;
	private String err_code;
	private String err_code_des;
	private String recall;

	public String getReturn_code() {
		return return_code;
	}

	public String getReturn_msg() {
		return return_msg;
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

	public String getRecall() {
		return recall;
	}
}
