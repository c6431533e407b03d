/*
 * Implements the Pay contract against the remote merchant pay API. Each outgoing call fills a
 * request object from the shared WxConfig and the caller's parameters, adds a fresh 32-character
 * nonce, signs it with the config key, posts it through the HttpsRequest field and parses the XML
 * reply into a BaseReturnObject. buildPayOrder, refund and scanPay all read that field, so
 * setRequest has to run before them. payBackBuiness handles the server's payment notification.
 * When scanPay's first reply is not a plain success, it hands off to WxQuery polling and WxReverse
 * cancellation and reports outcomes through the PayBackBuiness callback.
 */
package com.dalnetra.g2pay.wx;

import com.dalnetra.g2pay.core.Pay;
import com.dalnetra.g2pay.core.PayBackBuiness;
import com.dalnetra.g2pay.core.util.HttpUtil;
import com.dalnetra.g2pay.core.util.SignUtil;
import com.dalnetra.g2pay.core.vo.BaseReturnObject;
import com.dalnetra.g2pay.core.vo.ClientType;
import com.dalnetra.g2pay.core.vo.PrePayOrderParam;
import com.dalnetra.g2pay.core.vo.RefundParam;
import com.dalnetra.g2pay.core.vo.ScanPayParam;
import com.dalnetra.g2pay.wx.util.CodeUtil;
import com.dalnetra.g2pay.wx.util.HttpsRequest;
import com.dalnetra.g2pay.wx.util.RandomStringGenerator;
import com.dalnetra.g2pay.wx.vo.BuildPayOrderReq;
import com.dalnetra.g2pay.wx.vo.BuildPayOrderRes;
import com.dalnetra.g2pay.wx.vo.PayReq;
import com.dalnetra.g2pay.wx.vo.RefundReq;
import com.dalnetra.g2pay.wx.vo.RefundRes;
import com.dalnetra.g2pay.wx.vo.ScanPayReq;
import com.dalnetra.g2pay.wx.vo.ScanPayRes;
import com.dalnetra.g2pay.wx.vo.SignAbleObject;
import com.dalnetra.g2pay.wx.vo.WxConfig;
import com.dalnetra.g2pay.wx.vo.WxPayReturnData;
import com.dalnetra.g2pay.wx.vo.WxPrePayOrderParam;
import com.dalnetra.g2pay.wx.vo.WxScanPayParam;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class WxPay implements Pay {
	/**
	 * Holds the app id, merchant id and signing key; set once by the constructor and read by every
	 * call.
	 */
	private WxConfig config = null;
	/**
	 * Transport shared by all outgoing calls; it stays null until setRequest runs, and scanPay
	 * also passes it on to WxQuery and WxReverse.
	 */
	private HttpsRequest request = null;
	public HttpsRequest getRequest() {
		return request;
	}
	/**
	 * Call this before buildPayOrder, refund or scanPay; each of them calls sendPost on this field
	 * without a null check.
	 */
	public void setRequest(HttpsRequest request) {
		this.request = request;
	}
	
	public WxPay(WxConfig config){
		this.config = config;
	}
	/**
	 * Places a unified order and, on success, turns the returned prepay id into the signed
	 * parameter map a client needs to start payment. param must be a WxPrePayOrderParam or the
	 * cast throws ClassCastException. The currency is fixed to CNY.
	 */
	public BaseReturnObject buildPayOrder(PrePayOrderParam param,ClientType clientType) throws Exception{
		WxPrePayOrderParam wxparam = (WxPrePayOrderParam) param;
		BuildPayOrderReq req = new BuildPayOrderReq();
		req.setAppid(config.getAppID());
		req.setBody(wxparam.getBody());
		req.setFee_type("CNY");
		req.setMch_id(config.getMchID());
		String nonceStr = RandomStringGenerator.getRandomStringByLength(32);
		req.setNonce_str(nonceStr);
		req.setNotify_url(wxparam.getNotify_url());
		req.setOpenid(wxparam.getOpenid());
		req.setOut_trade_no(wxparam.getOut_trade_no());
		req.setSpbill_create_ip(wxparam.getIp());

		req.setTime_start(wxparam.getTime_start());
		req.setTime_expire(wxparam.getTime_expire());

		req.setTotal_fee(wxparam.getTotal_fee());
		// WEB and WAP both map to JSAPI, APP maps to APP, and every other client type falls to
		// NATIVE.
		switch (clientType) {
		case WEB:
			req.setTrade_type("JSAPI");
			break;
		case WAP:
			req.setTrade_type("JSAPI");
			break;
		case APP:
			req.setTrade_type("APP");
			break;
		default:
			req.setTrade_type("NATIVE");
			break;
		}
		
		// Signing comes after every field is set, so the signature is computed with all values in
		// place.
		req.doSign(config.getKey());
		
		// obj starts empty and gets exactly one code and message pair from whichever branch below
		// runs.
		BaseReturnObject obj = new BaseReturnObject();
		String responseStr = request
				.sendPost("https://api.mch.weixin.qq.com/pay/unifiedorder", req);
		log.info("统一下单返回数据如下：");
		log.info(responseStr);
		BuildPayOrderRes buildPayOrderResData = (BuildPayOrderRes) SignUtil
				.getObjectFromXML(responseStr, BuildPayOrderRes.class);
		// Success needs both return_code and result_code to equal SUCCESS, ignoring case; a null
		// parse result short-circuits before any getter is called.
		if (buildPayOrderResData == null
				|| !buildPayOrderResData.getReturn_code().equalsIgnoreCase(
						"SUCCESS")
				|| !buildPayOrderResData.getResult_code().equalsIgnoreCase(
						"SUCCESS")) {
			log.info("统一下单失败");
			// With no err_code there is nothing to look up, so the generic UNKNOW_FAILD code is
			// returned; otherwise err_code is passed through and its message comes from the
			// CodeUtil.BUILD_PAY_ORDER table.
			if (buildPayOrderResData == null
					|| buildPayOrderResData.getErr_code() == null) {
				log.info("未知失败");
				obj.setReturn_code("UNKNOW_FAILD");
				obj.setReturn_msg("未知失败");
			} else {
				obj.setReturn_code(buildPayOrderResData.getErr_code());
				obj.setReturn_msg(CodeUtil.BUILD_PAY_ORDER
						.get(buildPayOrderResData.getErr_code()));
			}
		} else {
			// A new nonce is drawn for the client-side payment parameters, separate from the one
			// sent in the order request.
			nonceStr = RandomStringGenerator.getRandomStringByLength(32);
			PayReq payReq = new PayReq();
			payReq.setAppId(config.getAppID());
			payReq.setNonceStr(nonceStr);
			payReq.setPackageValue("prepay_id="
					+ buildPayOrderResData.getPrepay_id());
			payReq.setSignType("MD5");
			// The timestamp is in whole seconds; for example 1700000123456 ms becomes 1700000123.
			payReq.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000));
			// payReq is signed before toMap copies its fields, and its sign is exposed to web
			// clients below as paySign.
			payReq.doSign(config.getKey(), true);

			obj.setReturn_code("SUCCESS");
			obj.setReturn_msg("支付订单创建成功");
			Map<String, String> map = SignUtil.toMap(payReq);
			// For WEB and WAP the map mirrors payReq's fields, but packageValue is renamed to
			// package, whose value is prepay_id= followed by the prepay id, and signType and
			// paySign are added.
			switch (clientType) {
			case WEB:
				map.put("signType", payReq.getSignType());
				map.remove("packageValue");
				map.put("package", payReq.getPackageValue());
				map.put("paySign", payReq.getSign());
				obj.setReturn_object(map);
				break;
			case WAP:
				map.put("signType", payReq.getSignType());
				map.remove("packageValue");
				map.put("package", payReq.getPackageValue());
				map.put("paySign", payReq.getSign());
				obj.setReturn_object(map);
				break;
			// APP and every other non-web client get a fresh map instead of payReq's fields. Keys
			// are lower case, the merchant id goes in as partnerid, package is the fixed value
			// Sign=WXPay, and the map is signed on its own, so payReq's sign is not used.
			default:
				map = new HashMap<String,String>();
				// The time is read again here, so it can differ from payReq's timestamp by a
				// second if the clock ticks between the two reads.
				String t = String.valueOf(System.currentTimeMillis() / 1000);
				map.put("appid", payReq.getAppId());
				map.put("noncestr", payReq.getNonceStr());
				map.put("timestamp", t);
				
				map.put("partnerid", this.config.getMchID());
				map.put("prepayid", buildPayOrderResData.getPrepay_id());
				map.put("package", "Sign=WXPay");
				// doMapSign runs before this put, so the sign covers the six entries above and is
				// not part of its own input.
				map.put("sign", SignAbleObject.doMapSign(map, config.getKey()));
				obj.setReturn_object(map);
				break;
			}
		}
		return obj;
	}
	/**
	 * Requests a refund of refund_fee out of the order's total_fee. out_refund_no identifies this
	 * refund and out_trade_no the original order. The merchant id also serves as op_user_id, and
	 * clientType is not read.
	 */
	public BaseReturnObject refund(RefundParam param,ClientType clientType) throws Exception{
		RefundReq req = new RefundReq();
		req.setAppid(config.getAppID());
		req.setMch_id(config.getMchID());
		String nonceStr = RandomStringGenerator.getRandomStringByLength(32);
		req.setNonce_str(nonceStr);
		req.setOp_user_id(config.getMchID());
		req.setOut_refund_no(param.getOut_refund_no());
		req.setOut_trade_no(param.getOut_trade_no());
		req.setRefund_fee(param.getRefund_fee()); 
		req.setRefund_fee_type("CNY");
		req.setTotal_fee(param.getTotal_fee());
		
		req.doSign(config.getKey());
		
		BaseReturnObject obj = new BaseReturnObject();
		String responseStr = request.sendPost("https://api.mch.weixin.qq.com/secapi/pay/refund", req);
		RefundRes refundRes = (RefundRes) SignUtil.getObjectFromXML(
				responseStr, RefundRes.class);
		// Uses the same two-code success test as buildPayOrder; failure messages come from
		// CodeUtil.REFUND_CODE instead.
		if (refundRes == null
				|| !refundRes.getReturn_code().equalsIgnoreCase("SUCCESS")
				|| !refundRes.getResult_code().equalsIgnoreCase("SUCCESS")) {
			log.info("退款失败");
			if (refundRes == null || refundRes.getErr_code() == null) {
				log.info("未知失败");
				obj.setReturn_code("UNKNOW_FAILD");
				obj.setReturn_msg("未知失败");
			} else {
				obj.setReturn_code(refundRes.getErr_code());
				obj.setReturn_msg(CodeUtil.REFUND_CODE.get(refundRes
						.getErr_code()));
			}
		} else {
			// 验证返回数据签名
			boolean isSignValid = SignUtil
					.checkIsSignValidFromResponseString(responseStr,config.getKey());
			// The reply signature is checked only on the success path; a failed reply is reported
			// from its codes unchecked. A bad signature yields REFUND_SIGN_FAILD even though the
			// server reported success.
			if (!isSignValid) {
				log.error("退款请求API返回的数据签名验证失败，有可能数据被篡改了");
				obj.setReturn_code("REFUND_SIGN_FAILD");
				obj.setReturn_msg("退款请求API返回的数据签名验证失败");
			} else {
				obj.setReturn_code("SUCCESS");
				obj.setReturn_msg("退款成功");
			}
		}
		return obj;
	}
	/**
	 * Reads the raw XML notification body, parses and checks it, and calls payBack.paySuccess only
	 * for a signed reply whose result_code is SUCCESS. Only that path writes the SUCCESS
	 * acknowledgement; every other path returns with no body written.
	 */
	public void payBackBuiness(HttpServletRequest request,HttpServletResponse response,PayBackBuiness payBack) throws Exception{
		log.info("【微信支付回调收到】");
		PrintWriter out = response.getWriter();
		response.setContentType("text/json;charset=utf-8");
		HttpUtil.clearBuffer(response);
		
		// 接收POST数据
		// 接收微信后台POST的数据是xml数据
		StringBuffer payServiceResponseString = new StringBuffer();
		String inputLine = "";
		//接收时间
		long costTimeStart = System.currentTimeMillis();
		// Lines are joined without separators, so line breaks in the XML are dropped. A read error
		// is printed, and parsing goes on with whatever was read.
		try {
			while ((inputLine = request.getReader().readLine()) != null) {
				payServiceResponseString.append(inputLine);
			}
			request.getReader().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.info("微信支付API返回的数据如下：\n" +payServiceResponseString.toString());
		// 消耗总时间
		long costTimeEnd = System.currentTimeMillis();
		// This measures only the time spent reading the request body, not a remote call.
		long totalTimeCost = costTimeEnd - costTimeStart;
		log.info("api请求总耗时：" + totalTimeCost + "ms");
		WxPayReturnData payReturnData = null;
		// A parse exception is logged and leaves payReturnData null, which the next check turns
		// into an early return.
		try {
			payReturnData = (WxPayReturnData) SignUtil
					.getObjectFromXML(payServiceResponseString.toString(),
							WxPayReturnData.class);
		} catch (Exception e) {
			log.error("解析微信支付回调数据异常");
			log.error(ExceptionUtils.getStackTrace(e));
		}
		log.info("开始解析XML");
		if (payReturnData == null || payReturnData.getReturn_code() == null) {
			log.error("【支付失败】支付请求逻辑错误，请仔细检测传过去的每一个参数是否合法，或是看API能否被正常访问");
			return;
		}
		// A FAIL return_code is only logged; no acknowledgement is written and payBack is not
		// called.
		if (payReturnData.getReturn_code().equals("FAIL")) {
			log.error("【支付失败】支付API系统返回失败，请检测Post给API的数据是否规范合法");
		} else {
			// 获取服务器返回的数据
			String orderNo = payReturnData.getOut_trade_no();
			log.info("返回的订单号是：" + orderNo);

			log.info("支付API系统成功返回数据");

			// The signature is checked against the raw body text, not against the parsed object.
			boolean isSignValid = SignUtil
					.checkIsSignValidFromResponseString(
							payServiceResponseString.toString(),config.getKey());
			if (!isSignValid) {
				log.error("【支付失败】支付请求API返回的数据签名验证失败，有可能数据被篡改了");
				return;
			}
			// A result_code other than SUCCESS falls through with no payBack call and no response
			// body.
			if (payReturnData.getResult_code().equals("SUCCESS")) {
				// 业务结果为成功
				log.info("【一次性支付成功】");
				String out_trade_no = payReturnData.getOut_trade_no();
				String transacion_id = payReturnData.getTransaction_id();
				// paySuccess runs before the acknowledgement is printed, so an exception from the
				// callback leaves the notification unacknowledged.
				payBack.paySuccess(out_trade_no, transacion_id);
				out.print("<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>");
				out.flush();
				out.close();
			}
		} 
	}
	/**
	 * Charges a customer's presented auth code at once. param must be a WxScanPayParam. A direct
	 * success returns SUCCESS. Otherwise the order is either reversed at once or polled through
	 * WxQuery and reversed if polling does not report success, and payBack.payFaild is then
	 * called.
	 */
	public BaseReturnObject scanPay(ScanPayParam param, PayBackBuiness payBack) throws Exception{
		WxScanPayParam wxparam = (WxScanPayParam)param;
		ScanPayReq req = new ScanPayReq();
		req.setAppid(config.getAppID());
		req.setAuth_code(param.getAuth_code());
		req.setBody(param.getBody());
		req.setMch_id(config.getMchID());
		String nonceStr = RandomStringGenerator.getRandomStringByLength(32);
		req.setNonce_str(nonceStr);
		req.setOut_trade_no(param.getOut_trade_no());
		// sdk_version comes from a static WxConfig value, not from this instance's config.
		req.setSdk_version(WxConfig.getSdkversion());
		req.setSpbill_create_ip(wxparam.getIp());
		req.setTime_expire(wxparam.getTime_expire());
		req.setTime_start(wxparam.getTime_start());
		req.setTotal_fee(wxparam.getTotal_fee());
		
		req.doSign(config.getKey());
		
		BaseReturnObject obj = new BaseReturnObject();
		
		String responseStr = request.sendPost("https://api.mch.weixin.qq.com/pay/micropay", req);
		
		ScanPayRes scanRes = (ScanPayRes) SignUtil.getObjectFromXML(
				responseStr, ScanPayRes.class);
		// Unlike refund, a reply that does not parse or has no return_code returns at once with
		// PAY_FAILD.
		if (scanRes == null || scanRes.getReturn_code() == null) {
			log.error("【支付失败】支付请求逻辑错误，请仔细检测传过去的每一个参数是否合法，或是看API能否被正常访问");
			obj.setReturn_code("PAY_FAILD");
			obj.setReturn_msg("支付请求逻辑错误");
			return obj;
		}
		if (scanRes.getReturn_code().equals("FAIL")) {
			// 此状态不会进行到查询或撤销阶段
			log.error("【支付失败】支付API系统返回失败，请检测Post给API的数据是否规范合法");
			obj.setReturn_code("PAY_API_FAILD");
			obj.setReturn_msg("支付API系统返回失败");
		} else {
			log.info("支付API系统成功返回数据");
			boolean isSignValid = SignUtil
					.checkIsSignValidFromResponseString(responseStr,config.getKey());
			// A bad signature returns SIGN_FAILD without querying or reversing the order.
			if (!isSignValid) {
				log.error("【支付失败】支付请求API返回的数据签名验证失败，有可能数据被篡改了");
				obj.setReturn_code("SIGN_FAILD");
				obj.setReturn_msg("支付请求API返回的数据签名验证失败");
				return obj;
			}
			String errorCode = scanRes.getErr_code();
			String errorCodeDes = scanRes.getErr_code_des();
			// A success, at once or found by the query below, sets SUCCESS on obj. Otherwise obj goes
			// back with no code, and the outcome reaches the caller only through payBack.
			if (scanRes.getResult_code().equals("SUCCESS")) {
				log.info("【一次性支付成功】");
				obj.setReturn_code("SUCCESS");
				obj.setReturn_msg("一次性支付成功");
				payBack.paySuccess(scanRes.getOut_trade_no(), scanRes.getTransaction_id());
			} else {
				log.info("业务返回失败");
				log.info("err_code:" + errorCode);
				log.info("err_code_des:" + errorCodeDes);
				// 业务结果失败：以下错误码直接撤销，其余情况先循环查询支付结果，查询不到成功再撤销

				if (errorCode.equals("AUTHCODEEXPIRE")
						|| errorCode.equals("AUTH_CODE_INVALID")
						|| errorCode.equals("NOTENOUGH")) {
					// 这几种错误码不再查询，直接走撤销流程
					new WxReverse()
							.doReverseLoop(scanRes.getOut_trade_no(), config, request);
					// payFaild is called only after the reversal loop returns, with the original
					// err_code and its description.
					payBack.payFaild(scanRes.getOut_trade_no(), scanRes.getTransaction_id(), errorCode, errorCodeDes);
				} else if (errorCode.equals("USERPAYING")) {

					// The poll count comes from config.payQueryLoopInvokedCount, and payBack is
					// handed to the query loop. A true result counts as paid; false leads to
					// reversal.
					if (new WxQuery().doPayQueryLoop(config.payQueryLoopInvokedCount, scanRes.getOut_trade_no(), config, request, payBack)) {
						log.info("【需要用户输入密码、查询到支付成功】");
						obj.setReturn_code("SUCCESS");
						obj.setReturn_msg("查询到支付成功");
					} else {
						log.info("【需要用户输入密码、在一定时间内没有查询到支付成功、走撤销流程】");
						new WxReverse().doReverseLoop(scanRes.getOut_trade_no(),
								config, request);
						payBack.payFaild(scanRes.getOut_trade_no(), scanRes.getTransaction_id(), errorCode, errorCodeDes);
					}
				} else {
					// Any error code not listed above gets the same query-then-reverse handling as
					// USERPAYING; only the log text differs.
					if (new WxQuery().doPayQueryLoop(config.payQueryLoopInvokedCount, scanRes.getOut_trade_no(), config, request, payBack)) {
						log.info("【支付扣款未知失败、查询到支付成功】");
						obj.setReturn_code("SUCCESS");
						obj.setReturn_msg("查询到支付成功");
					} else {
						log.info("【支付扣款未知失败、在一定时间内没有查询到支付成功、走撤销流程】");
						new WxReverse().doReverseLoop(scanRes.getOut_trade_no(),
								config, request);
						payBack.payFaild(scanRes.getOut_trade_no(), scanRes.getTransaction_id(), errorCode, errorCodeDes);
					}
				}
			}
		}
		return obj;
	}
}
