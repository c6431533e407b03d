/*
 * Discards buffered response output not yet sent, keeping headers and status, so a callback writes
 * only its reply.
 */
package com.dalnetra.g2pay.core.util;

import javax.servlet.http.HttpServletResponse;

public class HttpUtil {
    /**
     * 清空响应缓冲区，回调只输出应答内容
     */
    public static void clearBuffer(HttpServletResponse response) {
        response.resetBuffer();
    }
}
