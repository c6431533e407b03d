/*
 * Builds and caches one Pay per pay type and user subtype, so later calls with the same pair
 * return the first instance and ignore the config they pass. The synchronized static initPay is
 * the only code that touches the cache, so lookup and insert run under one lock.
 */
package com.dalnetra.g2pay.core;

import com.dalnetra.g2pay.core.vo.PayType;
import com.dalnetra.g2pay.wx.WxPay;
import com.dalnetra.g2pay.wx.util.HttpsRequest;
import com.dalnetra.g2pay.wx.vo.WxConfig;
import com.dalnetra.g2pay.zfb.ZfbPay;
import com.dalnetra.g2pay.zfb.vo.ZfbConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PayCreator {

    private static Logger log = LoggerFactory.getLogger(PayCreator.class);
    /**
     * Cache keyed by pay type, then by user subtype or the default key; a plain HashMap, used only
     * inside the synchronized initPay.
     */
    private static Map<PayType, Map<String, Pay>> PAY_MAP = new HashMap<PayType, Map<String, Pay>>();
    /**
     * Sub-map key for instances created with a null or empty subtype; a caller passing this exact
     * string as its subtype shares that entry.
     */
    private static final String PAY_CONFIG_DEFAULT_KEY = "PAY_CONFIG_DEFAULT_KEY";

    /**
     * 创建支付类，按支付类型和子类型缓存
     */
    public static synchronized Pay initPay(BaseConfig config, PayType payType, String userSubType) {
        Pay instance = null;
        if (PAY_MAP.containsKey(payType)) {
            //已缓存
            Map<String, Pay> subMap = PAY_MAP.get(payType);
            // A subtype gets only its own instance; a null or empty subtype gets the default one.
            if (userSubType != null && !userSubType.equals("")) {
                instance = subMap.get(userSubType);
            } else {
                instance = subMap.get(PAY_CONFIG_DEFAULT_KEY);
            }
        }
        // A hit returns at once, so the config argument is only read when no instance is cached
        // yet.
        if (instance != null) {
            return instance;
        }
        //支付对象初始化
        switch (payType) {
            case ZFB:
                ZfbConfig zfbCfg = (ZfbConfig) config;
                instance = new ZfbPay(zfbCfg);
                break;
            case WX:
                WxConfig wxcfg = (WxConfig) config;
                HttpsRequest request = new HttpsRequest();
                // If the HTTPS request fails to initialise with the certificate bytes and merchant
                // id, the error is only logged and the WxPay is still built and cached with that
                // request.
                try {
                    request.init(wxcfg.getCertbytes(), wxcfg.getMchID());
                }catch (Exception e){
                    log.error("HttpsRequest初始化失败");
                    log.error(ExceptionUtils.getStackTrace(e));
                }
                instance = new WxPay(wxcfg);
                ((WxPay) instance).setRequest(request);
                break;
        }
        //缓存支付对象
        Map<String, Pay> subMap = PAY_MAP.get(payType);
        if (subMap == null) {
            subMap = new HashMap<String, Pay>();
            PAY_MAP.put(payType, subMap);
        }
        // StringUtils.isEmpty matches the lookup above: null and "" both go to the default key.
        if (StringUtils.isEmpty(userSubType)) {
            subMap.put(PAY_CONFIG_DEFAULT_KEY, instance);
        } else {
            subMap.put(userSubType, instance);
        }
        return instance;
    }

}
