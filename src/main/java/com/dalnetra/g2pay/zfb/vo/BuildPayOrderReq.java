/*
 * Holds an Alipay order request and signs it with the merchant RSA private key. Callers set every
 * parameter first and call doSign last, because the signature covers the values present at that
 * moment; a setter called afterwards leaves sign stale. Every amount here, total_fee included, is
 * a string, unlike the int fen amounts elsewhere.
 */
package com.dalnetra.g2pay.zfb.vo;

import com.alipay.api.internal.util.AlipaySignature;
import com.dalnetra.g2pay.core.util.SignUtil;

/**
 * 支付宝下单请求
 */
public class BuildPayOrderReq {
  private String partner;
  private String out_trade_no;
  private String _input_charset;
  private String subject;
  private String body;
  private String payment_type;
  private String it_b_pay;
  private String notify_url;
  private String seller_id;
  private String show_url;
  private String total_fee;
  private String service;
  private String return_url;
  private String sign;
  private String sign_type;

  public void setPartner(String partner) {
    this.partner = partner;
  }

  public void setOut_trade_no(String out_trade_no) {
    this.out_trade_no = out_trade_no;
  }

  public void set_input_charset(String _input_charset) {
    this._input_charset = _input_charset;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setPayment_type(String payment_type) {
    this.payment_type = payment_type;
  }

  public void setIt_b_pay(String it_b_pay) {
    this.it_b_pay = it_b_pay;
  }

  public void setNotify_url(String notify_url) {
    this.notify_url = notify_url;
  }

  public void setSeller_id(String seller_id) {
    this.seller_id = seller_id;
  }

  public void setShow_url(String show_url) {
    this.show_url = show_url;
  }

  public void setTotal_fee(String total_fee) {
    this.total_fee = total_fee;
  }

  public void setService(String service) {
    this.service = service;
  }

  public void setReturn_url(String return_url) {
    this.return_url = return_url;
  }

  public String getSign() {
    return sign;
  }

  public void setSign(String sign) {
    this.sign = sign;
  }

  public void setSign_type(String sign_type) {
    this.sign_type = sign_type;
  }

  /**
   * 用商户RSA私钥对排序后的参数签名；quoted为true时每个值带双引号（APP订单串），否则不带引号
   */
  public void doSign(String privateKey, boolean quoted) throws Exception {
    // SignUtil turns this object into a map, filters it, and joins the pairs with "=" between key
    // and value and "&" between pairs. The flag passed as true and quoted pick the remaining
    // formatting.
    String content = SignUtil.getSignString(SignUtil.paraFilter(SignUtil.toMap(this)), "=", "&", true, quoted);
    // The charset and sign type come from ZfbConfig's static methods, the same ones
    // AlipayNotify.verify uses, so signing and checking stay in step.
    setSign(AlipaySignature.rsaSign(content, privateKey, ZfbConfig.getInput_charset(), ZfbConfig.getSign_type()));
  }
}
