package c.mpayments.android.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import c.mpayments.android.BillingActivity;
import c.mpayments.android.PurchaseListener;
import c.mpayments.android.PurchaseManager;
import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.PurchaseResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The offline one-time purchase: no network, the shipped service configuration, the premium SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePurchaseTest {

	private Application app;
	private final List<String> events = new ArrayList<String>();
	private PurchaseResponse last;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(null);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
		}
		sim("26201");
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		PurchaseManager.attachPurchaseListener(new PurchaseListener() {
			public void onPurchaseSuccess(PurchaseResponse r) { record("success", r); }
			public void onPurchaseFailed(PurchaseResponse r) { record("failed", r); }
			public void onPurchaseCanceled(PurchaseResponse r) { record("canceled", r); }
			public void onPurchasePending(PurchaseResponse r) { record("pending", r); }
		});
	}

	@After
	public void tearDown() {
		PurchaseManager.attachPurchaseListener(null);
		PurchaseRequest request = new PurchaseRequest("test-flows");
		request.setTestModeEnabled(false);
		request.setOfflineModeEnabled(true);
	}

	@Test
	public void choosingAProductSendsTheConfiguredSmsAndReportsSuccess() throws Exception {
		start(new PurchaseRequest("test-flows", "Coins", "Coins"));
		Dialog products = awaitButton("Pay");
		assertTrue(texts(products).contains("1.99 EUR"));
		click(products, "Pay");

		ShadowSmsManager.TextSmsParams sms = awaitSms();
		assertEquals("80300", sms.getDestinationAddress());
		assertEquals("COINS25", sms.getText());
		sms.getSentIntent().send(app, Activity.RESULT_OK, null);
		await("success");
		assertEquals(1.99, last.getPrice(), 0.001);
		assertEquals("EUR", last.getCurrency());
		assertEquals(25, last.getItemAmount());
	}

	@Test
	public void simTheConfigurationDoesNotListEndsInFailure() throws Exception {
		sim("23410");
		start(new PurchaseRequest("test-flows"));
		Dialog message = awaitButton("Close");
		assertTrue(texts(message).contains("Your country is not supported."));
		click(message, "Close");
		await("failed");
		assertNull(lastSms());
	}

	@Test
	public void cancelOnTheProductListReportsCanceled() throws Exception {
		start(new PurchaseRequest("test-flows"));
		click(awaitButton("Pay"), "Cancel");
		await("canceled");
		assertNull(lastSms());
	}

	@Test
	public void preselectedPriceSendsItsSmsAndAFailedSendEndsInFailure() throws Exception {
		start(new PurchaseRequest("test-flows", 0.99));
		ShadowSmsManager.TextSmsParams sms = awaitSms();
		assertEquals("COINS10", sms.getText());
		sms.getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		Dialog message = awaitButton("Close");
		assertTrue(texts(message).contains("The SMS could not be sent.\nYou have not been charged."));
		click(message, "Close");
		await("failed");
	}

	@Test
	public void unknownPreselectedPriceEndsInFailure() throws Exception {
		start(new PurchaseRequest("test-flows", 5.0));
		click(awaitButton("Close"), "Close");
		await("failed");
		assertNull(lastSms());
	}

	@Test
	public void testModeWithPreselectedIndexReportsPendingThenSuccessWithoutSms() throws Exception {
		PurchaseRequest request = new PurchaseRequest("test-flows", 0);
		request.setTestModeEnabled(true);
		start(request);
		await("success");
		assertEquals("[pending, success]", events.toString());
		assertEquals(0.99, last.getPrice(), 0.001);
		assertNull(lastSms());
	}

	@Test
	public void missingSimShowsTheConditionAndReportsFailure() throws Exception {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		start(new PurchaseRequest("test-flows"));
		click(awaitButton("Close"), "Close");
		await("failed");
	}

	// Helpers: the device, the activity, the dialogs.

	private void record(String event, PurchaseResponse response) {
		events.add(event);
		last = response;
	}

	private void sim(String operator) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	private void start(PurchaseRequest request) {
		PurchaseManager.startPurchase(request, app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(BillingActivity.FLOW_OFFLINE_ONE_TIME_PAYMENT, intent.getIntExtra(BillingActivity.EXTRA_PURCHASE_FLOW, -1));
		Robolectric.buildActivity(BillingActivity.class, intent).setup();
	}

	private ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private ShadowSmsManager.TextSmsParams awaitSms() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return lastSms() != null;
			}
		});
		return lastSms();
	}

	private void await(final String event) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return events.contains(event);
			}
		});
	}

	private Dialog awaitButton(final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && find(d.getWindow().getDecorView(), text) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private static void click(Dialog dialog, String text) {
		View button = find(dialog.getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String texts(Dialog dialog) {
		StringBuilder all = new StringBuilder();
		collect(dialog.getWindow().getDecorView(), all);
		return all.toString();
	}

	private static void collect(View view, StringBuilder all) {
		if (view instanceof TextView) {
			all.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), all);
			}
		}
	}
}
