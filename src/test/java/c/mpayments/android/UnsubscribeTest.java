package c.mpayments.android;

import static c.mpayments.android.SubscriptionTest.await;
import static c.mpayments.android.SubscriptionTest.click;
import static c.mpayments.android.SubscriptionTest.find;
import static c.mpayments.android.SubscriptionTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import mpayments.android.util.ApiRequest;
import mpayments.android.util.Constants;
import stubs.billing.BillingServer;

/** Unsubscribing (issue 9), against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnsubscribeTest {

    private Application app;
    private BillingServer server;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BillingServer.start();
        ApiRequest.baseUrlOverride = server.baseUrl();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("44020");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        SubscriptionManager.attachUnsubscribeListener(new UnsubscribeListener() {
            public void onUnsubscribeSuccess() { events.add("success"); }
            public void onUnsubscribeFailed(int reason) { events.add("failed:" + reason); }
            public void onUnsubscribeCanceled() { events.add("canceled"); }
        });
    }

    @After
    public void tearDown() {
        SubscriptionManager.attachUnsubscribeListener(null);
        new PurchaseRequest("test-flows").setTestModeEnabled(false);
        ApiRequest.baseUrlOverride = null;
        server.stop();
    }

    @Test
    public void activeSubscriptionIsStoppedBySmsAndReportsSuccess() throws Exception {
        stop(new PurchaseRequest("test-flows"));
        ShadowSmsManager.TextSmsParams sms = awaitSms();
        assertEquals("80300", sms.getDestinationAddress());
        assertEquals("STOP GAME", sms.getText());
        Map<String, String> params = request("/1/api/android/unsubscribe");
        assertEquals("uuid-test-flows", params.get("uuid"));
        assertEquals("301", params.get("package"));
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);

        server.setStatus(server.lastTransactionId(), Constants.STATUS_COMPLETED);
        awaitEvent("success");
        assertEquals("[success]", events.toString());
    }

    @Test
    public void endedSubscriptionReportsAlreadyUnsubscribed() throws Exception {
        server.setSubscriptionActive("uuid-test-flows", false);
        stop(new PurchaseRequest("test-flows"));
        awaitSms().getSentIntent().send(app, Activity.RESULT_OK, null);
        Dialog message = awaitButton("Close");
        assertTrue(texts(message).contains("You are not subscribed to this service."));
        click(message, "Close");
        awaitEvent("failed:" + SubscriptionManager.ALREADY_UNSUBSCRIBED);
    }

    @Test
    public void unsentSmsReportsSmsCouldNotBeSent() throws Exception {
        stop(new PurchaseRequest("test-flows"));
        awaitSms().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        click(awaitButton("Close"), "Close");
        awaitEvent("failed:" + SubscriptionManager.SMS_COULD_NOT_BE_SENT);
    }

    @Test
    public void backWhileWaitingReportsCanceled() throws Exception {
        // Nothing answers on this port, so the subscription request keeps retrying until canceled.
        ApiRequest.baseUrlOverride = "http://127.0.0.1:1";
        stop(new PurchaseRequest("test-flows"));
        ShadowDialog.getLatestDialog().cancel();
        Dialog message = awaitButton("Close");
        assertTrue(texts(message).contains("Your subscription has not changed."));
        click(message, "Close");
        awaitEvent("canceled");
        assertNull(lastSms());
    }

    @Test
    public void unknownServiceReportsReasonUnknown() throws Exception {
        stop(new PurchaseRequest("no-such-key"));
        click(awaitButton("Close"), "Close");
        awaitEvent("failed:" + SubscriptionManager.REASON_UNKNOWN);
        assertNull(request("/1/api/android/unsubscribe"));
    }

    @Test
    public void missingSimReportsItsCode() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        stop(new PurchaseRequest("test-flows"));
        click(awaitButton("Close"), "Close");
        awaitEvent("failed:" + SubscriptionManager.SIM_CARD_NOT_PRESENT);
    }

    @Test
    public void testModeReportsSuccessWithoutUnsubscribeRequestOrSms() throws Exception {
        PurchaseRequest request = new PurchaseRequest("test-flows");
        request.setTestModeEnabled(true);
        stop(request);
        awaitEvent("success");
        assertNull(lastSms());
        assertNull(request("/1/api/android/unsubscribe"));
    }

    // Helpers

    private void stop(PurchaseRequest request) {
        SubscriptionManager.stopSubscription(request, app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BillingActivity.FLOW_UNSUBSCRIBE, intent.getIntExtra(BillingActivity.EXTRA_PURCHASE_FLOW, -1));
        Robolectric.buildActivity(BillingActivity.class, intent).setup();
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

    private void awaitEvent(final String event) throws Exception {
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
}
