/*
 * Activity base that keeps one reusable progress dialog per screen: showNewLoading creates it on
 * first use and afterwards only updates it, and dismissMyLoading hides it only while it is
 * showing.
 */
package com.privatra.pay.activity;

import android.app.Activity;
import android.app.ProgressDialog;

public class BasePayActivity extends Activity {
	private ProgressDialog loadingDialog;

	/**
	 * 显示加载框, 已有的加载框只换文字
	 */
	public void showNewLoading(boolean cancelable, String message, Activity activity) {
		// The dialog binds to the activity passed on the first call; later calls ignore their
		// activity and only change cancelable and text.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(activity);
		}
		loadingDialog.setCancelable(cancelable);
		loadingDialog.setMessage(message);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void dismissMyLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
