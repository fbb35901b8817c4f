package com.privatra.pay.thread;

/**
 * 后台请求的回调, 全部在主线程调用: onPreExecute, 然后 onSucceed 或 onError, 最后 onPostExecute。
 */
public class UINotifyListener<T> {
	public void onPreExecute() {
	}

	public void onPostExecute() {
	}

	public void onSucceed(T result) {
	}

	public void onError(Object object) {
	}
}
