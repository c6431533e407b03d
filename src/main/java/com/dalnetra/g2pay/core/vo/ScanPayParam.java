/*
 * Holds a payment in which the merchant reads the customer's payment code: the order number, that
 * code, the title, the description and the amount.
 */
package com.dalnetra.g2pay.core.vo;

/**
 * 被扫支付参数，金额单位为分
 */
public class ScanPayParam {
    private String out_trade_no;
    /**
     * This is the code read from the customer, and WxPayTest passes an 18-digit one.
     */
    private String auth_code;
    private String name;
    private String body;
    /**
     * The amount is in fen, and it is 0 when unset.
     */
    private int total_fee;

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getAuth_code() {
        return auth_code;
    }

    public void setAuth_code(String auth_code) {
        this.auth_code = auth_code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(int total_fee) {
        this.total_fee = total_fee;
    }
}
