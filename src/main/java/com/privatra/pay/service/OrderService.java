/*
 * Queries order state from the pay server over HTTP GET. Each public query builds a path of
 * URL-encoded parameters and hands it to request. request calls onPreExecute on the caller's
 * thread, runs fetch on a shared cached thread pool, and posts the outcome to the main looper as
 * onError or onSucceed, always followed by onPostExecute. The base address is read from
 * MainApplication.PAY_SERVER_URL when fetch runs, so it must be set before any query is issued.
 */
package com.privatra.pay.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.privatra.pay.MainApplication;
import com.privatra.pay.bean.OrderBena;
import com.privatra.pay.bean.RequestMsg;
import com.privatra.pay.thread.UINotifyListener;

/**
 * 向支付服务器 (MainApplication.PAY_SERVER_URL) 查询订单, 请求在后台线程, 结果在主线程通知。
 */
public class OrderService {
	/**
	 * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
	 * instance and one thread pool.
	 */
	private static OrderService instance;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static synchronized OrderService getInstance() {
		if (instance == null) {
			instance = new OrderService();
		}
		return instance;
	}

	/**
	 * 查询订单, 回复的 status 为 "201" 表示已支付
	 */
	public void queryOrder(String tokenId, String outTradeNo,
			UINotifyListener<OrderBena> listener) {
		// Every param starts with "&", so the path reads "order/query?&token_id=...": tokenId "t
		// 1" with a null outTradeNo gives "order/query?&token_id=t+1".
		request("order/query?" + param("token_id", tokenId)
				+ param("out_trade_no", outTradeNo), listener);
	}

	/**
	 * 小程序支付查询, 回复的 resCode 为 "201" 表示已支付
	 */
	public void SmallProgramQueryOrder(RequestMsg msg,
			UINotifyListener<OrderBena> listener) {
		request("order/smallProgramQuery?" + param("token_id", msg.getTokenId())
				+ param("out_trade_no", msg.getOutTradeNo())
				+ param("trade_type", msg.getTradeType()), listener);
	}

	/**
	 * A null value yields no parameter at all; UTF-8 is a required Java charset, so the
	 * IllegalStateException branch is not expected to run.
	 */
	private static String param(String name, String value) {
		try {
			return value == null ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void request(final String path, final UINotifyListener<OrderBena> listener) {
		listener.onPreExecute();
		// Bound to the main looper, so the callbacks run on the main thread whichever thread
		// called request.
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				OrderBena result = null;
				Object error = null;
				try {
					result = fetch(MainApplication.PAY_SERVER_URL + path);
				} catch (Exception e) {
					// Any failure, whether connection, HTTP error status or unparsable JSON, goes
					// to onError as the exception, and onSucceed is then skipped.
					error = e;
				}
				final OrderBena finalResult = result;
				final Object finalError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (finalError != null) {
							listener.onError(finalError);
						} else {
							listener.onSucceed(finalResult);
						}
						listener.onPostExecute();
					}
				});
			}
		});
	}

	private static OrderBena fetch(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Ten-second connect and read limits bound how long a query waits before it reports
		// onError.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			// an HTTP error makes getInputStream throw
			StringBuilder body = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream(), "UTF-8"));
			// Lines are joined without separators, which JSON parsing tolerates.
			for (String line; (line = reader.readLine()) != null;) {
				body.append(line);
			}
			JSONObject json = new JSONObject(body.toString());
			// Missing keys become null, not empty strings, so a reply of {} yields an OrderBena
			// whose fields are both null.
			return new OrderBena(json.optString("status", null),
					json.optString("resCode", null));
		} finally {
			// Runs even when reading or parsing throws.
			conn.disconnect();
		}
	}
}
