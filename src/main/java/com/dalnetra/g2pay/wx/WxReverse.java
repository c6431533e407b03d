/*
 * Asks the remote secapi/pay/reverse endpoint to reverse one order, repeating only while the reply
 * requests a recall. doReverseLoop sets the instance flag needRecallReverse and keeps calling
 * doOneReverse. Each call sleeps, builds and signs a ReverseReq with a fresh nonce, posts it and
 * parses a ReverseRes. Its return value and the flag together decide whether the loop ends.
 * Because the flag is instance state, two loops running at once on one WxReverse would overwrite
 * each other's flag.
 */
package com.dalnetra.g2pay.wx;

import com.dalnetra.g2pay.core.util.SignUtil;
import com.dalnetra.g2pay.wx.util.HttpsRequest;
import com.dalnetra.g2pay.wx.util.RandomStringGenerator;
import com.dalnetra.g2pay.wx.vo.ReverseReq;
import com.dalnetra.g2pay.wx.vo.ReverseRes;
import com.dalnetra.g2pay.wx.vo.WxConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WxReverse {
	private static Logger log = LoggerFactory.getLogger(WxReverse.class);
	/**
	 * Written only by doReverseLoop and doOneReverse; still being true after a false return means
	 * another attempt.
	 */
	private boolean needRecallReverse = false;
	/**
	 * run the reverse API.
	 * 
	 * @param outTradeNo
	 * @param config
	 * @param request
	 * @throws Exception
	 */
	public void doReverseLoop(String outTradeNo, WxConfig config, HttpsRequest request) throws Exception {
		// Only a result_code FAIL with recall "Y" leaves this flag true, so the loop retries after
		// another wait.
		needRecallReverse = true;
		// 直到撤销完成或不再需要重试
		while (needRecallReverse) {
			// With result_code FAIL and recall "Y", this returns false with the flag true, so the
			// loop sleeps and posts again; recall "N" returns true and ends it.
			if (doOneReverse(outTradeNo, config, request)) {
				return;
			}
		}

	}


	private boolean doOneReverse(String outTradeNo, WxConfig config, HttpsRequest request) throws Exception {
		Thread.sleep(config.waitingTimeBeforeReverseServiceInvoked);

		ReverseReq reverseReqData = new ReverseReq();
		reverseReqData.setAppid(config.getAppID());
		reverseReqData.setMch_id(config.getMchID());
		String nonce_str = RandomStringGenerator.getRandomStringByLength(32);
		reverseReqData.setNonce_str(nonce_str);
		reverseReqData.setOut_trade_no(outTradeNo);
		reverseReqData.setSdk_version(WxConfig.getSdkversion());
		reverseReqData.setTransaction_id("");
		reverseReqData.doSign(config.getKey());

		String responseStr = request.sendPost("https://api.mch.weixin.qq.com/secapi/pay/reverse", reverseReqData);
		ReverseRes reverseResData = (ReverseRes) SignUtil.getObjectFromXML(responseStr, ReverseRes.class);
		log.info("撤销API返回的数据如下：");
		log.info(responseStr);

		// An unparsable reply clears the flag, so the loop stops without retrying.
		if (reverseResData == null) {
			log.info("支付订单撤销请求逻辑错误，请仔细检测传过去的每一个参数是否合法");
			needRecallReverse = false;
			return false;
		}

		// A return_code of FAIL is final: the flag is cleared and no retry happens.
		if (reverseResData.getReturn_code().equals("FAIL")) {
			log.info("支付订单撤销API系统返回失败，失败信息为：" + reverseResData.getReturn_msg());
			needRecallReverse = false;
			return false;
		} else {
			if (SignUtil.checkIsSignValidFromResponseString(responseStr, config.getKey())) {
				if (reverseResData.getResult_code().equals("FAIL")) {
					log.info("撤销出错，错误码：" + reverseResData.getErr_code() + "     错误信息："
							+ reverseResData.getErr_code_des());
					if (reverseResData.getRecall().equals("Y")) {
						needRecallReverse = true;
						return false;
					} else {
						needRecallReverse = false;
						return true;
					}
				} else {
					// Success leaves the flag untouched, but the true return already ends the
					// loop.
					log.info("支付订单撤销成功");
				    
					return true;
				}

			} else {
				log.error("【支付失败】支付请求API返回的数据签名验证失败，有可能数据被篡改了");
				needRecallReverse = false;
			}

			// This is reached only after a failed signature check has cleared the flag, so false
			// here also stops the loop.
			return false;

		}

	}
	

}
