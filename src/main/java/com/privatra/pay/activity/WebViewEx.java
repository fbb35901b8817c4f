/*
 * WebView subclass that only passes its context to WebView.
 */
package com.privatra.pay.activity;

import android.content.Context;
import android.webkit.WebView;

public class WebViewEx extends WebView {
	public WebViewEx(Context context) {
		super(context);
	}
}
