/*
 * Payment provider selector; PayCreator builds a ZfbPay for ZFB and a WxPay for WX.
 */
package com.dalnetra.g2pay.core.vo;

public enum PayType {
    ZFB, WX
}
