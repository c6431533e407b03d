/*
 * Common contract for a payment provider: place an order, charge a scanned code, refund, and
 * handle the provider's payment callback. Scan pay and callback handling report each outcome
 * through a PayBackBuiness the caller supplies.
 */
package com.dalnetra.g2pay.core;

import com.dalnetra.g2pay.core.vo.BaseReturnObject;
import com.dalnetra.g2pay.core.vo.ClientType;
import com.dalnetra.g2pay.core.vo.PrePayOrderParam;
import com.dalnetra.g2pay.core.vo.RefundParam;
import com.dalnetra.g2pay.core.vo.ScanPayParam;

import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Pay {
    /**
     * Interface fields are implicitly public static final, so implementations share this one
     * logger.
     */
    Logger log = LoggerFactory.getLogger(Pay.class);
    /**
     * Formats a time as 14 digits: a four-digit year, then month, day, hour, minute and second,
     * two digits each.
     */
    SimpleDateFormat WX_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * 下订单
     *
     * @param param 订单参数
     * @return 下单结果
     * @throws Exception 异常信息
     */
    BaseReturnObject buildPayOrder(PrePayOrderParam param, ClientType clientType) throws Exception;

    /**
     * 被扫支付
     */
    BaseReturnObject scanPay(ScanPayParam param, PayBackBuiness business) throws Exception;

    /**
     * Refunds take the client type as order placement does; unlike scanPay and the callback, no
     * PayBackBuiness is passed.
     */
    BaseReturnObject refund(RefundParam param, ClientType clientType) throws Exception;
    /**
     * 支付回调业务处理
     *
     * @param request  请求
     * @param response 响应
     * @param business 业务回调
     */
    void payBackBuiness(HttpServletRequest request, HttpServletResponse response, PayBackBuiness business) throws Exception;
}
