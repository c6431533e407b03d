/*
 * Adds WeChat-only order fields to the shared order parameters: the payer's openid, the client IP,
 * and optional start and end times.
 */
package com.dalnetra.g2pay.wx.vo;

import com.dalnetra.g2pay.core.vo.PrePayOrderParam;

/**
 * 微信下单参数
 */
public class WxPrePayOrderParam extends PrePayOrderParam {
	private String openid;
	private String ip;
	/**
	 * The times are plain strings, and nothing in this class checks their format.
	 */
	private String time_start;
	private String time_expire;

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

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
