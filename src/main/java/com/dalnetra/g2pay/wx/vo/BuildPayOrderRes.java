/*
 * Receives an order-creation reply. It has getters only, so its fields can only be filled
 * reflectively.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 统一下单返回
 */
public class BuildPayOrderRes {
	private String return_code;
	private String result_code;
	private String err_code;
	private String prepay_id;

	public String getReturn_code() {
		return return_code;
	}

	public String getResult_code() {
		return result_code;
	}

	public String getErr_code() {
		return err_code;
	}

	public String getPrepay_id() {
		return prepay_id;
	}
}
