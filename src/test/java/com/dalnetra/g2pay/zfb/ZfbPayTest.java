/*
 * Exercises the Alipay (ZFB) side of the Pay API end to end against the in-process StubPayServer:
 * building signed APP and WAP orders, answering payment notifications, and scan (barcode) payment.
 * start builds one server and one Pay for the whole class. Pay is configured with a merchant RSA
 * key pair, and the tests use its public half to verify what Pay signs. stop shuts the server down
 * after all tests. The server's order state is shared by every test, so each test uses its own
 * order numbers (ZA-, ZN-, ZS-) to stay independent of the others. Recorder captures the business
 * callbacks that Pay makes when it accepts a payment.
 */
package com.dalnetra.g2pay.zfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.api.internal.util.AlipaySignature;
import com.dalnetra.g2pay.Example;
import com.dalnetra.g2pay.Recorder;
import com.dalnetra.g2pay.core.Pay;
import com.dalnetra.g2pay.core.PayCreator;
import com.dalnetra.g2pay.core.vo.BaseReturnObject;
import com.dalnetra.g2pay.core.vo.ClientType;
import com.dalnetra.g2pay.core.vo.PayType;
import com.dalnetra.g2pay.core.vo.ScanPayParam;
import com.dalnetra.g2pay.zfb.vo.ZfbPrePayOrderParam;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.StubPayServer;

public class ZfbPayTest {
    private static StubPayServer server;
    private static String merchantPublicKey;
    private static Pay pay;

