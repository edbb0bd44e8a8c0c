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
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import mpayments.android.util.ApiRequest;
import mpayments.android.util.Constants;
import stubs.billing.BillingServer;

/** Subscribing (issue 8) and pending subscriptions (issue 10), against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private Application app;
    private BillingServer server;
    private final List<String> events = new ArrayList<>();
    private PurchaseResponse last;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BillingServer.start();
        ApiRequest.baseUrlOverride = server.baseUrl();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("44020");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        SubscriptionManager.attachPurchaseListener(new PurchaseListener() {
            public void onPurchaseSuccess(PurchaseResponse r) { record("success", r); }
            public void onPurchaseFailed(PurchaseResponse r) { record("failed", r); }
            public void onPurchaseCanceled(PurchaseResponse r) { record("canceled", r); }
            public void onPurchasePending(PurchaseResponse r) { record("pending", r); }
        });
    }

    @After
    public void tearDown() {
        SubscriptionManager.attachPurchaseListener(null);
        SubscriptionManager.setPendingTransactionHandlingEnabled(true);
        SubscriptionManager.setInfo(null);
        new PurchaseRequest("test-flows").setTestModeEnabled(false);
        ApiRequest.baseUrlOverride = null;
        server.stop();
    }

    @Test
    public void choosingAnIntervalSendsTheSubscribeSmsAndReportsPendingThenSuccess() throws Exception {
        PurchaseRequest request = new PurchaseRequest("test-flows");
        request.setClientId("user-1");
        start(request, BillingActivity.FLOW_SUBSCRIBE);
        Dialog intervals = awaitButton("Pay");
        assertTrue(texts(intervals).contains("Monthly: 4.99 EUR"));
        click(intervals, "Monthly: 4.99 EUR");
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, 1, 1);
        assertTrue(texts(intervals).contains("Weekly: 1.49 EUR"));
        click(intervals, "Pay");

        ShadowSmsManager.TextSmsParams sms = awaitSms();
        assertEquals("80300", sms.getDestinationAddress());
        assertEquals("SUB GAME", sms.getText());
        Map<String, String> params = request("/1/api/android/subscribe");
        assertEquals("302", params.get("package"));
        assertEquals("uuid-test-flows", params.get("uuid"));
        assertEquals("user-1", params.get("clientid"));
        assertEquals("440", params.get("mcc"));
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        await("pending");
        String id = server.lastTransactionId();
        assertTrue(SubscriptionManager.hasPendingTransactions(app));

        server.setStatus(id, Constants.STATUS_COMPLETED);
        await("success");
        assertEquals(id, last.getTransactionId());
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
        assertFalse(info.isShowing());
        assertTrue(intervals.isShowing());
        click(intervals, "Cancel");
        await("canceled");
        assertNull(lastSms());
    }

    @Test
    public void failedTransactionReportsFailedAndIsNoLongerPending() throws Exception {
        subscribeUntilPending();
        server.setStatus(server.lastTransactionId(), Constants.STATUS_FAILED);
        click(awaitButton("Close"), "Close");
        await("failed");
        assertFalse(SubscriptionManager.hasPendingTransactions(app));
    }

    @Test
    public void unknownServiceReportsFailedWithoutIntervals() throws Exception {
        start(new PurchaseRequest("no-such-key"), BillingActivity.FLOW_SUBSCRIBE);
        Dialog message = awaitButton("Close");
        assertTrue(texts(message).contains("Cannot subscribe: the service does not exist."));
        click(message, "Close");
        await("failed");
    }

    @Test
    public void unsentSmsReportsFailed() throws Exception {
        start(new PurchaseRequest("test-flows"), BillingActivity.FLOW_SUBSCRIBE);
        click(awaitButton("Pay"), "Pay");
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
        click(awaitButton("Pay"), "Pay");
        await("success");
        assertEquals("[pending, success]", events.toString());
        assertEquals(4.99, last.getPrice(), 0.001);
        assertNull(lastSms());
        assertNull(request("/1/api/android/subscribe"));
        assertFalse(SubscriptionManager.hasPendingTransactions(app));
    }

    @Test
    public void missingSimShowsTheConditionAndReportsFailed() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        start(new PurchaseRequest("test-flows"), BillingActivity.FLOW_SUBSCRIBE);
        click(awaitButton("Close"), "Close");
        await("failed");
        assertNull(request("/1/api/android/subscription/test-flows"));
    }

    @Test
    public void pendingSubscriptionIsCheckedOnRequestOnceHandlingIsDisabled() throws Exception {
        ActivityController<BillingActivity> first = subscribeUntilPending();
        String id = server.lastTransactionId();
        first.pause().stop().destroy();
        assertTrue(SubscriptionManager.hasPendingTransactions(app));

        SubscriptionManager.setPendingTransactionHandlingEnabled(false);
        SubscriptionManager.checkPendingTransaction(app);
        launch(BillingActivity.FLOW_CHECK_PENDING_SUBSCRIPTION);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.size() == 2;
            }
        });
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

    private void record(String event, PurchaseResponse response) {
        events.add(event);
        last = response;
    }

    private ActivityController<BillingActivity> subscribeUntilPending() throws Exception {
        ActivityController<BillingActivity> activity = start(new PurchaseRequest("test-flows"), BillingActivity.FLOW_SUBSCRIBE);
        click(awaitButton("Pay"), "Pay");
        awaitSms().getSentIntent().send(app, Activity.RESULT_OK, null);
        await("pending");
        return activity;
    }

    private ActivityController<BillingActivity> start(PurchaseRequest request, int flow) {
        SubscriptionManager.startSubscription(request, app);
        return launch(flow);
    }

    private ActivityController<BillingActivity> launch(int flow) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(flow, intent.getIntExtra(BillingActivity.EXTRA_PURCHASE_FLOW, -1));
        return Robolectric.buildActivity(BillingActivity.class, intent).setup();
    }

    private Map<String, String> request(String path) {
        for (BillingServer.Request r : server.requests()) {
            if (r.path.equals(path)) {
                return r.params;
            }
        }
        return null;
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

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void click(Dialog dialog, String text) {
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String texts(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), all);
        }
    }
}
