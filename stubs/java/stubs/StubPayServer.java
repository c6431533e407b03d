/*
 * Stand-in for the two payment servers that g2pay calls, WeChat Pay (api.mch.weixin.qq.com) and the
 * Alipay gateway (openapi.alipay.com/gateway.do), for the tests and the README example only. It is
 * not the real service: one HTTPS server on 127.0.0.1:443 that keeps its orders in memory, reached
 * through the JVM flags -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/server.p12
 * (its own key store). Every order is unpaid; only a test's own call to markPaid pays one.
 */
package stubs;

import com.alipay.api.internal.util.AlipaySignature;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StubPayServer {
    private final String appid;
    private final String mchId;
    private final String key;
    private final String aliPrivateKey;
    private final String aliPublicKey;
    private final HttpsServer server;
    /** out_trade_no to trade state: NOTPAY, CONFIRM, SUCCESS or REVOKED */
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Map<String, String> fees = new ConcurrentHashMap<>();
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();

    public StubPayServer(String appid, String mchId, String key) throws Exception {
        this.appid = appid;
        this.mchId = mchId;
        this.key = key;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        aliPrivateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        aliPublicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setWantClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", exchange -> handle((HttpsExchange) exchange));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Alipay's RSA public key (base64) for ZfbConfig.ali_public_key. */
    public String aliPublicKey() {
        return aliPublicKey;
    }

    /** For tests only: the buyer has paid this order. */
    public void markPaid(String outTradeNo) {
        states.put(outTradeNo, "SUCCESS");
    }

    /** For tests only: the buyer confirms this order right after the scan answers that it waits for him. */
    public void markPaidAfterScan(String outTradeNo) {
        states.put(outTradeNo, "CONFIRM");
    }

    public String state(String outTradeNo) {
        return states.get(outTradeNo);
    }

    /** How often a path (such as /pay/orderquery) was called for an order. */
    public int calls(String path, String outTradeNo) {
        return calls.getOrDefault(path + " " + outTradeNo, 0);
    }

    /** The signed XML that WeChat Pay would post to notify_url for a paid order. */
    public String wxNotification(String outTradeNo) throws Exception {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("return_code", "SUCCESS");
        answer.put("result_code", "SUCCESS");
        answer.put("appid", appid);
        answer.put("mch_id", mchId);
        answer.put("out_trade_no", outTradeNo);
        answer.put("transaction_id", "4200" + outTradeNo);
        answer.put("total_fee", fees.get(outTradeNo));
        answer.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        return toXml(answer);
    }

    /** The parameters that Alipay would post to notify_url for a paid order. */
    public Map<String, String> zfbNotification(String outTradeNo) throws Exception {
        Map<String, String> params = new TreeMap<>();
        params.put("out_trade_no", outTradeNo);
        params.put("trade_no", "2026" + outTradeNo);
        params.put("trade_status", "TRADE_SUCCESS");
        params.put("notify_id", UUID.randomUUID().toString());
        params.put("sign", AlipaySignature.rsaSign(AlipaySignature.getSignContent(params), aliPrivateKey, "UTF-8", "RSA"));
        params.put("sign_type", "RSA");
        return params;
    }

    private void handle(HttpsExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            if (path.equals("/gateway.do")) {
                // Alipay calls are told apart by path alone, and the merchant's request signature
                // is never checked here, unlike the real gateway, which rejects a request whose
                // sign does not verify.
                answer = alipay(exchange.getRequestURI().getRawQuery() + "&" + body);
            } else {
                if (path.startsWith("/secapi/")) {
                    try {
                        exchange.getSSLSession().getPeerCertificates();
                    } catch (SSLPeerUnverifiedException e) {
                        exchange.sendResponseHeaders(403, -1);
                        return;
                    }
                }
                answer = wechat(path, body);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private String wechat(String path, String xml) throws Exception {
        Map<String, String> request = new TreeMap<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                request.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
            }
        }
        Map<String, String> answer = new LinkedHashMap<>();
        if (!wxSign(request).equals(request.get("sign")) || !appid.equals(request.get("appid"))
                || !mchId.equals(request.get("mch_id"))) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "签名错误");
            return toXml(answer);
        }
        answer.put("return_code", "SUCCESS");
        answer.put("return_msg", "OK");
        answer.put("appid", appid);
        answer.put("mch_id", mchId);
        answer.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        String no = request.get("out_trade_no");
        calls.merge(path + " " + no, 1, Integer::sum);
        String state = states.get(no);
        String error = null;
        switch (path) {
            case "/pay/unifiedorder":
                for (String name : new String[]{"body", "out_trade_no", "total_fee", "spbill_create_ip", "notify_url", "trade_type"}) {
                    if (isEmpty(request.get(name))) {
                        error = "LACK_PARAMS";
                    }
                }
                if ("JSAPI".equals(request.get("trade_type")) && isEmpty(request.get("openid"))) {
                    error = "LACK_PARAMS";
                }
                if (error == null && state != null) {
                    error = "OUT_TRADE_NO_USED";
                }
                if (error == null) {
                    states.put(no, "NOTPAY");
                    fees.put(no, request.get("total_fee"));
                    answer.put("trade_type", request.get("trade_type"));
                    answer.put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""));
                }
                break;
            case "/pay/micropay":
                fees.putIfAbsent(no, request.get("total_fee"));
                answer.put("out_trade_no", no);
                if ("SUCCESS".equals(state)) {
                    answer.put("transaction_id", "4200" + no);
                    answer.put("total_fee", request.get("total_fee"));
                } else {
                    // An order not marked paid is never charged here: micropay answers USERPAYING
                    // for it, unlike the real service, which charges the buyer's code. CONFIRM
                    // becomes SUCCESS so that a later query finds the order paid.
                    states.put(no, "CONFIRM".equals(state) ? "SUCCESS" : "NOTPAY");
                    error = "USERPAYING";
                    answer.put("err_code_des", "需要用户输入支付密码");
                }
                break;
            case "/pay/orderquery":
                if (state == null) {
                    error = "ORDERNOTEXIST";
                } else {
                    answer.put("out_trade_no", no);
                    answer.put("trade_state", state);
                    if ("SUCCESS".equals(state)) {
                        answer.put("transaction_id", "4200" + no);
                    }
                }
                break;
            case "/secapi/pay/reverse":
                states.put(no, "REVOKED");
                answer.put("recall", "N");
                break;
            case "/secapi/pay/refund":
                // A refund is checked only against the total_fee sent in the same request and is
                // not recorded, unlike the real service, which checks it against the paid order.
                if (Integer.parseInt(request.get("refund_fee")) > Integer.parseInt(request.get("total_fee"))) {
                    error = "PARAM_ERROR";
                } else {
                    answer.put("out_trade_no", no);
                    answer.put("out_refund_no", request.get("out_refund_no"));
                    answer.put("refund_id", "5000" + no);
                }
                break;
            default:
                error = "SYSTEMERROR";
        }
        answer.put("result_code", error == null ? "SUCCESS" : "FAIL");
        if (error != null) {
            answer.put("err_code", error);
        }
        return toXml(answer);
    }

    private String alipay(String form) throws Exception {
        Map<String, String> request = new TreeMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject biz = JSON.parseObject(request.get("biz_content"));
        String no = biz.getString("out_trade_no");
        String method = request.get("method");
        JSONObject answer = new JSONObject(true);
        String state = states.get(no);
        if (method.equals("alipay.trade.pay")) {
            fees.putIfAbsent(no, biz.getString("total_amount"));
            if ("SUCCESS".equals(state)) {
                answer.put("code", "10000");
                answer.put("msg", "Success");
                answer.put("buyer_logon_id", "buy***@example.com");
                // The buyer and the payment time are fixed values here and do not come from any
                // order.
                answer.put("gmt_payment", "2026-12-12 12:00:00");
            } else {
                states.put(no, "CONFIRM".equals(state) ? "SUCCESS" : "NOTPAY");
                answer.put("code", "10003");
                answer.put("msg", "order success pay inprocess");
            }
            answer.put("out_trade_no", no);
            answer.put("trade_no", "2026" + no);
            answer.put("total_amount", fees.get(no));
        } else if (state == null) {
            answer.put("code", "40004");
            answer.put("msg", "Business Failed");
            answer.put("sub_code", "ACQ.TRADE_NOT_EXIST");
            answer.put("sub_msg", "交易不存在");
        } else {
            answer.put("code", "10000");
            answer.put("msg", "Success");
            answer.put("out_trade_no", no);
            answer.put("trade_no", "2026" + no);
            answer.put("total_amount", fees.get(no));
            answer.put("trade_status", "SUCCESS".equals(state) ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY");
        }
        String content = answer.toJSONString();
        return "{\"" + method.replace('.', '_') + "_response\":" + content + ",\"sign\":\""
                + AlipaySignature.rsaSign(content, aliPrivateKey, "UTF-8", "RSA") + "\"}";
    }

    private String toXml(Map<String, String> answer) throws Exception {
        answer.put("sign", wxSign(answer));
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : answer.entrySet()) {
            xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
        }
        return xml.append("</xml>").toString();
    }

    /** WeChat's MD5 sign: the non-empty parameters but sign, sorted, k=v&...&key=KEY, upper-case hex. */
    private String wxSign(Map<String, String> params) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign") && !isEmpty(e.getValue())) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append("key=").append(key);
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, digest));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
