/*
 * Holds Alipay credentials on top of BaseConfig and fixes the charset and signature type used for
 * each Alipay signing and check.
 */
package com.dalnetra.g2pay.zfb.vo;

import com.dalnetra.g2pay.core.BaseConfig;

/**
 * 支付宝配置：商户RSA私钥（PKCS8，base64）与支付宝RSA公钥（base64）
 */
public class ZfbConfig extends BaseConfig {
  private String partner;
  private String private_key;
  /**
   * Example fills this from the server's key, so that signatures made by the server can be
   * checked.
   */
  private String ali_public_key;
  private String appId;

  /**
   * These are static, so BuildPayOrderReq.doSign and AlipayNotify.verify always agree on "utf-8"
   * and "RSA".
   */
  public static String getInput_charset() {
    return "utf-8";
  }

  public static String getSign_type() {
    return "RSA";
  }

  public String getPartner() {
    return partner;
  }

  public void setPartner(String partner) {
    this.partner = partner;
  }

  public String getPrivate_key() {
    return private_key;
  }

  public void setPrivate_key(String private_key) {
    this.private_key = private_key;
  }

  public String getAli_public_key() {
    return ali_public_key;
  }

  public void setAli_public_key(String ali_public_key) {
    this.ali_public_key = ali_public_key;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }
}
