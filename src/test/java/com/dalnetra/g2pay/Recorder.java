package com.dalnetra.g2pay;

import com.dalnetra.g2pay.core.PayBackBuiness;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The merchant's business hooks in the tests: records each call as one line.
 */
public class Recorder implements PayBackBuiness {
    /**
     * CopyOnWriteArrayList lets the hooks add entries from another thread while a test reads the
     * list.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public void paySuccess(String orderNo, String payno) {
        calls.add("paySuccess " + orderNo + " " + payno);
    }

    @Override
    public void payFaild(String orderNo, String payno, String reson, String tradeStatus) {
        // Null values print as "null", for example "payFaild SC-2 null USERPAYING ...".
        calls.add("payFaild " + orderNo + " " + payno + " " + reson + " " + tradeStatus);
    }
}
