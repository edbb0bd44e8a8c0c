package c.mpayments.android;

import static c.mpayments.android.TestDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.telephony.SmsManager;

import c.mpayments.android.data.Transaction;
import mpayments.android.util.Constants;
import mpayments.android.util.TransactionStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pending one-time purchases: stored when a purchase ends pending, checked later, and offered
 * before a new purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingPurchaseTest {

	/**
	 * Title of the dialog that offers to check a stored transaction before a new purchase starts.
	 */
	private static final String PENDING_TITLE = "Check last purchase";

	@Before
	public void setUp() throws Exception {
		startWithStandIn();
		sim("26201");
		PurchaseManager.attachPurchaseListener(recorder());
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
		reset();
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
		// The purchase flow has to end as canceled before the check flow starts. Clearing events
		// afterwards lets await see only the check's results.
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
		// Seeds a stored transaction directly instead of running a purchase.
		store("100", "Gold coins");
		startPurchase(new PurchaseRequest("test-flows", 0.99));
		assertTrue(texts(awaitButton("Yes")).contains(PENDING_TITLE));
		// While the dialog waits for an answer, no SMS has been sent.
		assertNull(lastSms());

		// With handling disabled, the same start skips the dialog and sends the premium SMS right
		// away.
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
		tap("Yes");
		await("pending");
		assertEquals(id, last.getTransactionId());
		assertEquals(1, server.transactionIds().size());
	}

	@Test
	public void noOnThePendingDialogGoesOnWithTheNewPurchase() throws Exception {
		store("100", "Gold coins");
		startPurchase(new PurchaseRequest("test-flows", 0.99));
		tap("No");
		assertEquals("80101", awaitSms().getDestinationAddress());
		// No leaves the stored transaction in place while the new purchase proceeds.
		assertTrue(PurchaseManager.hasPendingTransactions(app));
	}

	@Test
	public void storedResponsesReadBackAndRemovingTheLastEmptiesTheStore() throws Exception {
		Transaction model = store("7", "Gold coins");
		PurchaseResponse read = TransactionStore.getPendingResponses(model).get(0);
		assertEquals("Gold coins", read.getItemName());
		assertEquals("7", read.getTransactionId());
		// store() never sets a client id, so it reads back as null.
		assertNull(read.getClientId());

		TransactionStore.removeTransactionId("7", model);
		assertFalse(PurchaseManager.hasPendingTransactions(app));
		// Removing an id that is already gone does not throw, and the store stays empty.
		TransactionStore.removeTransactionId("7", model);
		assertFalse(PurchaseManager.hasPendingTransactions(app));
	}

	@Test
	public void aPendingSubscriptionLeavesPurchasesAndTheirPendingCheckAlone() throws Exception {
		SubscriptionManager.attachPurchaseListener(recorder());
		// Tearing down the subscription's activity stops its flow. Clearing the SMS record makes
		// awaitSms below wait for the purchase's own SMS.
		subscribeUntilPending().pause().stop().destroy();
		events.clear();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		int transactionRequests = transactionRequests();

		PurchaseManager.checkPendingTransaction(app);
		// With only a subscription stored, the purchase check activity finishes at once, reports
		// nothing and makes no transaction request.
		assertTrue(launch(BillingActivity.FLOW_CHECK_PENDING_PURCHASE).get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.isEmpty());
		assertEquals(transactionRequests, transactionRequests());

		startPurchase(new PurchaseRequest("test-flows", 0.99));
		awaitSms().getSentIntent().send(app, Activity.RESULT_OK, null);
		await("pending");
		server.setStatus(server.lastTransactionId(), Constants.STATUS_COMPLETED);
		await("success");
		// Completing the purchase leaves the stored subscription pending, so the two stores are
		// kept apart.
		assertTrue(SubscriptionManager.hasPendingTransactions(app));
	}

	@Test
	public void subscriptionPendingCheckWithOnlyAPurchaseStoredClosesSilently() throws Exception {
		store("100", "Gold coins");
		SubscriptionManager.attachPurchaseListener(recorder());
		SubscriptionManager.setPendingTransactionHandlingEnabled(false);
		SubscriptionManager.checkPendingTransaction(app);
		// The subscription check finds no stored subscription and closes, even with handling
		// disabled; the stored purchase is never looked up.
		assertTrue(launch(BillingActivity.FLOW_CHECK_PENDING_SUBSCRIPTION).get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.isEmpty());
		assertEquals(0, transactionRequests());
	}

	// Helpers: the purchase, the activity.

	private Transaction store(String id, String name) {
		// The returned model is the handle TransactionStore reads and writes through, and the
		// caller reuses it for reading back.
		Transaction model = new Transaction(null, app);
		PurchaseResponse response = new PurchaseResponse();
		response.setTransactionId(id);
		response.setItemName(name);
		TransactionStore.savePendingResponse(response, model);
		return model;
	}

	/** A premium SMS purchase whose status stays pending at the stand-in; returns its id. */
	private String purchaseUntilPending() throws Exception {
		startPurchase(new PurchaseRequest("test-flows", 0.99));
		// Reporting RESULT_OK through the SMS sent intent is what moves the flow to pending.
		awaitSms().getSentIntent().send(app, Activity.RESULT_OK, null);
		await("pending");
		return server.lastTransactionId();
	}

	private int transactionRequests() {
		// Counts requests whose path contains /transaction, to show that a check made no status
		// call.
		return (int) server.requests().stream().filter(r -> r.path.contains("/transaction")).count();
	}

	/** The user stops waiting: Back on the progress dialog, then closes the cancel message. */
	private void leaveWithBack() {
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog message = ShadowDialog.getLatestDialog();
		// The close button's text depends on which strings are loaded, English or German.
		click(message, find(message, "Close") != null ? "Close" : "Schließen");
		await("canceled");
	}

	private void startPurchase(PurchaseRequest request) {
		PurchaseManager.startPurchase(request, app);
		// launch fails unless the started intent asks for the one-time payment flow.
		launch(BillingActivity.FLOW_ONE_TIME_PAYMENT);
	}
}
