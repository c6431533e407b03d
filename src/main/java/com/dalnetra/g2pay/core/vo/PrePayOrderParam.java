/*
 * Holds the order details that both payment channels share: the merchant order number, title,
 * description, notification URL and amount.
 */
package com.dalnetra.g2pay.core.vo;

/**
 * 下单参数，金额单位为分
 */
public class PrePayOrderParam {
    private String out_trade_no;
    private String name;
    private String body;
    private String notify_url;
    /**
     * The amount is an int in fen, so 1500 means 15.00 yuan, and it stays 0 when never set.
     */
    private int total_fee;

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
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

    public String getNotify_url() {
        return notify_url;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public int getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(int total_fee) {
        this.total_fee = total_fee;
    }
}
