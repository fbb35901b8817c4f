/*
 * Runs one payment attempt. It either loads a payment page in a WebView or, for the mini-program
 * pay type, asks a content provider to launch a mini program, and then reports the outcome to the
 * caller through setResult. The static starters put Intent extras that initViews copies into
 * fields, most of them static, during onCreate. onCreate sets tag so the first onResume does
 * nothing. Each later onResume, reached when the user comes back from another app, queries the
 * order through OrderService. MyWebViewClient hands payment-app URL schemes to outside activities,
 * and results come back as RESULT_OK with a resultCode extra of "success" or "NOTPAY".
 */
package com.privatra.pay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.privatra.pay.MainApplication;
import com.privatra.pay.bean.OrderBena;
import com.privatra.pay.bean.RequestMsg;
import com.privatra.pay.service.OrderService;
import com.privatra.pay.thread.UINotifyListener;

public class UnifiedPay extends BasePayActivity {
	private WebViewEx wb;// 声明变量

	/**
	 * Set in onCreate and cleared by the first onResume, so the order query runs only on resumes
	 * after the first one.
	 */
	private boolean tag = false;

	private String path;
	String url;
	private String type;
	private String userAgent;
	/**
	 * These fields are static, so they are shared by all instances, and each launch's initViews
	 * overwrites the values from the one before it.
	 */
	private static String tokenId, wxAppId, miniProgramId, miniProgramType,
			mini_pro_type, send_tag, outTradeNo;
	private String isBack;
	private String pathVersion,smallPayType;
	ProgressDialog progressDialog;

