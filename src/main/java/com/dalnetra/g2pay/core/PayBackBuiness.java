/*
 * Caller-implemented hook receiving a payment's success or failure, keyed by order and payment
 * numbers.
 */
package com.dalnetra.g2pay.core;

public interface PayBackBuiness {
    void paySuccess(String orderNo,String payno);
    void payFaild(String orderNo, String payno, String reson, String tradeStatus);
}
