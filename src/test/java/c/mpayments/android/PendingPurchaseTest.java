package c.mpayments.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import c.mpayments.android.data.MerchantCredentials;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.Constants;
import mpayments.android.util.TransactionStore;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.billing.BillingServer;

/**
 * Pending one-time purchases: stored when a purchase ends pending, checked later, and offered
 * before a new purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingPurchaseTest {

	private static final String PENDING_TITLE = "Check last purchase";

	private Application app;
	private BillingServer server;
	private final List<String> events = new ArrayList<String>();
	private PurchaseResponse last;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = BillingServer.start();
		ApiRequest.baseUrlOverride = server.baseUrl();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimOperator("26201");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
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
		// Back on every dialog still up stops the flows' status checks before the next test.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				dialog.cancel();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		ApiRequest.baseUrlOverride = null;
		PurchaseManager.attachPurchaseListener(null);
		PurchaseManager.setPendingTransactionHandlingEnabled(true);
	}

	@Test
	public void purchaseThatEndsPendingLeavesAPendingTransaction() throws Exception {
		assertFalse(PurchaseManager.hasPendingTransactions(app));
		purchaseUntilPending();
		assertTrue(PurchaseManager.hasPendingTransactions(app));
	}

	@Test
	public void checkPendingTransactionReportsPendingThenSuccessOncePaid() throws Exception {
		String id = purchaseUntilPending();
		leaveWithBack();
		events.clear();

		PurchaseManager.checkPendingTransaction(app);
		launch(BillingActivity.FLOW_CHECK_PENDING_PURCHASE);
		await("pending");
		assertEquals(id, last.getTransactionId());
		assertTrue(PurchaseManager.hasPendingTransactions(app));

		server.setStatus(id, Constants.STATUS_COMPLETED);
		await("success");
		assertEquals(id, last.getTransactionId());
		assertEquals("Gold coins", last.getItemName());
		assertFalse(PurchaseManager.hasPendingTransactions(app));
	}

	@Test
	public void newPurchaseShowsThePendingDialogOnlyWhileHandlingIsEnabled() throws Exception {
		store("100", "Gold coins");
		startPurchase(new PurchaseRequest("test-flows", 0.99));
		assertTrue(texts(awaitButton("Yes")).contains(PENDING_TITLE));
		assertNull(lastSms());

		PurchaseManager.setPendingTransactionHandlingEnabled(false);
		startPurchase(new PurchaseRequest("test-flows", 0.99));
		assertEquals("80101", awaitSms().getDestinationAddress());
		assertFalse(texts(ShadowDialog.getLatestDialog()).contains(PENDING_TITLE));
	}

	@Test
	public void yesOnThePendingDialogChecksTheStoredTransaction() throws Exception {
		String id = purchaseUntilPending();
		leaveWithBack();
		events.clear();

		startPurchase(new PurchaseRequest("test-flows", 0.99));
		click(awaitButton("Yes"), "Yes");
		await("pending");
		assertEquals(id, last.getTransactionId());
		assertEquals(1, server.transactionIds().size());
	}

	@Test
	public void noOnThePendingDialogGoesOnWithTheNewPurchase() throws Exception {
		store("100", "Gold coins");
		startPurchase(new PurchaseRequest("test-flows", 0.99));
		click(awaitButton("No"), "No");
		assertEquals("80101", awaitSms().getDestinationAddress());
		assertTrue(PurchaseManager.hasPendingTransactions(app));
	}

	@Test
	public void storedResponsesReadBackAndRemovingTheLastEmptiesTheStore() throws Exception {
		MerchantCredentials model = store("7", "Gold coins");
		PurchaseResponse read = TransactionStore.getPendingTransactionIds(model).get(0);
		assertEquals("Gold coins", read.getItemName());
		assertEquals("7", read.getTransactionId());
		assertNull(read.getClientId());

		TransactionStore.removeTransactionId("7", model);
		assertFalse(PurchaseManager.hasPendingTransactions(app));
		TransactionStore.removeTransactionId("7", model);
		assertFalse(PurchaseManager.hasPendingTransactions(app));
	}

	// Helpers: the purchase, the activity, the dialogs.

	private void record(String event, PurchaseResponse response) {
		events.add(event);
		last = response;
	}

	private MerchantCredentials store(String id, String name) {
		MerchantCredentials model = new MerchantCredentials(null, app);
		PurchaseResponse response = new PurchaseResponse();
		response.setTransactionId(id);
		response.setItemName(name);
		TransactionStore.savePendingResponse(response, model);
		return model;
	}

	/** A premium SMS purchase whose status stays pending at the stand-in; returns its id. */
	private String purchaseUntilPending() throws Exception {
		startPurchase(new PurchaseRequest("test-flows", 0.99));
		awaitSms().getSentIntent().send(app, Activity.RESULT_OK, null);
		await("pending");
		return server.lastTransactionId();
	}

	/** The user stops waiting: Back on the progress dialog, then closes the cancel message. */
	private void leaveWithBack() throws Exception {
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog message = ShadowDialog.getLatestDialog();
		click(message, find(message.getWindow().getDecorView(), "Close") != null ? "Close" : "Schließen");
		await("canceled");
	}

	private void startPurchase(PurchaseRequest request) {
		PurchaseManager.startPurchase(request, app);
		launch(BillingActivity.FLOW_ONE_TIME_PAYMENT);
	}

	private void launch(int flow) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(flow, intent.getIntExtra(BillingActivity.EXTRA_PURCHASE_FLOW, -1));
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
