/*
 * Looks up an Alipay trade by merchant order number and acts on its status. query makes one
 * synchronous lookup, calls the PayBackBuiness on TRADE_SUCCESS and, while the buyer has not yet
 * paid, starts queryRetry. queryRetry polls on its own single-thread scheduler until the trade
 * succeeds or the attempt limit is reached. The caller supplies the AlipayClient and the callback
 * for both methods.
 */
package com.dalnetra.g2pay.zfb;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.dalnetra.g2pay.core.PayBackBuiness;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZfbQuery{
	private static Logger log = LoggerFactory.getLogger(ZfbQuery.class);
  /**
   * Returns the raw response whatever the trade status, or null if execute threw an
   * AlipayApiException; it does not wait for any polling it starts.
   */
  public static AlipayTradeQueryResponse query(String out_trade_no,AlipayClient alipayClient,PayBackBuiness payBack){
    AlipayTradeQueryRequest  request = new AlipayTradeQueryRequest();
    String biz_content = "{\"out_trade_no\":\""+jsonEscape(out_trade_no)+"\"}";
    request.setBizContent(biz_content);
    AlipayTradeQueryResponse response = null;
    try {
      response = alipayClient.execute(request);
      if(null !=response && response.isSuccess()){
        log.info("买家账号："+response.getBuyerLogonId());
        log.info("商户订单号："+response.getOutTradeNo());
        log.info("支付宝交易号："+response.getTradeNo());
        log.info("总金额："+response.getTotalAmount());
        log.info("订单状态："+response.getTradeStatus());
        // The trade status is acted on only when the code is 10000; any other code is only logged.
        if(response.getCode().equals("10000")){
          /*
           * 根据支付宝返回的交易状态选择业务处理模式
           */
          if ("TRADE_SUCCESS".equalsIgnoreCase(response.getTradeStatus())) {
            payBack.paySuccess(out_trade_no, response.getTradeNo());
          } else if ("WAIT_BUYER_PAY".equalsIgnoreCase(response.getTradeStatus())) {
            log.info("等待用户付款状态，需要轮询查询用户的付款结果");
            // Polling runs on another thread, so query returns at once with this first response.
            queryRetry(out_trade_no,alipayClient,payBack);
          } else if ("TRADE_CLOSED".equalsIgnoreCase(response.getTradeStatus())) {
            // TRADE_CLOSED and TRADE_FINISHED are only logged; paySuccess is not called for them.
            log.info("表示未付款关闭，或已付款的订单全额退款后关闭");
          } else if ("TRADE_FINISHED".equalsIgnoreCase(response.getTradeStatus())) {
            log.info("订单不可退款或撤销");
          }
        }else{
          log.info("请求未成功，请重试");
        }
      }
    } catch (AlipayApiException e) {
      log.error(ExceptionUtils.getStackTrace(e));
    }
    return response;
  }
  
  
  
  /**
   * Each call creates its own scheduler. It runs the first query immediately and then every 5
   * seconds, for at most 12 runs, so the last run starts about 55 seconds after the first. Polling
   * stops on the first TRADE_SUCCESS or after the 12th run.
   */
  public static void queryRetry(String out_trade_no,AlipayClient alipayClient,PayBackBuiness payBack){
	  ScheduledExecutorService service = Executors
              .newSingleThreadScheduledExecutor();
	  int queryPeriod = 5;//查询间隔为5秒
	  

      // 第二个参数为首次执行的延时时间，第三个参数为定时执行的间隔时间
	  Runnable queryRunnable = new Runnable() {

      // The counters belong to this Runnable and are touched only by the one scheduler thread, one
      // run at a time.
      private int count = 0;// 调用次数
      private int maxCount = 12;// 最大调用次数

      @Override
      public void run() {
    	  
    	  count++;
          // Any run past the limit does nothing.
          if (count > maxCount) {
        	  
          } else {
        	  AlipayTradeQueryResponse response;
        	  log.info("重试查询第 "+ count + " 次");
        	  
              AlipayTradeQueryRequest  request = new AlipayTradeQueryRequest();
              String biz_content = "{\"out_trade_no\":\""+jsonEscape(out_trade_no)+"\"}";
              request.setBizContent(biz_content);
              try {
                response = alipayClient.execute(request);
                if(null !=response && response.isSuccess()){
                	log.info("买家账号："+response.getBuyerLogonId());
                	log.info("商户订单号："+response.getOutTradeNo());
                    log.info("支付宝交易号："+response.getTradeNo());
                    log.info("总金额："+response.getTotalAmount());
                    log.info("订单状态："+response.getTradeStatus());
                    // Both code 10000 and TRADE_SUCCESS are needed; any other status,
                    // WAIT_BUYER_PAY included, simply waits for the next run.
                    if(response.getCode().equals("10000") &&
                    		 "TRADE_SUCCESS".equalsIgnoreCase(response.getTradeStatus())){
                      log.info("商户实收金额："+response.getReceiptAmount());
                      log.info("订单总金额："+response.getTotalAmount());
                      log.info("开票给用户金额："+response.getInvoiceAmount());
                      log.info("用户实际付款金额："+response.getBuyerPayAmount());
                      log.info("集分宝金额（开票给支付宝）："+response.getPointAmount());
                      // The executor shuts down even when paySuccess throws.
                      try {
                        payBack.paySuccess(out_trade_no, response.getTradeNo());
                      } finally {
                        service.shutdownNow();
                      }
                    }
                  }
              } catch (AlipayApiException e) {
                // A failed call is logged and still counts toward the 12 attempts.
                log.error(ExceptionUtils.getStackTrace(e));
              }
        	  // The 12th run shuts the scheduler down even if the trade was never paid.
        	  if (count == maxCount) {
        		  log.info("支付超时，退出轮询");
        		  service.shutdownNow();
          }
          }
      }
  };

  // An initial delay of 0 sends the first retry right after the lookup in query.
  service.scheduleAtFixedRate(queryRunnable, 0, queryPeriod, TimeUnit.SECONDS);
  
  }

  private static String jsonEscape(Object value) {
    String s = String.valueOf(value);
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < 0x20) {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }
}
