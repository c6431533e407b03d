/*
 * Adds Alipay's display URL and return URL to the shared order parameters, and Example leaves both
 * unset.
 */
package com.dalnetra.g2pay.zfb.vo;

import com.dalnetra.g2pay.core.vo.PrePayOrderParam;

/**
 * 支付宝下单参数
 */
public class ZfbPrePayOrderParam extends PrePayOrderParam {
  private String showUrl;
  private String returnUrl;

  public String getShowUrl() {
    return showUrl;
  }

  public void setShowUrl(String showUrl) {
    this.showUrl = showUrl;
  }

  public String getReturnUrl() {
    return returnUrl;
  }

  public void setReturnUrl(String returnUrl) {
    this.returnUrl = returnUrl;
  }
}
