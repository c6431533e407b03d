/*
 * Exercises the WeChat Pay flow end to end against one StubPayServer that every test in the class
 * shares. The class-wide Pay is built once with subtype "wx-test" and with its waits cut to 5 ms.
 * Each test checks result codes, messages, signatures, business callbacks or the server's records.
 * The server keeps orders between tests, so each test uses its own order-number prefix.
 */
package com.dalnetra.g2pay.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalnetra.g2pay.Example;
import com.dalnetra.g2pay.Recorder;
import com.dalnetra.g2pay.core.Pay;
import com.dalnetra.g2pay.core.PayCreator;
import com.dalnetra.g2pay.core.vo.BaseReturnObject;
import com.dalnetra.g2pay.core.vo.ClientType;
import com.dalnetra.g2pay.core.vo.PayType;
import com.dalnetra.g2pay.core.vo.RefundParam;
import com.dalnetra.g2pay.wx.util.HttpsRequest;
import com.dalnetra.g2pay.wx.vo.WxConfig;
import com.dalnetra.g2pay.wx.vo.WxPrePayOrderParam;
import com.dalnetra.g2pay.wx.vo.WxScanPayParam;
import com.dalnetra.g2pay.zfb.ZfbPay;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.StubPayServer;

public class WxPayTest {
    private static StubPayServer server;
    private static WxConfig config;
    private static Pay pay;

