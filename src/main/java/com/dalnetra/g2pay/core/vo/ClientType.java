/*
 * The three client kinds that Pay takes when placing orders and refunds.
 */
package com.dalnetra.g2pay.core.vo;

public enum ClientType {
    WEB, WAP, APP
}
