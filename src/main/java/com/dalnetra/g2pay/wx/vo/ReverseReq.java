package com.dalnetra.g2pay.wx.vo;

/**
 * 撤销请求，字段与支付订单查询请求相同
 */
public class ReverseReq extends PayQueryReq {
}
