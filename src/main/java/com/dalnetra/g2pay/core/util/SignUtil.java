/*
 * Helpers for building and checking signatures: toMap turns an object's non-static, non-final,
 * non-null fields into a string map, paraFilter drops empty values and signature-control keys, and
 * getSignString joins entries in case-insensitive key order. checkIsSignValidFromResponseString
 * combines XML parsing, that join and an MD5 digest to check a response's own sign field.
 * getObjectFromXML maps response XML onto a given class with XStream limited to a few allowed
 * types.
 */
package com.dalnetra.g2pay.core.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class SignUtil {
    private static Logger log = LoggerFactory.getLogger(SignUtil.class);

    /**
     * 反射生成一个对象所有成员的map（包括父类成员的名称）
     *
     */
    public static Map<String, String> toMap(Object src) throws IllegalArgumentException, IllegalAccessException {
        // Gather all the fields.
        List<Field> fields = new ArrayList<Field>();
        // Collects the fields of this class and of its com.dalnetra superclasses.
        getDeclaredFields(src.getClass(), fields);
        // Build the field map.
        Map<String, String> result = new HashMap<String, String>();
        // Subclass fields come first in the list, so a same-named non-null superclass field is put
        // later and overwrites the subclass value.
        for (Field field : fields) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            // test if it's final
            if ((field.getModifiers() & Modifier.FINAL) == 0) {
                // test if it's static
                if ((field.getModifiers() & Modifier.STATIC) == 0) {
                    // test for null
                    if (field.get(src) != null) {
                        Object value = field.get(src);
                        // String concatenation turns each value into text, e.g. an Integer 5
                        // becomes "5"; other objects use their toString.
                        result.put(field.getName(), "" + value);
                    }
                }

            }
        }
        return result;
    }

    /**
     * 除去数组中的空值和签名参数
     *
     * @param sArray 签名参数组
     * @return 去掉空值与签名参数后的新签名参数组
     */

    public static Map<String, String> paraFilter(Map<String, String> sArray) {

        Map<String, String> result = new HashMap<String, String>();

        // A null or empty input yields a new empty map, never null.
        if (sArray == null || sArray.size() <= 0) {
            return result;
        }

        for (String key : sArray.keySet()) {
            String value = sArray.get(key);
            // Keys sign, sign_type and method are dropped in any letter case, along with null and
            // empty values, e.g. {Sign=x, a=1, b=} becomes {a=1}.
            if (value == null || value.equals("") || key.equalsIgnoreCase("sign")
                    || key.equalsIgnoreCase("sign_type") || key.equalsIgnoreCase("method")) {
                continue;
            }
            result.put(key, value);
        }

        return result;
    }

    /**
     * 批量获取成员属性，包括父类
     */
    public static void getDeclaredFields(Class cls, List<Field> fields) {
        // getDeclaredFields returns every field declared on cls, private and static included, but
        // none inherited; the recursion below supplies those.
        Field[] cfields = cls.getDeclaredFields();
        for (Field f : cfields) {
            fields.add(f);
        }
        // Recursion stops at the first superclass outside com.dalnetra; a class whose direct
        // superclass is Object stops there too.
        if (cls.getSuperclass().getName().startsWith("com.dalnetra")) {
            getDeclaredFields(cls.getSuperclass(), fields);
        }
    }

    /**
     * 获取签名字符串
     */
    public static String getSignString(Map<String, ?> map, String andStr, String endStr, boolean noEndStr, boolean isStr) {
        StringBuilder result = new StringBuilder();
        // Keys are copied into an array so they can be sorted without touching the map.
        String[] keys = map.keySet().toArray(new String[0]);
        //字段排序
        Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
        for (String key : keys) {
            Object value = map.get(key);
            // Null and empty values are skipped, so they add neither a key nor a separator.
            if (value == null || "".equals(value)) {
                continue;
            }
            if (isStr) {
                // With isStr each value is quoted, e.g. a=1 with andStr ":" and endStr "," gives
                // a:"1",.
                result.append(key).append(andStr).append("\"" + value.toString() + "\"").append(endStr);
            } else {
                result.append(key).append(andStr).append(value.toString()).append(endStr);
            }

        }
        // noEndStr removes one trailing endStr, e.g. "a=1&b=2&" becomes "a=1&b=2"; if every value
        // was skipped and endStr is non-empty, delete gets a negative start and throws
        // StringIndexOutOfBoundsException.
        if (noEndStr) {
            result.delete(result.length() - endStr.length(), result.length());
        }
        return result.toString();
    }

    /**
     * Keeps the trailing separator and unquoted values, so a caller can append a final segment, as
     * the sign check does with key=.
     */
    public static String getSignString(Map<String, ?> map, String andStr, String endStr) {
        return getSignString(map, andStr, endStr, false,false);
    }
    /**
     * Same as above but with values wrapped in double quotes.
     */
    public static String getSignString(Map<String, ?> map, String andStr, String endStr, boolean isStr) {
        return getSignString(map, andStr, endStr, false,isStr);
    }
    public static Object getObjectFromXML(String xml, Class tClass) {
        //将从API返回的XML数据映射到Java对象
        XStream xStreamForResponseData = new XStream();
        // Permissions first deny every type, then allow null, primitives, collections, maps,
        // tClass and String, so XML naming any other class is rejected.
        xStreamForResponseData.addPermission(NoTypePermission.NONE);
        xStreamForResponseData.addPermission(NullPermission.NULL);
        xStreamForResponseData.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStreamForResponseData.allowTypeHierarchy(Collection.class);
        xStreamForResponseData.allowTypeHierarchy(Map.class);
        xStreamForResponseData.allowTypes(new Class[]{tClass, String.class});
        // The root element <xml> maps onto tClass.
        xStreamForResponseData.alias("xml", tClass);
        xStreamForResponseData.ignoreUnknownElements();//暂时忽略掉一些新增的字段
        return xStreamForResponseData.fromXML(xml);
    }

    /**
     * 通过API返回的xml结构数据判断签名是否通过
     */
    public static boolean checkIsSignValidFromResponseString(String responseString, String key) throws ParserConfigurationException, IOException, SAXException {
        Map<String, Object> map = XMLParser.getMapFromXML(responseString);
        String signFromAPIResponse = (String) map.get("sign");
        // A response without a sign field fails at once, before any digest is computed.
        if (signFromAPIResponse == "" || signFromAPIResponse == null) {
            log.info("API返回的数据签名数据不存在，有可能被第三方篡改!!!");
            return false;
        }
        log.info("服务器回包里面的签名是:" + signFromAPIResponse);
        //清掉返回数据对象里面的Sign数据（不能把这个数据也加进去进行签名），然后用签名算法进行签名
        map.put("sign", null);
        //将API返回的数据根据用签名算法进行计算新的签名，用来跟API返回的签名进行比较
        //本地签名计算
        String signForAPIResponse = getSignString(map, "=", "&");
        //这里签名没有key在最后
        signForAPIResponse += "key=" + key;
        // Worked case: fields b=2, a=1 and key k give the digested text a=1&b=2&key=k; the sign
        // entry, now null, is skipped by getSignString, and the MD5 result is upper-cased.
        signForAPIResponse = MD5.MD5Encode(signForAPIResponse).toUpperCase();

        // The comparison is exact and case-sensitive, so a lower-case sign in the response fails.
        if (!signForAPIResponse.equals(signFromAPIResponse)) {
            //签名验不过，表示这个API返回的数据有可能已经被篡改了
            log.info("API返回的数据签名验证不通过，有可能被第三方篡改!!!");
            return false;
        }
        log.info("恭喜，API返回的数据签名验证通过!!!");
        return true;

    }
}
