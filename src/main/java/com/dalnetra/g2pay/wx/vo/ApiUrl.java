/*
 * Holds the WeChat Pay merchant API endpoints as interface constants, one per operation: unified
 * order creation, card payment, order query, refund, refund query, reverse, bill download and
 * report.
 */
package com.dalnetra.g2pay.wx.vo;

public interface ApiUrl {
	String BUILD_ORDER = "https://api.mch.weixin.qq.com/pay/unifiedorder";
	/**
	 * 刷卡支付接口
	 */
	String PAY_API = "https://api.mch.weixin.qq.com/pay/micropay";
	
	String PAY_QUERY_API = "https://api.mch.weixin.qq.com/pay/orderquery";


	String REFUND_API = "https://api.mch.weixin.qq.com/secapi/pay/refund";

	String REFUND_QUERY_API = "https://api.mch.weixin.qq.com/pay/refundquery";
	
	String REVERSE_API = "https://api.mch.weixin.qq.com/secapi/pay/reverse";
	String DOWNLOAD_BILL_API = "https://api.mch.weixin.qq.com/pay/downloadbill";
	String REPORT_API = "https://api.mch.weixin.qq.com/payitil/report";
}
