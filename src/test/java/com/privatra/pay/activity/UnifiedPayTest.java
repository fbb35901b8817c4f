/*
 * Robolectric tests for UnifiedPay, driven through its static starters: the caller activity starts
 * the screen for a result, the screen is built from the recorded intent, and each test drives its
 * lifecycle, web view client callbacks or dialogs. A loopback PayServer started per test answers
 * order queries, and walletPays marks a token as paid before the screen queries it. result polls
 * the main looper until the screen finishes and reads the resultCode extra, which is "success" for
 * a paid order and "NOTPAY" otherwise.
 */
package com.privatra.pay.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.privatra.pay.MainApplication;
import com.sun.net.httpserver.HttpServer;

import stubs.PayServer;

@RunWith(RobolectricTestRunner.class)
public class UnifiedPayTest {
	private static final String URL = "https://shop.example/pay";
	private PayServer server;
	private Activity caller;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; PAY_SERVER_URL is static, so each test must
		// reset it to its own server.
		server = new PayServer(0);
		MainApplication.PAY_SERVER_URL = server.url();
		caller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Frees the port and server thread before the next test, even where a test pointed
		// PAY_SERVER_URL elsewhere.
		server.stop();
	}

	/** The screen that the caller's last starter opened, with request code 1. */
	private ActivityController<UnifiedPay> launch() {
		// Every starter is expected to use request code 1; clearing the recorded starts makes the
		// next launch read only the next starter's intent.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		shadowOf(caller).clearNextStartedActivities();
		return Robolectric.buildActivity(UnifiedPay.class, started.intent);
	}

	/** The user comes back from the wallet; returns the resultCode that the screen finishes with. */
	private static String comeBack(ActivityController<UnifiedPay> pay) throws Exception {
		// Pausing and resuming models leaving for the wallet and coming back, which is what makes
		// the screen query the order.
		pay.pause().resume();
		return result(pay.get());
	}

	private static String result(UnifiedPay pay) throws Exception {
		// The query runs on a background thread and posts back to the main looper, so the loop
		// alternates sleeping and idling it, up to 500 × 20 ms = 10 s.
		for (int i = 0; i < 500 && !pay.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Every ending, paid or not, returns RESULT_OK; the outcome is carried only in the
		// resultCode extra.
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		return shadowOf(pay).getResultIntent().getStringExtra("resultCode");
	}

	private void walletPays(String tokenId) throws Exception {
		// After this call the server answers "201" for this token on both query paths.
		new URL(server.url() + "wallet/pay?token_id=" + tokenId).openStream().close();
	}

	private static WebViewEx webView(UnifiedPay pay) throws Exception {
		// wb is private in UnifiedPay, so reflection reads it; renaming that field breaks these
		// helpers.
		java.lang.reflect.Field field = UnifiedPay.class.getDeclaredField("wb");
		field.setAccessible(true);
		return (WebViewEx) field.get(pay);
	}

	private static WebViewClient client(UnifiedPay pay) throws Exception {
		return shadowOf(webView(pay)).getWebViewClient();
	}

	private static RoboCursor wechatLaunches() {
		RoboCursor launches = new RoboCursor();
		// Registers an empty cursor for the mini-program launch URI; the screen's query records
		// its selectionArgs there for tests to compare.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(
				Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"), launches);
		return launches;
	}

	@Test
	public void webPayQueriesTheOrderOnlyWhenTheUserComesBack() throws Exception {
		// The token is paid before launch, yet the screen must not finish until the user comes
		// back: the query happens on resume, not during setup.
		walletPays("t-paid");
		UnifiedPay.startActivity(caller, URL, "t-paid", "o-1");
		ActivityController<UnifiedPay> paid = launch().setup();
		assertEquals(URL, shadowOf(webView(paid.get())).getLastLoadedUrl());
		assertFalse(paid.get().isFinishing());
		assertEquals("success", comeBack(paid));

		// The two-argument starter carries no token, so no paid order is found and the result is
		// NOTPAY.
		UnifiedPay.startActivity(caller, URL);
		assertEquals("NOTPAY", comeBack(launch().setup()));
	}

	@Test
	public void typedWebPaySetsTheUserAgentOrQueriesOnTheReturnPage() throws Exception {
		// For PAY_NEW_ZFB_WAP the sixth argument is the user agent; an empty one makes the screen
		// use a default agent with a fixed browser token.
		UnifiedPay.startActivity(caller, URL, "t-1", "o-1", MainApplication.PAY_NEW_ZFB_WAP, "Caller/1.0");
		assertEquals("Caller/1.0", webView(launch().setup().get()).getSettings().getUserAgentString());
		UnifiedPay.startActivity(caller, URL, "t-1", "o-1", MainApplication.PAY_NEW_ZFB_WAP, "");
		assertTrue(webView(launch().setup().get()).getSettings().getUserAgentString().contains("UCBrowser/11.4.1.939"));

		walletPays("t-jd");
		// For PAY_JD_WAP the sixth argument is a return URL instead; a page starting at it with a
		// query added makes the screen query at once, without waiting for resume.
		UnifiedPay.startActivity(caller, URL, "t-jd", "o-2", MainApplication.PAY_JD_WAP, "https://shop.example/back");
		UnifiedPay jd = launch().setup().get();
		WebViewEx wb = webView(jd);
		// The web view must be the first child of the content view.
		assertSame(wb, ((ViewGroup) jd.findViewById(android.R.id.content)).getChildAt(0));
		client(jd).onPageStarted(wb, "https://shop.example/back?order=o-2", null);
		assertEquals("success", result(jd));

		// With the server stopped the query fails, and the screen still finishes, with NOTPAY.
		server.stop();
		UnifiedPay.startActivity(caller, URL, "t-jd", "o-3", MainApplication.PAY_JD_WAP, "https://shop.example/back");
		jd = launch().setup().get();
		client(jd).onPageStarted(webView(jd), "https://shop.example/back?order=o-3", null);
		assertEquals("NOTPAY", result(jd));
	}

	@Test
	public void miniProgramPayLaunchesWechatAndQueriesTheToken() throws Exception {
		RoboCursor launches = wechatLaunches();
		walletPays("t-mini");
		// Arguments after the type: app id, mini id, mini type 2, isBack "0", pathVersion "1".
		UnifiedPay.startActivitys(caller, "t-mini", MainApplication.PAY_MINI_PROGRAM, "wx-app", "gh-mini", 2, "0", "1");
		ActivityController<UnifiedPay> mini = launch().setup();
		// pathVersion "1" picks the spment path, the token and isBack go into it, and the mini
		// type is passed as a string.
		assertArrayEquals(new String[] { "wx-app", "gh-mini", "pages/spment/result?tokenid=t-mini&isBack=0", "2" },
				launches.selectionArgs);
		assertEquals("success", comeBack(mini));
		// Mini-program pay hides the web view and keeps the queried token in
		// MainApplication.TOKEN_ID.
		assertEquals(View.GONE, webView(mini.get()).getVisibility());
		assertEquals("t-mini", MainApplication.TOKEN_ID);
	}

	@Test
	public void miniProgramPathFollowsPathVersionIsBackAndType() throws Exception {
		RoboCursor launches = wechatLaunches();
		// Mini type 7 is sent as "0", a null isBack as "1", and pathVersion "2" picks the payment
		// path.
		UnifiedPay.startActivitys(caller, "t-2", MainApplication.PAY_MINI_PROGRAM, "wx-app", "gh-mini", 7, null, "2");
		ActivityController<UnifiedPay> unpaid = launch().setup();
		assertArrayEquals(new String[] { "wx-app", "gh-mini", "pages/payment/result?tokenid=t-2&isBack=1", "0" },
				launches.selectionArgs);
		assertEquals("NOTPAY", comeBack(unpaid));

		// A null pathVersion also picks the spment path, and mini type 1 passes through unchanged.
		UnifiedPay.startActivitys(caller, "t-3", MainApplication.PAY_MINI_PROGRAM, "wx-app", "gh-mini", 1, "1", null);
		launch().setup();
		assertEquals("pages/spment/result?tokenid=t-3&isBack=1", launches.selectionArgs[2]);
		assertEquals("1", launches.selectionArgs[3]);
	}

	@Test
	public void queriesWithoutAPaidReplyGiveNotpay() throws Exception {
		walletPays("t-4");
		final String[] reply = new String[2];
		// A second loopback server replies with whatever status and body reply holds, so each case
		// below can set them.
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", exchange -> {
			byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		other.start();
		MainApplication.PAY_SERVER_URL = "http://localhost:" + other.getAddress().getPort() + "/";
		// Cases: HTTP 500 even with a paid-looking body, a non-JSON body, an empty object, and
		// finally no server; web and mini-program queries must both give NOTPAY in each.
		String[][] replies = { { "500", "{\"status\":\"201\",\"resCode\":\"201\"}" }, { "200", "not json" },
				{ "200", "{}" }, null };
		for (String[] each : replies) {
			if (each == null) {
				other.stop(0);
			} else {
				reply[0] = each[0];
				reply[1] = each[1];
			}
			UnifiedPay.startActivity(caller, URL, "t-4", "o-4");
			assertEquals("NOTPAY", comeBack(launch().setup()));
			UnifiedPay.startActivitys(caller, "t-4", MainApplication.PAY_MINI_PROGRAM, "wx-app", "gh-mini", 0, "1", "1");
			assertEquals("NOTPAY", comeBack(launch().setup()));
		}
	}

	@Test
	public void sendTagFinishesAtOnce() {
		// The screen opened by sendTag finishes during setup.
		UnifiedPay.sendTag(caller);
		assertTrue(launch().setup().get().isFinishing());
	}

	@Test
	public void walletLinksGoToTheSystemAndFailuresLoadInTheWebView() throws Exception {
		UnifiedPay.startActivity(caller, URL, "t-5", "o-5");
		UnifiedPay pay = launch().setup().get();
		WebViewEx wb = webView(pay);
		WebViewClient client = client(pay);
		// Wallet schemes and the cashier host must leave the web view for an ACTION_VIEW intent
		// carrying the same URL.
		for (String url : new String[] { "alipays://platformapi/startApp?id=1", "weixin://wap/pay?prepayid=1",
				"mqqapi://forward/url?src=1", "https://mclient.alipay.com/cashier" }) {
			assertTrue(client.shouldOverrideUrlLoading(wb, url));
			Intent view = shadowOf(pay).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		// An ordinary https page stays in the web view and starts nothing.
		assertFalse(client.shouldOverrideUrlLoading(wb, "https://shop.example/next"));
		assertNull(shadowOf(pay).getNextStartedActivity());
		// A wallet URL seen in onPageStarted is also handed to the system.
		client.onPageStarted(wb, "alipays://platformapi/startApp?id=2", null);
		assertEquals("alipays://platformapi/startApp?id=2", shadowOf(pay).getNextStartedActivity().getDataString());

		SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
		// SSL errors are cancelled rather than proceeded.
		client.onReceivedSslError(wb, handler, null);
		assertTrue(shadowOf(handler).wasCancelCalled());

		// With checkActivities on, an unresolvable intent throws ActivityNotFoundException; the
		// screen must catch it, toast text containing its name and load the URL in the web view
		// instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(wb, "weixin://wap/pay?prepayid=2"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("ActivityNotFoundException"));
		assertEquals("weixin://wap/pay?prepayid=2", shadowOf(wb).getLastLoadedUrl());
	}

	@Test
	public void backAsksBeforeReturningNotpay() throws Exception {
		UnifiedPay.startActivity(caller, URL, "t-6", "o-6");
		UnifiedPay pay = launch().setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The back key is consumed and opens a dialog; its negative button keeps the screen open,
		// its positive button finishes it with NOTPAY.
		assertTrue(pay.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pay.isFinishing());

		pay.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("NOTPAY", result(pay));
	}

	@Test
	public void loadingShowsWhilePagesStart() throws Exception {
		UnifiedPay.startActivity(caller, URL, "t-7", "o-7");
		// Only create runs, so the loading dialog can be observed before start and resume.
		ActivityController<UnifiedPay> controller = launch().create();
		WebViewEx wb = webView(controller.get());
		WebViewClient client = client(controller.get());
		// onPageStarted shows the progress dialog, onPageFinished hides it, and
		// shouldOverrideUrlLoading for an ordinary page shows it again.
		client.onPageStarted(wb, URL, null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		client.onPageFinished(wb, URL);
		assertFalse(loading.isShowing());

		client.shouldOverrideUrlLoading(wb, "https://shop.example/next");
		assertTrue(loading.isShowing());
		// Resume hides the dialog, and destroy hides it too.
		controller.start().resume();
		assertFalse(loading.isShowing());
		client.onPageStarted(wb, URL, null);
		assertTrue(loading.isShowing());
		controller.pause().stop().destroy();
		assertFalse(loading.isShowing());
	}

	@Test
	public void runningActivityNameIsTheTopActivitysSimpleName() {
		// The activity manager reports this task list, so the expected name is the top activity's
		// class name without its package.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(caller, UnifiedPay.class);
		shadowOf((ActivityManager) caller.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
		assertEquals("UnifiedPay", UnifiedPay.getRunningActivityName(caller));
	}
}
