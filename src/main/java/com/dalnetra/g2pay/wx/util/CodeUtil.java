/*
 * Holds two fixed lookup tables that map error code strings to human-readable Chinese messages:
 * one for creating pay orders and one for refunds. Both are filled once in the static initializer
 * and then wrapped with commons-collections UnmodifiableMap, so callers can read them but any put
 * or remove throws. A code that is not listed returns null from get. Some codes appear in both
 * tables with different text, so callers must pick the table that matches the API they called.
 */
package com.dalnetra.g2pay.wx.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;

public class CodeUtil {
	public static final Map<String, String> BUILD_PAY_ORDER;
	public static final Map<String, String> REFUND_CODE;

	static {
		Map<String, String> buildPayOrderMap = new HashMap<>();
		buildPayOrderMap.put("NOAUTH", "商户无此接口权限");
		buildPayOrderMap.put("NOTENOUGH", "余额不足");
		buildPayOrderMap.put("ORDERPAID", "商户订单已支付");
		buildPayOrderMap.put("ORDERCLOSED", "订单已关闭");

		buildPayOrderMap.put("SYSTEMERROR", "系统错误");
		buildPayOrderMap.put("APPID_NOT_EXIST", "APPID不存在");
		buildPayOrderMap.put("MCHID_NOT_EXIST", "MCHID不存在");
		buildPayOrderMap.put("APPID_MCHID_NOT_MATCH", "appid和mch_id不匹配");
		buildPayOrderMap.put("LACK_PARAMS", "缺少参数");
		buildPayOrderMap.put("OUT_TRADE_NO_USED", "商户订单号重复");

		buildPayOrderMap.put("SIGNERROR", "参数签名结果不正确");
		buildPayOrderMap.put("XML_FORMAT_ERROR", "XML格式错误");
		buildPayOrderMap.put("REQUIRE_POST_METHOD", "请使用post方法");
		buildPayOrderMap.put("POST_DATA_EMPTY", "post数据为空");
		buildPayOrderMap.put("NOT_UTF8", "编码格式错误");

		
		// Only the wrapper is published; the local HashMap is never exposed, so it cannot change
		// after class initialisation.
		BUILD_PAY_ORDER = UnmodifiableMap.decorate(buildPayOrderMap);

		Map<String, String> refundMap = new HashMap<>();
		// SYSTEMERROR has a different message here than in BUILD_PAY_ORDER, so looking up a refund
		// error in the wrong table gives the wrong text.
		refundMap.put("SYSTEMERROR", "接口返回错误");
		refundMap.put("USER_ACCOUNT_ABNORMAL", "退款请求失败,用户帐号异常或注销");
		refundMap.put("INVALID_TRANSACTIONID", "无效transaction_id");
		refundMap.put("PARAM_ERROR", "参数错误");

		refundMap.put("APPID_NOT_EXIST", "APPID不存在");
		refundMap.put("MCHID_NOT_EXIST", "MCHID不存在");
		refundMap.put("APPID_MCHID_NOT_MATCH", "appid和mch_id不匹配");
		refundMap.put("REQUIRE_POST_METHOD", "请使用post方法");

		refundMap.put("SIGNERROR", "参数签名结果不正确");
		refundMap.put("XML_FORMAT_ERROR", "XML格式错误");
		
		REFUND_CODE = UnmodifiableMap.decorate(refundMap);

	}

}
