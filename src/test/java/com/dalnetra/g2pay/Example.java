/*
 * Places one WeChat Pay order for a web page and one Alipay order for an app against a
 * StubPayServer. The server is built with the same app id, merchant number and key as the WeChat
 * configuration, so both sides compute matching MD5 signatures. Each Pay comes from
 * PayCreator.initPay with a null subtype, and the code, message and payload of each result are
 * printed. The server is stopped in a finally block, so it shuts down even when a call throws.
 */
package com.dalnetra.g2pay;

import com.dalnetra.g2pay.core.Pay;
import com.dalnetra.g2pay.core.PayCreator;
import com.dalnetra.g2pay.core.vo.BaseReturnObject;
import com.dalnetra.g2pay.core.vo.ClientType;
import com.dalnetra.g2pay.core.vo.PayType;
import com.dalnetra.g2pay.wx.vo.WxConfig;
import com.dalnetra.g2pay.wx.vo.WxPrePayOrderParam;
import com.dalnetra.g2pay.zfb.vo.ZfbConfig;
import com.dalnetra.g2pay.zfb.vo.ZfbPrePayOrderParam;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import stubs.StubPayServer;

/**
 * What a merchant's web application does, run against the stand-in payment servers in stubs/:
 * a WeChat order (WEB) and an Alipay order (APP) for the order number and the amount in fen given.
 */
public class Example {
    public static final String APPID = "wx0a1b2c3d4e5f6789";
    public static final String MCH_ID = "1900001234";
    public static final String KEY = "0123456789abcdef0123456789abcdef";

    public static WxConfig wxConfig() throws Exception {
        WxConfig config = new WxConfig();
        config.setAppID(APPID);
        config.setMchID(MCH_ID);
        config.setKey(KEY);
        // The path is relative to the working directory. WxPayTest shows these bytes being opened
        // by HttpsRequest.init as PKCS12, with the merchant number as password.
        config.setCertbytes(Files.readAllBytes(Paths.get("stubs/merchant.p12")));
        return config;
    }

    public static KeyPair merchantKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes a fresh 2048-bit pair, so every run signs with a new key. getEncoded on
        // the private key gives the PKCS8 form that ZfbConfig describes.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static ZfbConfig zfbConfig(StubPayServer server, KeyPair merchant) {
        ZfbConfig config = new ZfbConfig();
        config.setAppId("2021000000000001");
        config.setPartner("2088000000000001");
        config.setPrivate_key(Base64.getEncoder().encodeToString(merchant.getPrivate().getEncoded()));
        // The Alipay public key is taken from the server, so that signatures made by the server
        // can be checked.
        config.setAli_public_key(server.aliPublicKey());
        return config;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the order number and args[1] is the amount in fen. Fewer arguments throw
        // ArrayIndexOutOfBoundsException, and a non-numeric amount throws NumberFormatException.
        String orderNo = args[0];
        int fee = Integer.parseInt(args[1]);
        StubPayServer server = new StubPayServer(APPID, MCH_ID, KEY);
        try {
            Pay wx = PayCreator.initPay(wxConfig(), PayType.WX, null);
            WxPrePayOrderParam wxParam = new WxPrePayOrderParam();
            wxParam.setOut_trade_no(orderNo);
            wxParam.setTotal_fee(fee);
            wxParam.setBody("g2pay example");
            wxParam.setNotify_url("https://shop.example.com/pay/wx");
            wxParam.setOpenid("oExampleOpenId");
            wxParam.setIp("127.0.0.1");
            print("WeChat Pay", wx.buildPayOrder(wxParam, ClientType.WEB));

            Pay zfb = PayCreator.initPay(zfbConfig(server, merchantKeyPair()), PayType.ZFB, null);
            ZfbPrePayOrderParam zfbParam = new ZfbPrePayOrderParam();
            zfbParam.setOut_trade_no(orderNo);
            zfbParam.setTotal_fee(fee);
            zfbParam.setName("g2pay example");
            zfbParam.setBody("g2pay example");
            zfbParam.setNotify_url("https://shop.example.com/pay/zfb");
            print("Alipay", zfb.buildPayOrder(zfbParam, ClientType.APP));
        } finally {
            server.stop();
        }
    }

    private static void print(String name, BaseReturnObject result) {
        System.out.println(name + ": " + result.getReturn_code() + " " + result.getReturn_msg());
        // The payload is printed through toString, so a map payload shows its entries.
        System.out.println("  " + result.getReturn_object());
    }
}
