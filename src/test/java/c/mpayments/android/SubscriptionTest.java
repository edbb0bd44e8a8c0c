package c.mpayments.android;

import static c.mpayments.android.TestDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import mpayments.android.util.Constants;

/** Subscribing (issue 8) and pending subscriptions (issue 10), against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Before
    public void setUp() throws Exception {
        startWithStandIn();
        sim("44020");
        SubscriptionManager.attachPurchaseListener(recorder());
    }

    @After
    public void tearDown() {
        reset();
    }

    @Test
    public void choosingAnIntervalSendsTheSubscribeSmsAndReportsPendingThenSuccess() throws Exception {
        PurchaseRequest request = new PurchaseRequest("test-flows");
        request.setClientId("user-1");
        start(request, BillingActivity.FLOW_SUBSCRIBE);
        Dialog intervals = awaitButton("Pay");
        assertTrue(texts(intervals).contains("Monthly: 4.99 EUR"));
        // Clicking the shown interval opens a list dialog. Item 1 picks the weekly plan, whose
        // text then replaces the monthly one in the intervals dialog.
        click(intervals, "Monthly: 4.99 EUR");
        ListView list = find(ShadowDialog.getLatestDialog(), ListView.class);
        list.performItemClick(null, 1, 1);
        assertTrue(texts(intervals).contains("Weekly: 1.49 EUR"));
        click(intervals, "Pay");

        ShadowSmsManager.TextSmsParams sms = awaitSms();
        assertEquals("80300", sms.getDestinationAddress());
        assertEquals("SUB GAME", sms.getText());
        // The subscribe request carries the package, the uuid, the client id set above and the
        // SIM's MCC, 440 from 44020.
        Map<String, String> params = request("/1/api/android/subscribe");
        assertEquals("302", params.get("package"));
        assertEquals("uuid-test-flows", params.get("uuid"));
        assertEquals("user-1", params.get("clientid"));
        assertEquals("440", params.get("mcc"));
        // A sent SMS moves the subscription to pending and stores it.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        await("pending");
        String id = server.lastTransactionId();
        assertTrue(SubscriptionManager.hasPendingTransactions(app));

        server.setStatus(id, Constants.STATUS_COMPLETED);
        await("success");
        assertEquals(id, last.getTransactionId());
        // The success response carries the chosen weekly plan: price 1.49 and interval 7.
        assertEquals(1.49, last.getPrice(), 0.001);
        assertEquals(7, last.getInterval());
        assertEquals("Gold coins", last.getItemName());
        assertFalse(SubscriptionManager.hasPendingTransactions(app));
    }

    @Test
    public void cancelInTheIntervalsDialogReportsCanceled() throws Exception {
        SubscriptionManager.setInfo("Billed by the operator.");
        start(new PurchaseRequest("test-flows"), BillingActivity.FLOW_SUBSCRIBE);
        Dialog intervals = awaitButton("Pay");
        click(intervals, "Info");
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(texts(info).contains("Billed by the operator."));
        click(info, "Cancel");
        // Cancel on the info dialog closes only that dialog, and the intervals dialog stays up.
        assertFalse(info.isShowing());
        assertTrue(intervals.isShowing());
        click(intervals, "Cancel");
        await("canceled");
        // Canceling before Pay sends no SMS.
        assertNull(lastSms());
    }

    @Test
    public void failedTransactionReportsFailedAndIsNoLongerPending() throws Exception {
        subscribeUntilPending();
        // A failed status ends the flow. Close on its message reports failed and removes the
        // stored transaction.
        server.setStatus(server.lastTransactionId(), Constants.STATUS_FAILED);
        tap("Close");
        await("failed");
        assertFalse(SubscriptionManager.hasPendingTransactions(app));
    }

    @Test
    public void unknownServiceReportsFailedWithoutIntervals() throws Exception {
        start(new PurchaseRequest("no-such-key"), BillingActivity.FLOW_SUBSCRIBE);
        Dialog message = awaitButton("Close");
        // An unknown key stops the flow with this message, before any intervals are shown.
        assertTrue(texts(message).contains("Cannot subscribe: the service does not exist."));
        click(message, "Close");
        await("failed");
    }

    @Test
    public void unsentSmsReportsFailed() throws Exception {
        start(new PurchaseRequest("test-flows"), BillingActivity.FLOW_SUBSCRIBE);
        tap("Pay");
        // A generic failure result on the sent intent leads to the SMS error message instead of
        // pending.
        awaitSms().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        Dialog message = awaitButton("Close");
        assertTrue(texts(message).contains("The SMS could not be sent."));
        click(message, "Close");
        await("failed");
        assertFalse(events.contains("success"));
    }

    @Test
    public void testModeReportsSuccessWithoutSubscribeRequestOrSms() throws Exception {
        PurchaseRequest request = new PurchaseRequest("test-flows");
        request.setTestModeEnabled(true);
        start(request, BillingActivity.FLOW_SUBSCRIBE);
        tap("Pay");
        await("success");
        // Test mode still reports pending before success, at the first shown price of 4.99. It
        // sends no SMS, makes no subscribe request and stores nothing.
        assertEquals("[pending, success]", events.toString());
        assertEquals(4.99, last.getPrice(), 0.001);
        assertNull(lastSms());
        assertNull(request("/1/api/android/subscribe"));
        assertFalse(SubscriptionManager.hasPendingTransactions(app));
    }

    @Test
    public void missingSimShowsTheConditionAndReportsFailed() throws Exception {
        noSim();
        start(new PurchaseRequest("test-flows"), BillingActivity.FLOW_SUBSCRIBE);
        tap("Close");
        await("failed");
        // The missing SIM is reported before the service's subscription data is requested.
        assertNull(request("/1/api/android/subscription/test-flows"));
    }

    @Test
    public void pendingSubscriptionIsCheckedOnRequestOnceHandlingIsDisabled() throws Exception {
        ActivityController<BillingActivity> first = subscribeUntilPending();
        String id = server.lastTransactionId();
        // Destroying the first activity ends its flow while the subscription stays stored.
        first.pause().stop().destroy();
        assertTrue(SubscriptionManager.hasPendingTransactions(app));

        SubscriptionManager.setPendingTransactionHandlingEnabled(false);
        SubscriptionManager.checkPendingTransaction(app);
        launch(BillingActivity.FLOW_CHECK_PENDING_SUBSCRIPTION);
        // With handling disabled, the check flow reports pending a second time, then keeps
        // checking until the status is completed.
        await(() -> events.size() == 2);
        assertEquals("[pending, pending]", events.toString());
        assertTrue(SubscriptionManager.hasPendingTransactions(app));

        server.setStatus(id, Constants.STATUS_COMPLETED);
        await("success");
        assertEquals(id, last.getTransactionId());
        assertFalse(SubscriptionManager.hasPendingTransactions(app));
    }

    @Test
    public void checkPendingTransactionDoesNothingWhileHandlingIsEnabled() {
        SubscriptionManager.checkPendingTransaction(app);
        // While handling is enabled the call starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storedSubscriptionIsOfferedForCheckingBeforeANewOne() throws Exception {
        subscribeUntilPending().pause().stop().destroy();
        String id = server.lastTransactionId();

        start(new PurchaseRequest("test-flows"), BillingActivity.FLOW_SUBSCRIBE);
        Dialog pending = awaitButton("Yes");
        assertTrue(texts(pending).contains("Check last purchase"));
        click(pending, "Yes");
        server.setStatus(id, Constants.STATUS_COMPLETED);
        await("success");
        assertEquals(id, last.getTransactionId());
        assertFalse(SubscriptionManager.hasPendingTransactions(app));
    }

    // Helpers: the flow, the device, the dialogs.

    private ActivityController<BillingActivity> start(PurchaseRequest request, int flow) {
        SubscriptionManager.startSubscription(request, app);
        // launch asserts that the started intent runs the given flow.
        return launch(flow);
    }
}
