/*
 * Polls the remote pay/orderquery endpoint for one merchant order number and reports whether it
 * found the order paid. doPayQueryLoop calls doOnePayQuery up to a set number of times and stops
 * at the first true. Each attempt sleeps for the configured wait, builds a PayQueryReq with a
 * fresh 32-character nonce, signs it with the merchant key, posts it and parses the XML reply into
 * a PayQueryRes. It then checks return_code, the response signature, result_code and trade_state
 * in that order. Only a verified trade_state of SUCCESS calls payBack.paySuccess and returns true.
 */
package com.dalnetra.g2pay.wx;

import com.dalnetra.g2pay.core.PayBackBuiness;
import com.dalnetra.g2pay.core.util.SignUtil;
import com.dalnetra.g2pay.wx.util.HttpsRequest;
import com.dalnetra.g2pay.wx.util.RandomStringGenerator;
import com.dalnetra.g2pay.wx.vo.PayQueryReq;
import com.dalnetra.g2pay.wx.vo.PayQueryRes;
import com.dalnetra.g2pay.wx.vo.WxConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WxQuery {
	private static Logger log = LoggerFactory.getLogger(WxQuery.class);

	/**
	 * 逐条进入PAYQUERY
	 * 
	 * @param loopCount
	 * @param outTradeNo
	 * @param config
	 * @param request
	 * @param payBack
	 * @return 查询到支付成功时为true
	 * @throws Exception
	 */
	public boolean doPayQueryLoop(int loopCount, String outTradeNo, WxConfig config, HttpsRequest request,
			PayBackBuiness payBack) throws Exception {
		// A count of 0 still runs one query, while a negative count skips the loop and returns
		// false; with loopCount 3 and replies not-paid, not-paid, paid, three queries run and the
		// callback fires once.
		if (loopCount == 0) {
			loopCount = 1;
		}
		for (int i = 0; i < loopCount; i++) {
			boolean result = doOnePayQuery(outTradeNo, config, request,payBack);
			//如果成功了 就不再查询了
			if (result) {
				return true;
			}
		}
		return false;

	}

	/**
	 * 
	 * @param outTradeNo
	 * @param config
	 * @param request
	 * @param payBack
	 * @throws Exception
	 */
	private boolean doOnePayQuery(String outTradeNo, WxConfig config, HttpsRequest request, PayBackBuiness payBack)
			throws Exception {
		// The sleep comes before every attempt, including the first, so three attempts wait at
		// least three times waitingTimeBeforePayQueryServiceInvoked.
		Thread.sleep(config.waitingTimeBeforePayQueryServiceInvoked);

		PayQueryReq scanPayQueryReqData = new PayQueryReq();
		scanPayQueryReqData.setAppid(config.getAppID());
		scanPayQueryReqData.setMch_id(config.getMchID());
		String nonce_str = RandomStringGenerator.getRandomStringByLength(32);
		scanPayQueryReqData.setNonce_str(nonce_str);
		scanPayQueryReqData.setOut_trade_no(outTradeNo);
		scanPayQueryReqData.setSdk_version(WxConfig.getSdkversion());
		// transaction_id is left empty, so the order is looked up by out_trade_no alone.
		scanPayQueryReqData.setTransaction_id("");
		scanPayQueryReqData.doSign(config.getKey());

		String payQueryServiceResponseString = request.sendPost("https://api.mch.weixin.qq.com/pay/orderquery",
				scanPayQueryReqData);

		PayQueryRes queryResData = (PayQueryRes) SignUtil.getObjectFromXML(payQueryServiceResponseString,
				PayQueryRes.class);

		log.info("支付订单查询API返回的数据如下：");
		log.info(payQueryServiceResponseString);

		// A reply that cannot be parsed, or has no return_code, counts as a failed attempt rather
		// than an exception, so the loop goes on to the next try.
		if (queryResData == null || queryResData.getReturn_code() == null) {
			log.info("支付订单查询请求逻辑错误，请仔细检测传过去的每一个参数是否合法");
			return false;
		}

		if (queryResData.getReturn_code().equals("FAIL")) {
			log.info("支付订单查询API系统返回失败，失败信息为：" + queryResData.getReturn_msg());
			return false;
		} else {
			// The raw response string is checked against the merchant key before any result field
			// is trusted; a bad signature counts as not paid.
			if (SignUtil.checkIsSignValidFromResponseString(payQueryServiceResponseString, config.getKey())) {
				if (queryResData.getResult_code().equals("SUCCESS")) {
					String transID = queryResData.getTransaction_id();
					if (queryResData.getTrade_state().equals("SUCCESS")) {
						// The order number echoed in the reply replaces the caller's value before
						// it is passed to the callback; any exception from paySuccess escapes
						// doPayQueryLoop.
						outTradeNo = queryResData.getOut_trade_no();
						// 支付成功，执行回调函数
						payBack.paySuccess(outTradeNo, transID);
						log.info("查询到订单支付成功");
						return true;
					} else {
						log.info("查询到订单支付不成功");
						return false;
					}

				} else {
					log.info("查询出错，错误码：" + queryResData.getErr_code() + "     错误信息：" + queryResData.getErr_code_des());

					return false;
				}
			} else {
				log.error("【支付失败】支付请求API返回的数据签名验证失败，有可能数据被篡改了");

				return false;
			}

		}

	}
}
