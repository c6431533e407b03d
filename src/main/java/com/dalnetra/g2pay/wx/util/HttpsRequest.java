/*
 * Sends WeChat Pay API calls as XML over HTTPS and can present a merchant client certificate. init
 * builds a TLS context from a PKCS12 certificate and keeps it in the instance. sendPost then
 * serializes a request object to XML, posts it, and returns the raw reply text. An instance whose
 * init was never called uses the default socket factory and sends no client certificate.
 */
package com.dalnetra.g2pay.wx.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 向微信支付API发送xml请求，secapi接口需要商户证书
 */
public class HttpsRequest {
	/**
	 * The timeouts are in milliseconds: 10 s to connect and 30 s for each read.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;
	private SSLContext sslContext = null;

	/**
	 * 加载商户PKCS12证书，证书密码为商户号
	 */
	public void init(byte[] certbytes, String mchID) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The merchant number serves as both the store password and, below, the key password, so a
		// certificate protected by any other password fails here.
		keyStore.load(new ByteArrayInputStream(certbytes), mchID.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, mchID.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Passing null trust managers and a null random source makes the JVM defaults check the
		// server and supply randomness.
		context.init(kmf.getKeyManagers(), null, null);
		sslContext = context;
	}

	/**
	 * 请求对象转为根节点为xml的数据，POST到url，返回应答内容
	 */
	public String sendPost(String url, Object xmlObj) throws IOException {
		// NoNameCoder keeps underscores in field names as they are. XStream's default coder would
		// double them, turning out_trade_no into out__trade__no.
		XStream xStream = new XStream(new DomDriver("UTF-8", new NoNameCoder()));
		// Aliasing the runtime class to "xml" makes the root element <xml> for any request type.
		// Null fields are left out, while int fields always appear.
		xStream.alias("xml", xmlObj.getClass());
		byte[] data = xStream.toXML(xmlObj).getBytes(StandardCharsets.UTF_8);

		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		if (sslContext != null) {
			conn.setSSLSocketFactory(sslContext.getSocketFactory());
		}
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();

		// For a 4xx or 5xx status, getInputStream throws IOException instead of returning the
		// body.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			result.write(buffer, 0, len);
		}
		in.close();
		return new String(result.toByteArray(), StandardCharsets.UTF_8);
	}
}