    @BeforeClass
    public static void start() throws Exception {
        server = new StubPayServer(Example.APPID, Example.MCH_ID, Example.KEY);
        KeyPair merchant = Example.merchantKeyPair();
        // The merchant public key is kept in base64 because that is the form
        // AlipaySignature.rsaCheck takes to verify the merchant's signatures.
        merchantPublicKey = Base64.getEncoder().encodeToString(merchant.getPublic().getEncoded());
        pay = PayCreator.initPay(Example.zfbConfig(server, merchant), PayType.ZFB, "zfb-test");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void buildPayOrderSignsTheAppStringAndTheWapParameters() throws Exception {
        String app = (String) pay.buildPayOrder(order("ZA-1", 1500), ClientType.APP).getReturn_object();
        // The APP order string quotes each value. The fee 1500 is in hundredths, so total_fee
        // comes out as "15", while 1234 becomes "12.34", as checked below.
        assertTrue(app.contains("service=\"mobile.securitypay.pay\"") && app.contains("total_fee=\"15\""));
        assertTrue(app.endsWith("\"&sign_type=\"RSA\""));
        // The signed content is everything before &sign=". The 7 skips the length of &sign="
        // itself, and the URL-encoded value runs up to the next quote.
        int at = app.indexOf("&sign=\"");
        String sign = URLDecoder.decode(app.substring(at + 7, app.indexOf('"', at + 7)), "UTF-8");
        assertTrue(AlipaySignature.rsaCheck(app.substring(0, at), sign, merchantPublicKey, "utf-8", "RSA"));
        assertTrue(((String) pay.buildPayOrder(order("ZA-2", 1234), ClientType.APP).getReturn_object()).contains("total_fee=\"12.34\""));

        BaseReturnObject wap = pay.buildPayOrder(order("ZA-3", 1500), ClientType.WAP);
        assertEquals("SUCCESS", wap.getReturn_code());
        // Copying into a TreeMap orders the keys alphabetically. Once sign and sign_type are
        // removed, this rebuilds the k=v&... content that the WAP sign covers.
        Map<String, String> params = new TreeMap<>();
        params.putAll((Map<String, String>) wap.getReturn_object());
        assertEquals("alipay.wap.create.direct.pay.by.user", params.get("service"));
        assertEquals("https://shop.example.com/return", params.get("return_url"));
        assertEquals("RSA", params.remove("sign_type"));
        sign = params.remove("sign");
        StringBuilder signed = new StringBuilder();
        params.forEach((k, v) -> signed.append(signed.length() == 0 ? "" : "&").append(k).append('=').append(v));
        assertTrue(AlipaySignature.rsaCheck(signed.toString(), sign, merchantPublicKey, "utf-8", "RSA"));
    }

    @Test
    public void notificationAnswersSuccessOnlyWhenItsSignHolds() throws Exception {
        // The order is marked paid first so the stub can produce the notification Alipay would
        // send, signed with the stub's own key. Its trade_no is 2026 plus the order number.
        server.markPaid("ZN-1");
        Map<String, String> params = server.zfbNotification("ZN-1");
        Recorder business = new Recorder();
        assertEquals("success", notify(params, business));
        assertEquals(List.of("paySuccess ZN-1 2026ZN-1"), business.calls);

        // A business callback that throws must turn the answer into fail. The same valid params
        // are reused, so only the callback differs.
        Recorder failing = new Recorder() {
            @Override
            public void paySuccess(String orderNo, String payno) {
                throw new IllegalStateException("database down");
            }
        };
        assertEquals("fail", notify(params, failing));

        // Changing a field after signing breaks the sign, so the notification is refused before
        // the business is called. calls keeps only the one entry from the first, valid
        // notification.
        params.put("trade_no", "2026ZN-9");
        assertEquals("fail", notify(params, business));
        assertEquals(1, business.calls.size());
    }

    @Test
    public void scanPayPaysAPaidOrderAndPollsAnUnpaidOne() throws Exception {
        Recorder business = new Recorder();
        // ZS-1 is paid before the scan, so the stub's alipay.trade.pay answers code 10000, and
        // scanPay reports success and calls paySuccess before it returns.
        server.markPaid("ZS-1");
        BaseReturnObject paid = pay.scanPay(scan("ZS-1"), business);
        assertEquals("SUCCESS", paid.getReturn_code());
        assertEquals("支付成功", paid.getReturn_msg());
        assertEquals(List.of("paySuccess ZS-1 2026ZS-1"), business.calls);

        business.calls.clear();
        // ZS-2 is not marked, so the stub answers 10003 (in process) and records NOTPAY. scanPay
        // returns without calling the business.
        pay.scanPay(scan("ZS-2"), business);
        assertEquals("NOTPAY", server.state("ZS-2"));
        assertTrue(business.calls.isEmpty());
        server.markPaid("ZS-2");
        // Pay is expected to keep polling after scanPay returns. This loop waits up to 150 × 100
        // ms, or 15 seconds, for the callback once the order is paid.
        for (int i = 0; i < 150 && business.calls.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("paySuccess ZS-2 2026ZS-2"), business.calls);

        business.calls.clear();
        // CONFIRM makes the stub answer the first pay call with 10003 and switch the order to
        // SUCCESS. scanPay is therefore expected to find the order paid on a follow-up query
        // within the same call.
        server.markPaidAfterScan("ZS-3");
        paid = pay.scanPay(scan("ZS-3"), business);
        assertEquals("SUCCESS", paid.getReturn_code());
        assertEquals("支付成功", paid.getReturn_msg());
        assertEquals(List.of("paySuccess ZS-3 2026ZS-3"), business.calls);
    }

    private static String notify(Map<String, String> params, Recorder business) throws Exception {
        // Each param becomes a POST form parameter, the way Alipay posts its notification. The
        // text Pay writes to the response is trimmed before it is compared.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/notify/zfb");
        params.forEach(request::addParameter);
        MockHttpServletResponse response = new MockHttpServletResponse();
        pay.payBackBuiness(request, response, business);
        return response.getContentAsString().trim();
    }

    /**
     * Fees are in hundredths of the currency unit, as the total_fee assertions show. The WAP test
     * expects return_url to come back unchanged.
     */
    private static ZfbPrePayOrderParam order(String outTradeNo, int fee) {
        ZfbPrePayOrderParam param = new ZfbPrePayOrderParam();
        param.setOut_trade_no(outTradeNo);
        param.setTotal_fee(fee);
        param.setName("test order");
        param.setBody("test order");
        param.setNotify_url("https://shop.example.com/notify/zfb");
        param.setReturnUrl("https://shop.example.com/return");
        return param;
    }

    private static ScanPayParam scan(String outTradeNo) {
        ScanPayParam param = new ScanPayParam();
        param.setOut_trade_no(outTradeNo);
        // Every scan uses the same auth code and a fee of 1500. Only out_trade_no varies, and that
        // value is what keys the stub's order state.
        param.setAuth_code("284567890123456789");
        param.setName("test order");
        param.setBody("test order");
        param.setTotal_fee(1500);
        return param;
    }
}