    @BeforeClass
    public static void start() throws Exception {
        server = new StubPayServer(Example.APPID, Example.MCH_ID, Example.KEY);
        config = Example.wxConfig();
        // The waits are lowered from their 5000 ms defaults so the query and reverse loops finish
        // inside the scan test's 30 s timeout.
        config.waitingTimeBeforePayQueryServiceInvoked = 5;
        config.waitingTimeBeforeReverseServiceInvoked = 5;
        // This Pay is cached under WX and "wx-test", and later calls with the same pair return
        // this instance.
        pay = PayCreator.initPay(config, PayType.WX, "wx-test");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void initPayCachesOnePayPerTypeAndSubtype() throws Exception {
        assertSame(pay, PayCreator.initPay(Example.wxConfig(), PayType.WX, "wx-test"));
        Pay byDefault = PayCreator.initPay(Example.wxConfig(), PayType.WX, null);
        assertSame(byDefault, PayCreator.initPay(Example.wxConfig(), PayType.WX, ""));
        Pay other = PayCreator.initPay(Example.wxConfig(), PayType.WX, "wx-other");
        assertNotSame(pay, other);
        assertNotSame(byDefault, other);
        assertTrue(other instanceof WxPay);
        assertTrue(PayCreator.initPay(Example.zfbConfig(server, Example.merchantKeyPair()), PayType.ZFB, "wx-test") instanceof ZfbPay);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void buildPayOrderGivesSignedPaymentParameters() throws Exception {
        BaseReturnObject web = pay.buildPayOrder(order("WEB-1"), ClientType.WEB);
        assertEquals("SUCCESS", web.getReturn_code());
        Map<String, String> js = (Map<String, String>) web.getReturn_object();
        // The package value is "prepay_id=" plus an id made of "wx" and 32 hex digits.
        assertTrue(js.get("package").matches("prepay_id=wx[0-9a-f]{32}"));
        assertEquals("MD5", js.get("signType"));
        // paySign is the uppercase MD5 of the five parameters in ASCII key order (appId, nonceStr,
        // package, signType, timeStamp), joined with "&" and followed by "&key=" and the merchant
        // key; see md5.
        assertEquals(md5("appId=" + Example.APPID + "&nonceStr=" + js.get("nonceStr") + "&package=" + js.get("package")
                + "&signType=MD5&timeStamp=" + js.get("timeStamp")), js.get("paySign"));

        // APP orders use lowercase keys, a fixed package of "Sign=WXPay" and a partnerid equal to
        // the merchant number, and they are signed the same way.
        Map<String, String> app = (Map<String, String>) pay.buildPayOrder(order("APP-1"), ClientType.APP).getReturn_object();
        assertEquals("Sign=WXPay", app.get("package"));
        assertEquals(md5("appid=" + Example.APPID + "&noncestr=" + app.get("noncestr") + "&package=Sign=WXPay&partnerid="
                + Example.MCH_ID + "&prepayid=" + app.get("prepayid") + "&timestamp=" + app.get("timestamp")), app.get("sign"));
    }

    @Test
    public void buildPayOrderReportsTheServersErrorCodes() throws Exception {
        WxPrePayOrderParam noBody = order("ERR-1");
        // A missing body comes back as LACK_PARAMS with the server's message rather than as an
        // exception.
        noBody.setBody(null);
        assertResult("LACK_PARAMS", "缺少参数", pay.buildPayOrder(noBody, ClientType.WEB));
        // The first ERR-2 order is placed only so that the second order, reusing that number, is
        // refused as OUT_TRADE_NO_USED.
        pay.buildPayOrder(order("ERR-2"), ClientType.WEB);
        assertResult("OUT_TRADE_NO_USED", "商户订单号重复", pay.buildPayOrder(order("ERR-2"), ClientType.WEB));
    }

    @Test
    public void refundGoesThroughWithTheClientCertificate() throws Exception {
        RefundParam param = new RefundParam();
        param.setOut_trade_no("RF-1");
        param.setOut_refund_no("RF-1-1");
        param.setTotal_fee(100);
        param.setRefund_fee(100);
        // Refunding the full 100 fen succeeds, while raising refund_fee to 101, above the total,
        // is refused as PARAM_ERROR.
        assertResult("SUCCESS", "退款成功", pay.refund(param, ClientType.WEB));
        param.setRefund_fee(101);
        assertResult("PARAM_ERROR", "参数错误", pay.refund(param, ClientType.WEB));
    }

    @Test
    public void notificationCallsPaySuccessOnlyWhenItsSignHolds() throws Exception {
        pay.buildPayOrder(order("NT-1"), ClientType.WEB);
        // The order must exist and be marked paid before the server can produce its signed
        // notification.
        server.markPaid("NT-1");
        String xml = server.wxNotification("NT-1");
        Recorder business = new Recorder();
        MockHttpServletResponse response = notify(xml, business);
        // The payno passed to paySuccess is the transaction id carried in the notification, here
        // 4200NT-1.
        assertEquals(List.of("paySuccess NT-1 4200NT-1"), business.calls);
        assertEquals("<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>",
                response.getContentAsString());

        // Changing the transaction id breaks the signature, so there is no further callback and
        // the reply body stays empty.
        response = notify(xml.replace("4200NT-1", "4200NT-9"), business);
        assertEquals(1, business.calls.size());
        assertEquals("", response.getContentAsString());

        // A notification with its sign element removed is treated the same as one with a bad
        // signature.
        response = notify(xml.replaceFirst("<sign>.*</sign>", ""), business);
        assertEquals(1, business.calls.size());
        assertEquals("", response.getContentAsString());
    }

    @Test(timeout = 30000)
    public void scanPaySucceedsForAPaidOrderAndReversesAnUnpaidOne() throws Exception {
        Recorder business = new Recorder();
        server.markPaid("SC-1");
        // SC-1 is marked paid first, so the charge itself reports success.
        assertResult("SUCCESS", "一次性支付成功", pay.scanPay(scan("SC-1"), business));
        assertEquals(List.of("paySuccess SC-1 4200SC-1"), business.calls);

        business.calls.clear();
        pay.scanPay(scan("SC-2"), business);
        // An order that is never paid reports USERPAYING through payFaild with a null payno. This
        // comes after exactly payQueryLoopInvokedCount queries, and the order is then reversed on
        // the server.
        assertEquals(List.of("payFaild SC-2 null USERPAYING 需要用户输入支付密码"), business.calls);
        assertEquals(config.payQueryLoopInvokedCount, server.calls("/pay/orderquery", "SC-2"));
        assertEquals("REVOKED", server.state("SC-2"));

        business.calls.clear();
        // SC-3 becomes paid only after the charge call, so success is found by a later query and
        // is reported with a different message.
        server.markPaidAfterScan("SC-3");
        assertResult("SUCCESS", "查询到支付成功", pay.scanPay(scan("SC-3"), business));
        assertEquals(List.of("paySuccess SC-3 4200SC-3"), business.calls);

        WxConfig wrongKey = Example.wxConfig();
        wrongKey.setKey("ffffffffffffffffffffffffffffffff");
        wrongKey.waitingTimeBeforeReverseServiceInvoked = 5;
        HttpsRequest request = new HttpsRequest();
        request.init(wrongKey.getCertbytes(), wrongKey.getMchID());
        // The reverse loop runs with a key the server was not built with, and the test only
        // requires it to return without throwing inside the timeout.
        new WxReverse().doReverseLoop("SC-4", wrongKey, request);
    }

    private static MockHttpServletResponse notify(String xml, Recorder business) throws Exception {
        // Puts the notification XML in a POST body and returns the response, so the test can read
        // what was written.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/notify/wx");
        request.setContent(xml.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        pay.payBackBuiness(request, response, business);
        return response;
    }

    private static WxPrePayOrderParam order(String outTradeNo) {
        WxPrePayOrderParam param = new WxPrePayOrderParam();
        param.setOut_trade_no(outTradeNo);
        // Every test order is 1500 fen, which is 15.00 yuan.
        param.setTotal_fee(1500);
        param.setBody("test order");
        param.setNotify_url("https://shop.example.com/notify/wx");
        param.setOpenid("oTestOpenId");
        param.setIp("127.0.0.1");
        return param;
    }

    private static WxScanPayParam scan(String outTradeNo) {
        WxScanPayParam param = new WxScanPayParam();
        param.setOut_trade_no(outTradeNo);
        param.setAuth_code("134567890123456789");
        param.setBody("test order");
        param.setTotal_fee(1500);
        param.setIp("127.0.0.1");
        return param;
    }

    private static void assertResult(String code, String message, BaseReturnObject result) {
        assertEquals(code, result.getReturn_code());
        assertEquals(message, result.getReturn_msg());
    }

    private static String md5(String signed) throws Exception {
        // Appends "&key=" and the merchant key, then prints the digest as 32 uppercase hex digits,
        // unlike the lowercase output of MD5.MD5Encode. %032X restores leading zeros that
        // BigInteger drops, so a digest starting with 0x0f gives "0F...".
        byte[] digest = MessageDigest.getInstance("MD5").digest((signed + "&key=" + Example.KEY).getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, digest));
    }
}
