/*
 * Checks an Alipay notification's RSA signature against the Alipay public key held in ZfbConfig.
 */
package com.dalnetra.g2pay.zfb.util;

import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.dalnetra.g2pay.zfb.vo.ZfbConfig;

import java.util.Map;

/**
 * 支付宝通知验签
 */
public class AlipayNotify {
  /**
   * 用支付宝公钥验证通知的sign（sign与sign_type不参与签名）
   */
  public static boolean verify(Map<String, String> params, ZfbConfig config) {
    try {
      // Any AlipayApiException yields false, so a key or encoding error looks the same as a
      // signature that does not match.
      return AlipaySignature.rsaCheckV1(params, config.getAli_public_key(), ZfbConfig.getInput_charset(), ZfbConfig.getSign_type());
    } catch (AlipayApiException e) {
      return false;
    }
  }
}
