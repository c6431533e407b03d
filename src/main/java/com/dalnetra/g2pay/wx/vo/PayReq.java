/*
 * Holds the signed parameters a client needs to start a WeChat payment.
 */
package com.dalnetra.g2pay.wx.vo;

/**
 * 前端调起支付的参数
 */
public class PayReq extends SignAbleObject {
	private String appId;
	private String nonceStr;
	/**
	 * The field is named packageValue because package is a Java keyword. WxPayTest finds this
	 * value under the key "package", as "prepay_id=" followed by the prepay id.
	 */
	private String packageValue;
	/**
	 * WxPayTest expects "MD5" here for a WEB order.
	 */
	private String signType;
	private String timeStamp;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

	public String getPackageValue() {
		return packageValue;
	}

	public void setPackageValue(String packageValue) {
		this.packageValue = packageValue;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
}