	/**
	 * Starts the mini-program flow with request code 1. miniType is sent as a string: for example
	 * 2 becomes "2", which initViews maps back to miniprogramTypes 2.
	 */
	public static void startActivitys(Activity context, String tockenId,
			String type, String appID, String miniId, int miniType,
			String isBack, String pathVersion) {
		Intent intent = new Intent();
		intent.putExtra("smallPayType", type);
		intent.putExtra("tokenId", tockenId);
		intent.putExtra("wxAppId", appID);
		intent.putExtra("miniProgramId", miniId);
		// The empty-string concatenation turns the int into the string that initViews compares
		// against "0", "1" and "2".
		intent.putExtra("miniProgramType", miniType + "");
		intent.putExtra("isBack", isBack);
		intent.putExtra("pathVersion", pathVersion);

		try {
			intent.setClass(context, UnifiedPay.class);
			context.startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Launches with send_tag "wx_mini_type", and initViews finishes the activity at once when it
	 * sees that tag.
	 */
	public static void sendTag(Activity context) {
		Intent it = new Intent();
		it.putExtra("send_tag", "wx_mini_type");
		it.setClass(context, UnifiedPay.class);
		context.startActivityForResult(it, 1);
	}

	/**
	 * WebView flow with no payType, so the user-agent override and the PAY_JD_WAP handling do not
	 * apply.
	 */
	public static void startActivity(Activity context, String url,
			String tokenId, String outTradeNo) {
		Intent it = new Intent();
		it.putExtra("url", url);
		it.putExtra("tokenId", tokenId);
		it.putExtra("outTradeNo", outTradeNo);
		it.setClass(context, UnifiedPay.class);
		context.startActivityForResult(it, 1);
	}

	/**
	 * payType picks the special handling. Under PAY_NEW_ZFB_WAP, userAgent is used as the WebView
	 * user-agent. Under PAY_JD_WAP, it is used as a URL prefix that triggers the order query.
	 */
	public static void startActivity(Activity context, String url,
			String tokenId, String outTradeNo, String type, String userAgent) {
		Intent it = new Intent();
		it.putExtra("url", url);
		it.putExtra("tokenId", tokenId);
		it.putExtra("outTradeNo", outTradeNo);
		it.putExtra("payType", type);
		it.putExtra("userAgent", userAgent);

		it.setClass(context, UnifiedPay.class);
		context.startActivityForResult(it, 1);
	}

	/**
	 * URL-only launch. tokenId and outTradeNo stay at whatever static values an earlier launch
	 * left behind.
	 */
	public static void startActivity(Activity context, String url) {
		Intent it = new Intent();
		it.putExtra("url", url);
		it.setClass(context, UnifiedPay.class);
		context.startActivityForResult(it, 1);
	}

	/**
	 * Any resume after the first one means the user has come back, most likely from an outside
	 * payment app, so the order status is queried and the result closes the activity.
	 */
	@Override
	protected void onResume() {
		dismissMyLoading();
		if (tag) {
			tag = false;
		} else {
			// Mini-program mode hides the WebView and uses the query that carries the trade type.
			// Every other mode uses the tokenId-based query.
			if(smallPayType!=null&&smallPayType.equalsIgnoreCase(MainApplication.PAY_MINI_PROGRAM)){
				wb.setVisibility(View.GONE);
				progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage("正在加载中，请稍等......");
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setCancelable(true);
		        progressDialog.show();
				// Publishes the token on the application class before the query is made.
				MainApplication.TOKEN_ID = tokenId;
				queryOrder(tokenId,null,smallPayType);

				Log.i("PayDebug", "onResume");
			}else{
			progressDialog = new ProgressDialog(this);
	        progressDialog.setMessage("正在加载中，请稍等......");
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCancelable(true);
	        progressDialog.show();
			queryOrder(tokenId, outTradeNo);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * 查询订单支付结果
	 */
	private void queryOrder(final String tokenId, String outTradeNo) {

		RequestMsg msg = new RequestMsg();
		msg.setTokenId(tokenId);
		msg.setOutTradeNo(outTradeNo);

		// The service is handed tokenId with a null second argument. Each callback dismisses the
		// dialog opened in onResume, sets a result and finishes.
		OrderService.getInstance().queryOrder(tokenId, null,new UINotifyListener<OrderBena>() {
					public void onError(Object object) {
						super.onError(object);
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// A failed query is reported as NOTPAY, the same as an unpaid order.
						Intent returnIntend = new Intent();
						returnIntend.putExtra("resultCode", "NOTPAY");
						setResult(RESULT_OK, returnIntend);
						finish();
						try {
							if (wb != null) {
								String ua = wb.getSettings().getUserAgentString();
								wb.getSettings().setUserAgentString(ua);
					        }
						} catch (Exception e) {
						}
					}

					@Override
					public void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					public void onPostExecute() {
						super.onPostExecute();
					}

					@Override
					public void onSucceed(OrderBena result) {
						try {
							progressDialog.dismiss();
							if (wb != null) {
								String ua = wb.getSettings().getUserAgentString();
								wb.getSettings().setUserAgentString(ua);
							}
						} catch (Exception e) {
						}

						if (result != null) {
							// Only status "201" counts as paid. A null result, a null status or
							// any other status gives NOTPAY.
							if (result.getStatus() != null
									&& result.getStatus()
											.equalsIgnoreCase("201")) {
								Intent returnIntend = new Intent();
								returnIntend.putExtra("resultCode", "success");
								setResult(RESULT_OK, returnIntend);
								finish();
							} else {
								Intent returnIntend = new Intent();
								returnIntend.putExtra("resultCode", "NOTPAY");
								setResult(RESULT_OK, returnIntend);
								finish();
							}
						} else {
							Intent returnIntend = new Intent();
							returnIntend.putExtra("resultCode", "NOTPAY");
							setResult(RESULT_OK, returnIntend);
							finish();

						}
					}
				});

	}
	
	/**
	 * 小程序支付查询
	 */
	private void queryOrder(final String tokenId, String outTradeNo,String smallPayType) {

		RequestMsg msg = new RequestMsg();
		msg.setTokenId(tokenId);
		msg.setOutTradeNo(outTradeNo);
		msg.setTradeType(smallPayType);
		// Same shape as the other query, but it sends a RequestMsg with tokenId, outTradeNo and
		// the trade type, and it reads getResCode instead of getStatus.
		OrderService.getInstance().SmallProgramQueryOrder(msg,new UINotifyListener<OrderBena>() {
					public void onError(Object object) {
						super.onError(object);
						progressDialog.dismiss();
						Intent returnIntend = new Intent();
						returnIntend.putExtra("resultCode", "NOTPAY");
						setResult(RESULT_OK, returnIntend);
						finish();
					}

					@Override
					public void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					public void onPostExecute() {
						super.onPostExecute();
					}

					@Override
					public void onSucceed(OrderBena result) {
							progressDialog.dismiss();
						if (result != null) {
							// For example, resCode "201" leads to "success", while "200" or null
							// leads to "NOTPAY".
							if (result.getResCode() != null&& result.getResCode().equalsIgnoreCase("201")) {
								Intent returnIntend = new Intent();
								returnIntend.putExtra("resultCode", "success");
								setResult(RESULT_OK, returnIntend);
								finish();
							} else {
								Intent returnIntend = new Intent();
								returnIntend.putExtra("resultCode", "NOTPAY");
								setResult(RESULT_OK, returnIntend);
								finish();
							}
						} else {
							Intent returnIntend = new Intent();
							returnIntend.putExtra("resultCode", "NOTPAY");
							setResult(RESULT_OK, returnIntend);
							finish();

						}
					}
				});

	}

	@Override
	protected void onDestroy() {
		dismissMyLoading();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks a fresh creation so the onResume that follows skips the order query.
		tag = true;
		initViews();
	}
	/**
	 * Static and public, so it keeps the last mini-program type chosen by any instance.
	 */
	public static int miniprogramTypes = 0;
	/**
	 * Default result page, replaced in initViews according to pathVersion.
	 */
	private String path_result = "pages/payment/result";

	@SuppressLint({ "JavascriptInterface", "NewApi", "SetJavaScriptEnabled" })
	private void initViews() {
		tokenId = getIntent().getStringExtra("tokenId");
		outTradeNo = getIntent().getStringExtra("outTradeNo");
		smallPayType = getIntent().getStringExtra("smallPayType");
		wxAppId = getIntent().getStringExtra("wxAppId");
		miniProgramId = getIntent().getStringExtra("miniProgramId");
		miniProgramType = getIntent().getStringExtra("miniProgramType");
		mini_pro_type = getIntent().getStringExtra("package_name");
		send_tag = getIntent().getStringExtra("send_tag");
		pathVersion = getIntent().getStringExtra("pathVersion");
		isBack = getIntent().getStringExtra("isBack");
		// An activity started by sendTag closes straight away without building the WebView.
		if (send_tag != null && send_tag.equalsIgnoreCase("wx_mini_type")) {
			finish();
		} else {
			wb = new WebViewEx(this);
			wb.getSettings().setJavaScriptEnabled(true);
			WebSettings settings = wb.getSettings();

			// Zoom controls are only turned off on API level 17 here. Zooming is disabled for all
			// levels further down.
			if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				settings.setDisplayZoomControls(false);
			}

			settings.setLoadWithOverviewMode(true); // 网页默认自动全屏
			settings.setDomStorageEnabled(true); // 支持dom存储
			wb.getSettings().setAllowFileAccessFromFileURLs(false);
			wb.getSettings().setAllowUniversalAccessFromFileURLs(false);

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int mDensity = metrics.densityDpi;

			// Densities other than low, medium and high keep the WebView's default zoom.
			if (mDensity == DisplayMetrics.DENSITY_LOW) {
				settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			} else if (mDensity == DisplayMetrics.DENSITY_MEDIUM) {
				settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			} else if (mDensity == DisplayMetrics.DENSITY_HIGH) {
				settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			}

			settings.setUseWideViewPort(true);
			// 自适应屏幕
			settings.setLoadWithOverviewMode(true);
			settings.setDefaultTextEncodingName("utf-8");
			// Sets an 8 MiB app cache limit and cache path, but the app cache is switched off and
			// loads skip the cache.
			wb.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
			String appCachePath = getApplicationContext().getCacheDir()
					.getAbsolutePath();
			wb.getSettings().setAppCachePath(appCachePath);
			wb.getSettings().setAllowFileAccess(true);
			wb.getSettings().setAppCacheEnabled(false);
			wb.setWebChromeClient(new myWebChromeClien());
			// 调用webview内部的Client
			wb.setWebViewClient(new MyWebViewClient());
			// 不使用缓存
			wb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setSupportZoom(false);
			settings.setBuiltInZoomControls(false);
			// 重点，进入该地址
			url = getIntent().getStringExtra("url");
			type = getIntent().getStringExtra("payType");
			userAgent = getIntent().getStringExtra("userAgent");
			// The user-agent override applies only when payType is PAY_NEW_ZFB_WAP. A supplied
			// userAgent wins, and otherwise a fixed mobile browser string is used.
			if (type != null && !"".equals(type)) {
				if (type.equals(MainApplication.PAY_NEW_ZFB_WAP)) {
					if (userAgent != null && !"".equals(userAgent)) {
						wb.getSettings().setUserAgentString(userAgent);
					} else {
						wb.getSettings()
								.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; zh-CN; MI 2A Build/JRO03L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/40.0.2214.89 UCBrowser/11.4.1.939 Mobile Safari/537.36");
					}
				}
			}
			// In mini-program mode no URL is loaded. The launch request goes through the content
			// provider instead.
			if(smallPayType!=null&&smallPayType.equalsIgnoreCase(MainApplication.PAY_MINI_PROGRAM)){
				
				// "0", "1" and "2" map to the same int. Any other string, for example "7", falls
				// back to 0.
				if(miniProgramType.equals("0")){
					miniprogramTypes = 0;	
				}else if(miniProgramType.equals("1")){
					miniprogramTypes = 1;
				}else if(miniProgramType.equals("2")){
					miniprogramTypes = 2;
				}else{
					miniprogramTypes = 0;
				}
				String appId = wxAppId;
				String userName = miniProgramId;
				
				// pathVersion "1" or null selects "pages/spment/result". Any other value selects
				// "pages/payment/result".
				if(pathVersion !=null){
					if(pathVersion.equalsIgnoreCase("1")){
						path_result = "pages/spment/result";
					}else{
						path_result = "pages/payment/result";
					}
				}else{
					path_result = "pages/spment/result";
				}
				// isBack "0" keeps 0, and null or any other value gives 1. For example, token
				// "abc", pathVersion "1" and isBack "0" give
				// "pages/spment/result?tokenid=abc&isBack=0".
				if(isBack!=null){	
				if(isBack.equalsIgnoreCase("0")){
					path = path_result+"?tokenid="+tokenId+"&isBack="+"0";
				}else{
					path = path_result+"?tokenid="+tokenId+"&isBack="+"1";
				}
			  }else{
				   path = path_result+"?tokenid="+tokenId+"&isBack="+"1";
			  }

				ContentResolver contentResolver = getContentResolver();
				Uri uri = Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram");
				// The provider gets the app id, the mini-program id, the result path and the type
				// as a string, in that order, through the selectionArgs slot.
				String[] args = { appId, userName, path,miniprogramTypes+""};
				Cursor cursor;
				// Only the query's side effect matters here; the cursor is closed without being
				// read.
				if ((cursor = contentResolver.query(uri, null, null, args, null)) != null) {
				    cursor.close();
				}
				Intent intent = new Intent();
				intent.setClassName(this, "com.tencent.mm.plugin.base.stub.WXEntryActivity");
				Bundle bundle = new Bundle();
				bundle.putString("_launch_wxminiprogram_username", userName);
				bundle.putString("_launch_wxminiprogram_path", path);
				bundle.putInt("_launch_wxminiprogram_type", miniprogramTypes);				
			}else{
				wb.loadUrl(url);
			}
			// The WebView is made the activity's content view only when payType equals PAY_JD_WAP.
			if (type != null && !"".equals(type)) {
				if (type.equals(MainApplication.PAY_JD_WAP)) {
					setContentView(wb);
				}
			}
		}

	}

	/**
	 * Back is consumed and replaced by a confirmation, so the activity cannot close without
	 * setting a result.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming ends with NOTPAY and finish. Cancelling only closes the dialog and leaves the
	 * page as it is.
	 */
	public void showConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("交易未完成,确定结束交易?");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent returnIntend = new Intent();
						returnIntend.putExtra("resultCode", "NOTPAY");
						setResult(RESULT_OK, returnIntend);
						finish();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	final class InJavaScriptLocalObj {

		public void showSource(String html) {
			Log.d("HTML", html);

		}
	}

	/**
	 * Sends payment-app links to outside activities and shows or hides the loading indicator
	 * around page loads.
	 */
	@SuppressLint("NewApi")
	final class MyWebViewClient extends WebViewClient {

		public MyWebViewClient() {
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// 证书校验失败时中止加载
			handler.cancel();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			try {
				showNewLoading(true, "加载中...", UnifiedPay.this);
				Log.i("tag", "onPageStarted url-->" + url);
				Uri uri = Uri.parse(url);
				if (url.startsWith("alipays://")) {
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					startActivity(intent);
				} else if (uri.getScheme().equals("mqqapi")
						&& uri.getHost().equals("forward")) {
					// 拦截mqqapi调用，交给QQ处理
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					startActivity(intent);
					return;
				}
				
				// Under PAY_JD_WAP the userAgent extra serves as the return-URL prefix. A page
				// starting with it means the flow has come back, so the order is queried.
				if (type != null) {
				if (type.equals(MainApplication.PAY_JD_WAP)) {
					if (url.startsWith(userAgent)) {
						queryOrder(tokenId, outTradeNo);
					}
				}
				}
			} catch (Exception e) {
				Log.e("tag", "onPageStarted " + e);
			}
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * The loading indicator is shown before any routing, and the PAY_JD_WAP prefix check runs
		 * before the scheme checks, so a matching URL is queried even if it is also handed outside
		 * the app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try {
				
				Log.i("tag", "shouldOverrideUrlLoading url-->" + url);
				showNewLoading(true, "加载中...", UnifiedPay.this);
				Uri uri = Uri.parse(url);
				if (type != null) {
				if (type.equals(MainApplication.PAY_JD_WAP)) {
					if (url.startsWith(userAgent)) {
						queryOrder(tokenId, outTradeNo);
					}
				}
				}
				// Returning true for each scheme hands the URL to an outside app and stops the
				// WebView from trying to load a scheme it cannot handle.
				if (uri.getScheme().equals("mqqapi")
						&& uri.getHost().equals("forward")) {
					// 拦截mqqapi调用，交给QQ处理
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					startActivity(intent);
					return true;
				} else if (url.startsWith("weixin://")) {
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					startActivity(intent);
					return true;
				} else if (uri.getHost().equals("mclient.alipay.com")) {// 拦截支付宝逻辑
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					startActivity(intent);
					return true;
				} else if (url.startsWith("alipays://")) {// 拦截支付宝逻辑
					Intent intent = new Intent("android.intent.action.VIEW", uri);
					startActivity(intent);
					return true;
				} else {
					// Ordinary http(s) URLs fall through to the default handling and load inside
					// the WebView.
					return super.shouldOverrideUrlLoading(view, url);
				}
			} catch (Exception e) {
				// A URL with no scheme or host makes the equals calls throw. This branch then
				// shows the exception as a toast and loads the URL directly.
				Log.e("tag", "shouldOverrideUrlLoading " + e);
				Toast.makeText(UnifiedPay.this, e + "", Toast.LENGTH_LONG)
						.show();
				view.loadUrl(url);
				return true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		  try {
			    // Hides the loading indicator that onPageStarted or shouldOverrideUrlLoading
			    // showed.
			    dismissMyLoading();
			    Log.i("tag","onPageFinished url-->"+url);
		  }catch (Exception e) {
		  }   
			super.onPageFinished(view, url);
		}

		/**
		 * Load errors are only logged. The loading indicator stays up and no result is set.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			try {
				Log.i("tag","onReceivedError errorCode-->"+errorCode+",description--"+description);
			} catch (Exception e) {
			}
		}
	}

	class myWebChromeClien extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * 获得栈顶Activity名字
	 */
	public static String getRunningActivityName(Context context) { 
		// Reads the top activity of the most recent task and returns its simple class name. For
		// example, "com.privatra.pay.activity.UnifiedPay" gives "UnifiedPay".
		ActivityManager activityManager = 
	    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    String runningActivity = 
	          activityManager.getRunningTasks(1).get(0).topActivity.getClassName(); 
	    // If the name has no dot, lastIndexOf returns -1 and the whole name is returned.
	    String contextActivity = runningActivity.substring(runningActivity.lastIndexOf(".")+1);
	    return contextActivity; 
	}

}
