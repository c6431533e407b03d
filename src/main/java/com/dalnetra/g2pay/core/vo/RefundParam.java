/*
 * Identifies an order and one refund of it, with both the original amount and the refunded amount.
 */
package com.dalnetra.g2pay.core.vo;

/**
 * 退款参数，金额单位为分
 */
public class RefundParam {
    private String out_trade_no;
    private String out_refund_no;
    /**
     * Both amounts are in fen. WxPayTest sees a refund of 100 against a total of 100 accepted, and
     * a refund of 101 rejected as PARAM_ERROR.
     */
    private int total_fee;
    private int refund_fee;

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getOut_refund_no() {
        return out_refund_no;
    }

    public void setOut_refund_no(String out_refund_no) {
        this.out_refund_no = out_refund_no;
    }

    public int getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(int total_fee) {
        this.total_fee = total_fee;
    }

    public int getRefund_fee() {
        return refund_fee;
    }

    public void setRefund_fee(int refund_fee) {
        this.refund_fee = refund_fee;
    }
}
