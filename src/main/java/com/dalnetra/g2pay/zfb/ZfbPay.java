/*
 * Implements the Pay contract for Alipay. buildPayOrder turns a generic pre-pay param into signed
 * order parameters, returned as a quoted query string for APP clients and as a map for every other
 * client type. payBackBuiness verifies an asynchronous notification and passes paid trades to the
 * caller's PayBackBuiness. scanPay charges a scanned bar code through the OpenAPI client and,
 * while that payment is still in progress, hands off to ZfbQuery. refund is not supported, and the
 * AlipayClient is built lazily from the config and cached in the instance.
 */
package com.dalnetra.g2pay.zfb;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipayTradePayRequest;
import com.alipay.api.response.AlipayTradePayResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.dalnetra.g2pay.core.Pay;
import com.dalnetra.g2pay.core.PayBackBuiness;
import com.dalnetra.g2pay.core.util.HttpUtil;
import com.dalnetra.g2pay.core.util.SignUtil;
import com.dalnetra.g2pay.core.vo.BaseReturnObject;
import com.dalnetra.g2pay.core.vo.ClientType;
import com.dalnetra.g2pay.core.vo.PrePayOrderParam;
import com.dalnetra.g2pay.core.vo.RefundParam;
import com.dalnetra.g2pay.core.vo.ScanPayParam;
import com.dalnetra.g2pay.zfb.util.AlipayNotify;
import com.dalnetra.g2pay.zfb.vo.BuildPayOrderReq;
import com.dalnetra.g2pay.zfb.vo.ZfbConfig;
import com.dalnetra.g2pay.zfb.vo.ZfbPrePayOrderParam;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZfbPay implements Pay{
  /**
   * Set once by the constructor; it supplies the partner id, private key, app id and Alipay public
   * key.
   */
  private ZfbConfig config = null;
  /**
   * Stays null until getAlipayClient first runs; only scanPay uses it.
   */
  private AlipayClient alipayClient;
  public ZfbPay(ZfbConfig config) {
    this.config = config;
  }
  
  
  /**
   * 前端页面提交
   */
  @Override
  public BaseReturnObject buildPayOrder(PrePayOrderParam param, ClientType clientType)
      throws Exception {
    // A param that is not a ZfbPrePayOrderParam fails here with a ClassCastException before any
    // field is set.
    ZfbPrePayOrderParam zfbParam = (ZfbPrePayOrderParam) param;
    BuildPayOrderReq req = new BuildPayOrderReq();
    req.setPartner(this.config.getPartner());
    req.setOut_trade_no(param.getOut_trade_no());
    req.set_input_charset(ZfbConfig.getInput_charset());
    req.setSubject(param.getName());
    req.setBody(param.getBody());
    req.setPayment_type("1");
    req.setIt_b_pay("30m");
    req.setNotify_url(param.getNotify_url());
    // The seller id is set to the same partner id as the partner field.
    req.setSeller_id(this.config.getPartner());
    req.setShow_url(zfbParam.getShowUrl());
    // The integer total_fee is divided by 100, and whole results drop the ".0" that
    // String.valueOf(double) would add: 1500 gives 15.0 and is sent as "15", while 1234 gives
    // 12.34 and is sent as "12.34".
    double yuan = ((double)param.getTotal_fee())/100;
    if(yuan%1 ==0){
    	req.setTotal_fee(String.valueOf((int) yuan));
    }else{
    	req.setTotal_fee(String.valueOf(yuan));
    }
    // Only APP gets the fixed mobile service and return URL; every other client type gets the web
    // service and the return URL from the param.
    switch (clientType){
      case APP:
        req.setService("mobile.securitypay.pay");
        req.setReturn_url("m.alipay.com");
        // True quotes every value, so the sign covers exactly the app payment string built below.
        req.doSign(this.config.getPrivate_key(), true);
        break;
      default:
        req.setService("alipay.wap.create.direct.pay.by.user");
        req.setReturn_url(zfbParam.getReturnUrl());
        req.doSign(this.config.getPrivate_key(), false);
        break;
    }
    // sign_type is set only after signing, so it was not among the field values that doSign read.
    req.setSign_type(ZfbConfig.getSign_type());
    // The URL-encoded copy is used only in the APP string; the map keeps the raw sign.
    String encodesign = URLEncoder.encode(req.getSign(), "UTF-8");
    Map<String, String> result = SignUtil.paraFilter(SignUtil.toMap(req));
    // resultUrl is copied before sign and sign_type are put into result, so the query string is
    // built without them, and both are appended by hand below.
    Map<String, String> resultUrl = new HashMap<String, String>();
    resultUrl.putAll(result);
    result.put("sign", req.getSign());
    result.put("sign_type", ZfbConfig.getSign_type());
    String payInfo = SignUtil.getSignString(resultUrl, "=", "&",true,true);
    // Both values are appended in double quotes, with the sign URL-encoded.
    payInfo += "&sign=\""+encodesign+"\"";
    payInfo += "&sign_type=\""+ZfbConfig.getSign_type()+"\"";
    BaseReturnObject obj = new BaseReturnObject();
    obj.setReturn_code("SUCCESS");
    obj.setReturn_msg("订单参数创建成功");
    // APP clients receive the string payInfo; all others receive the map result, which also holds
    // the raw sign and sign_type.
    switch (clientType) {
	case APP:
		obj.setReturn_object(payInfo);
		break;

	default:
		obj.setReturn_object(result);
		break;
	}
    return obj;
  }

  @Override
  public BaseReturnObject refund(RefundParam param, ClientType clientType) throws Exception {
	BaseReturnObject obj = new BaseReturnObject();
	obj.setReturn_code("CAN_NOT_REFUND");
	obj.setReturn_msg("支付宝暂时不能退费");
    return obj;
  }

  @Override
  public void payBackBuiness(HttpServletRequest request, HttpServletResponse response, PayBackBuiness payBack) throws Exception {
    PrintWriter out = response.getWriter();
    // The buffer is cleared so only "success" or "fail" reaches Alipay, which keeps sending the
    // notification until it reads success; a failed paySuccess answers fail.
    HttpUtil.clearBuffer(response);
    response.setContentType("text/json;charset=utf-8");
    Map<String,String> params = new HashMap<String,String>();
	// A parameter with several values is joined with commas, for example a, b and c become
	// "a,b,c", and a single value is kept as is; this map is what AlipayNotify.verify checks.
	Map requestParams = request.getParameterMap();
	for (Iterator iter = requestParams.keySet().iterator(); iter.hasNext();) {
		String name = (String) iter.next();
		String[] values = (String[]) requestParams.get(name);
		String valueStr = "";
		for (int i = 0; i < values.length; i++) {
			valueStr = (i == values.length - 1) ? valueStr + values[i]
					: valueStr + values[i] + ",";
		}
		params.put(name, valueStr);
	}
	
	//商户订单号
	String out_trade_no = new String(request.getParameter("out_trade_no").getBytes("ISO-8859-1"),"UTF-8");

	//支付宝交易号
	String trade_no = new String(request.getParameter("trade_no").getBytes("ISO-8859-1"),"UTF-8");

	//交易状态
	String trade_status = new String(request.getParameter("trade_status").getBytes("ISO-8859-1"),"UTF-8");
	
	String result = "success";
	//获取支付宝POST过来反馈信息
	log.info("============ 开始验证 ==============");
	// After verification, TRADE_FINISHED and TRADE_SUCCESS both call paySuccess with the merchant
	// order number and the Alipay trade number; any other status still answers success without
	// calling it.
	if(AlipayNotify.verify(params,this.config)){
		log.info("trade_status:"+trade_status);
		log.info("out_trade_no:"+out_trade_no);
		//验证成功
		
		if(trade_status.equals("TRADE_FINISHED")){
				try {
					payBack.paySuccess(out_trade_no, trade_no);
				} catch (Exception e) {
					log.error("成功业务处理失败");
					result = "fail";
				}
		} else if (trade_status.equals("TRADE_SUCCESS")){
				try {
					payBack.paySuccess(out_trade_no, trade_no);
				} catch (Exception e) {
					log.error("成功业务处理失败");
					result = "fail";
				}
		}

        out.println(result);
	}else {
		//验证失败
        result = "fail";
        out.println(result);
	}
  }

  @Override
  public BaseReturnObject scanPay(ScanPayParam param, PayBackBuiness payBack) throws Exception {
    BaseReturnObject returnObj = new BaseReturnObject();
    
    // The biz_content JSON is built by hand, so every string value passes through jsonEscape.
    // total_amount uses double division, so 1234 becomes 12.34 and 1500 becomes 15.0.
    StringBuilder sb = new StringBuilder();
    sb.append("{\"out_trade_no\":\""+jsonEscape(param.getOut_trade_no())+"\",");
    sb.append("\"scene\":\"bar_code\",");
    sb.append("\"auth_code\":\""+jsonEscape(param.getAuth_code())+"\",");
    sb.append("\"total_amount\":\""+(param.getTotal_fee()/100.0)+"\",\"discountable_amount\":\"0.00\",");
    sb.append("\"subject\":\""+jsonEscape(param.getName())+"\",\"body\":\""+jsonEscape(param.getBody())+"\",");
    sb.append("\"timeout_express\":\"5m\"}");

    AlipayClient alipayClient = getAlipayClient();
    AlipayTradePayRequest request = new AlipayTradePayRequest();
    request.setBizContent(sb.toString());
    AlipayTradePayResponse response = null;
    try {
      response = alipayClient.execute(request);
      log.info(response.getBody());
      log.info(response.getCode());
      log.info(response.isSuccess()+"");
      log.info(response.getMsg());

      if(null !=response && response.isSuccess()){
        // Code 10000 means paid: paySuccess runs first, then SUCCESS is returned. Code 10003 means
        // still in progress. Any other code that isSuccess accepts leaves the return code and
        // message unset.
        if(response.getCode().equals("10000")){
          log.info("[状态支付成功]");
          log.info("买家账号："+response.getBuyerLogonId());
          log.info("商户实收金额："+response.getReceiptAmount());
          log.info("订单总金额："+response.getTotalAmount());
          log.info("开票给用户金额："+response.getInvoiceAmount());
          log.info("用户实际付款金额："+response.getBuyerPayAmount());
          log.info("集分宝金额（开票给支付宝）："+response.getPointAmount());
          log.info("付款openid："+response.getOpenId());
          log.info("商户订单号："+response.getOutTradeNo());
          log.info("支付宝交易号："+response.getTradeNo());
          log.info("支付时间："+response.getGmtPayment());
          payBack.paySuccess(response.getOutTradeNo(), response.getTradeNo());
          returnObj.setReturn_code("SUCCESS");
          returnObj.setReturn_msg("支付成功");
        } else if(response.getCode().equals("10003")){
          log.info("[状态支付中]");
          log.info("买家账号："+response.getBuyerLogonId());
          log.info("商户订单号："+response.getOutTradeNo());
          log.info("支付宝交易号："+response.getTradeNo());
          log.info("总金额："+response.getTotalAmount());
          // query checks once and may start background polling; the result returned here reflects
          // only that first check, not the later polling.
          AlipayTradeQueryResponse res = ZfbQuery.query(response.getOutTradeNo(), alipayClient, payBack);
          // A trade paid at query time is a success; otherwise the result comes from the query.
          if ("TRADE_SUCCESS".equalsIgnoreCase(res.getTradeStatus())) {
            returnObj.setReturn_code("SUCCESS");
            returnObj.setReturn_msg("支付成功");
          } else {
            returnObj.setReturn_code(res.getSubCode());
            returnObj.setReturn_msg(res.getSubMsg());
          }

        }
      }else{
        // A response that isSuccess rejects is reported with Alipay's sub code and sub message.
        returnObj.setReturn_code(response.getSubCode());
        returnObj.setReturn_msg(response.getSubMsg());
        log.error("错误码："+response.getSubCode());
        log.error("错误描述："+response.getSubMsg());
      }
    } catch (AlipayApiException e) {
      // The API exception's error code and message become the result, and paySuccess is not
      // called.
      returnObj.setReturn_code(e.getErrCode());
      returnObj.setReturn_msg(e.getErrMsg());
    }
    return returnObj;
  }
  
  private static String jsonEscape(Object value) {
    String s = String.valueOf(value);
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < 0x20) {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  private AlipayClient getAlipayClient(){
	  // Created on the first call from the config's app id, private key and Alipay public key,
	  // with JSON format and UTF-8, then reused by every later scanPay.
	  if(alipayClient ==null){
		  alipayClient = new DefaultAlipayClient("https://openapi.alipay.com/gateway.do", this.config.getAppId(), this.config.getPrivate_key(), "json", "UTF-8", this.config.getAli_public_key());
		}
	  return alipayClient;
  }
}
