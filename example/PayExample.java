package example;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privatra.pay.MainApplication;
import com.privatra.pay.activity.UnifiedPay;

/**
 * An example caller, run under Robolectric: it opens UnifiedPay through the starter that its
 * inputs choose, comes back from the wallet and prints the resultCode that it receives. Inputs are
 * system properties: pay.server (the pay server's address), pay.tokenId, and either pay.url,
 * pay.outTradeNo, pay.type, pay.userAgent (web pay) or pay.appId, pay.miniId, pay.miniType,
 * pay.isBack, pay.pathVersion (mini-program pay, chosen by pay.miniId). It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
	public static class Caller extends Activity {
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			System.out.println("resultCode: " + data.getStringExtra("resultCode"));
		}
	}

	@Test
	public void pay() throws Exception {
		MainApplication.PAY_SERVER_URL = System.getProperty("pay.server");
		Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
		String tokenId = System.getProperty("pay.tokenId");
		String url = System.getProperty("pay.url");
		String outTradeNo = System.getProperty("pay.outTradeNo");
		if (System.getProperty("pay.miniId") != null) {
			UnifiedPay.startActivitys(caller, tokenId, MainApplication.PAY_MINI_PROGRAM,
					System.getProperty("pay.appId"), System.getProperty("pay.miniId"),
					Integer.parseInt(System.getProperty("pay.miniType", "0")),
					System.getProperty("pay.isBack"), System.getProperty("pay.pathVersion"));
		} else if (System.getProperty("pay.type") != null) {
			UnifiedPay.startActivity(caller, url, tokenId, outTradeNo,
					System.getProperty("pay.type"), System.getProperty("pay.userAgent"));
		} else {
			UnifiedPay.startActivity(caller, url, tokenId, outTradeNo);
		}
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		ActivityController<UnifiedPay> pay = Robolectric.buildActivity(UnifiedPay.class, started).setup();
		// the user pays in the wallet and comes back
		pay.pause().resume();
		for (int i = 0; i < 1500 && !pay.get().isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(caller).receiveResult(started, shadowOf(pay.get()).getResultCode(),
				shadowOf(pay.get()).getResultIntent());
	}
}
