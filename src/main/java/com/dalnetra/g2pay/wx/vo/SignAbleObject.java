/*
 * Adds an upper-case MD5 signature to any request object. doSign turns the object's own fields
 * into a filtered map, can rename packageValue to package, joins the pairs with "=" and "&",
 * appends "key=" plus the secret, and stores the hash in sign. doMapSign applies the same hashing
 * to a map the caller supplies.
 */
package com.dalnetra.g2pay.wx.vo;

import com.dalnetra.g2pay.core.util.MD5;
import com.dalnetra.g2pay.core.util.SignUtil;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信可签名的Vo
 */
public class SignAbleObject {
	private static Logger log = LoggerFactory.getLogger(SignAbleObject.class);
	private String sign;
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
		
	public void doSign(String key){
		doSign(key,false);
	}
	/**
	 * If building the field map fails, the error is logged and the method returns early, so sign
	 * keeps its earlier value, which may be null.
	 */
	public void doSign(String key, boolean renamePackage) {
		Map<String, String> map = null;
		try {
			map = SignUtil.paraFilter(SignUtil.toMap(this));
			// The WeChat client expects the field named package, which cannot be a Java field name,
			// so packageValue is signed under that key.
			if (renamePackage && map.containsKey("packageValue")) {
				map.put("package", map.get("packageValue"));
				map.remove("packageValue");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("请求参数转MAP失败");
			log.error(ExceptionUtils.getStackTrace(e));
			return;
		}
		String signStr = SignUtil.getSignString(map, "=", "&");
		// The key is appended straight after the joined pairs and before hashing, so two objects
		// with the same fields but different keys get different signs.
		signStr += "key=" + key;
		setSign(MD5.MD5Encode(signStr).toUpperCase());

	}
	
	/**
	 * Unlike doSign, the map is not filtered and packageValue is not renamed, and the sign is
	 * returned rather than stored.
	 */
	public static String doMapSign(Map<String, String> map,String key){
		String signStr = SignUtil.getSignString(map, "=", "&");
		signStr += "key=" + key;
		return MD5.MD5Encode(signStr).toUpperCase();
	}
}
