/*
 * Carries a result code, a message and a payload back from a payment call, as plain mutable fields
 * with no validation.
 */
package com.dalnetra.g2pay.core.vo;

/**
 * 统一返回对象：返回码、返回信息和返回内容（Map，或支付宝APP订单的字符串）
 */
public class BaseReturnObject {
    /**
     * The tests expect "SUCCESS" here on success, or the server's error code, such as
     * "LACK_PARAMS", otherwise.
     */
    private String return_code;
    private String return_msg;
    private Object return_object;

    public String getReturn_code() {
        return return_code;
    }

    public void setReturn_code(String return_code) {
        this.return_code = return_code;
    }

    public String getReturn_msg() {
        return return_msg;
    }

    public void setReturn_msg(String return_msg) {
        this.return_msg = return_msg;
    }

    public Object getReturn_object() {
        return return_object;
    }

    public void setReturn_object(Object return_object) {
        this.return_object = return_object;
    }
}
