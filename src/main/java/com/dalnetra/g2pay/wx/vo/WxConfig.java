/*
 * Holds WeChat Pay credentials on top of BaseConfig, along with the public, mutable counts and
 * waits that control the payment-code query and reverse loops.
 */
package com.dalnetra.g2pay.wx.vo;

import com.dalnetra.g2pay.core.BaseConfig;

/**
 * 微信支付配置
 */
public class WxConfig extends BaseConfig {
	private static final String SDK_VERSION = "java sdk 1.0";
	private String appID;
	private String mchID;
	private String key;
	/**
	 * 商户PKCS12证书，密码为商户号
	 */
	private byte[] certbytes;
	/**
	 * 被扫支付用户支付中时的查询次数
	 */
	public int payQueryLoopInvokedCount = 3;
	/**
	 * 每次查询前的等待毫秒数
	 */
	public int waitingTimeBeforePayQueryServiceInvoked = 5000;
	/**
	 * 每次撤销前的等待毫秒数
	 */
	public int waitingTimeBeforeReverseServiceInvoked = 5000;

	/**
	 * This is static, so the fixed SDK_VERSION can be read without a configuration instance.
	 */
	public static String getSdkversion() {
		return SDK_VERSION;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getMchID() {
		return mchID;
	}

	public void setMchID(String mchID) {
		this.mchID = mchID;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Returns the stored array itself. WxPayTest hands it, with the merchant number, to
	 * HttpsRequest.init, which opens it as PKCS12.
	 */
	public byte[] getCertbytes() {
		return certbytes;
	}

	public void setCertbytes(byte[] certbytes) {
		this.certbytes = certbytes;
	}
}
