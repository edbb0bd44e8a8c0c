/*
 * Drives the unsubscribe flow end to end under Robolectric. Each test asks SubscriptionManager to
 * stop a subscription and launches the billing activity in its unsubscribe mode. It then plays the
 * device and server parts: it answers the SMS sent intent, sets transaction statuses on the test
 * server, or taps dialog buttons. The listener attached in setUp turns every outcome into a string
 * in events, so each test ends by waiting for the one string it expects. setUp chooses the server
 * and SIM before any flow starts, and tearDown runs after every test, passed or failed.
 */
package c.mpayments.android;

import static c.mpayments.android.TestDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import mpayments.android.util.ApiRequest;
import mpayments.android.util.Constants;

/** Unsubscribing (issue 9), against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnsubscribeTest {

    @Before
    public void setUp() throws Exception {
        startWithStandIn();
        sim("44020");
        // Each callback becomes a string in events; a failure carries its reason code, so tests
        // compare against "failed:" plus a SubscriptionManager constant.
        SubscriptionManager.attachUnsubscribeListener(new UnsubscribeListener() {
            public void onUnsubscribeSuccess() { events.add("success"); }
            public void onUnsubscribeFailed(int reason) { events.add("failed:" + reason); }
            public void onUnsubscribeCanceled() { events.add("canceled"); }
        });
    }

    @After
    public void tearDown() {
        reset();
    }

    @Test
    public void activeSubscriptionIsStoppedBySmsAndReportsSuccess() throws Exception {
        stop(new PurchaseRequest("test-flows"));
        ShadowSmsManager.TextSmsParams sms = awaitSms();
        assertEquals("80300", sms.getDestinationAddress());
        assertEquals("STOP GAME", sms.getText());
        // The last request to this path must name the service by its uuid and carry the
        // subscription package id.
        Map<String, String> params = request("/1/api/android/unsubscribe");
        assertEquals("uuid-test-flows", params.get("uuid"));
        assertEquals("301", params.get("package"));
        // Reporting the SMS as sent is not enough for success. The server keeps the stop
        // transaction pending until setStatus moves it, and only then does the flow report
        // success.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);

        server.setStatus(server.lastTransactionId(), Constants.STATUS_COMPLETED);
        await("success");
        // Comparing the whole list also proves that no failed or canceled event came before
        // success.
        assertEquals("[success]", events.toString());
    }

    @Test
    public void endedSubscriptionReportsAlreadyUnsubscribed() throws Exception {
        // Ending the subscription by its uuid makes the server create the stop transaction with a
        // FAILED status. After the SMS goes out, the flow therefore shows the not-subscribed
        // message instead of reporting success.
        server.setSubscriptionActive("uuid-test-flows", false);
        stop(new PurchaseRequest("test-flows"));
        awaitSms().getSentIntent().send(app, Activity.RESULT_OK, null);
        Dialog message = awaitButton("Close");
        assertTrue(texts(message).contains("You are not subscribed to this service."));
        click(message, "Close");
        await("failed:" + SubscriptionManager.ALREADY_UNSUBSCRIBED);
    }

    @Test
    public void unsentSmsReportsSmsCouldNotBeSent() throws Exception {
        stop(new PurchaseRequest("test-flows"));
        // A generic failure result on the sent intent means the SMS did not leave the device, so
        // the flow ends with that reason and no server status matters.
        awaitSms().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        tap("Close");
        await("failed:" + SubscriptionManager.SMS_COULD_NOT_BE_SENT);
    }

    @Test
    public void backWhileWaitingReportsCanceled() throws Exception {
        // Nothing answers on this port, so the subscription request keeps retrying until canceled.
        ApiRequest.baseUrlOverride = "http://127.0.0.1:1";
        stop(new PurchaseRequest("test-flows"));
        // The latest dialog is the one shown while the request keeps retrying; cancelling it plays
        // the Back press.
        ShadowDialog.getLatestDialog().cancel();
        Dialog message = awaitButton("Close");
        assertTrue(texts(message).contains("Your subscription has not changed."));
        click(message, "Close");
        await("canceled");
        // No SMS may go out, because the unsubscribe request never got an answer.
        assertNull(lastSms());
    }

    @Test
    public void unknownServiceReportsReasonUnknown() throws Exception {
        stop(new PurchaseRequest("no-such-key"));
        tap("Close");
        await("failed:" + SubscriptionManager.REASON_UNKNOWN);
        // A null here means no request to that path was recorded, so the unknown key failed before
        // any unsubscribe call.
        assertNull(request("/1/api/android/unsubscribe"));
    }

    @Test
    public void missingSimReportsItsCode() throws Exception {
        noSim();
        stop(new PurchaseRequest("test-flows"));
        tap("Close");
        await("failed:" + SubscriptionManager.SIM_CARD_NOT_PRESENT);
    }

    @Test
    public void testModeReportsSuccessWithoutUnsubscribeRequestOrSms() throws Exception {
        PurchaseRequest request = new PurchaseRequest("test-flows");
        request.setTestModeEnabled(true);
        stop(request);
        await("success");
        assertNull(lastSms());
        assertNull(request("/1/api/android/unsubscribe"));
    }

    private void stop(PurchaseRequest request) {
        // Under Robolectric a started activity is not created by itself, so the unsubscribe flow's
        // activity is launched explicitly after stopSubscription.
        SubscriptionManager.stopSubscription(request, app);
        launch(BillingActivity.FLOW_UNSUBSCRIBE);
    }
}
