/*
 * Adds the client IP and optional start and end times to the shared payment-code parameters. The
 * times are strings that this class does not check.
 */
package com.dalnetra.g2pay.wx.vo;

import com.dalnetra.g2pay.core.vo.ScanPayParam;

/**
 * 微信被扫支付参数
 */
public class WxScanPayParam extends ScanPayParam {
	private String ip;
	private String time_start;
	private String time_expire;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getTime_start() {
		return time_start;
	}

	public void setTime_start(String time_start) {
		this.time_start = time_start;
	}

	public String getTime_expire() {
		return time_expire;
	}

	public void setTime_expire(String time_expire) {
		this.time_expire = time_expire;
	}
}
