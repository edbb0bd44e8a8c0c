package c.mpayments.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mpayments.android.util.ApiRequest;
import stubs.billing.BillingServer;

/** Availability checks of both managers against the billing stand-in (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class ServiceAvailabilityTest {

    private BillingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = BillingServer.start();
        ApiRequest.baseUrlOverride = server.baseUrl();
        context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("26201");
    }

    @After
    public void tearDown() {
        ApiRequest.baseUrlOverride = null;
        server.stop();
    }

    @Test
    public void purchaseCheckGivesAvailableForKnownKey() {
        assertEquals(PurchaseManager.SERVICE_AVAILABLE, PurchaseManager.checkServiceAvailability("test-flows", context));
        assertEquals("26201", server.requests().get(0).params.get("mccmnc"));
    }

    @Test
    public void purchaseAsyncCheckHandsCodeToListener() throws Exception {
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        PurchaseManager.checkServiceAvailabilityAsync("test-flows", context, codes::add);
        assertEquals(Integer.valueOf(PurchaseManager.SERVICE_AVAILABLE), codes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void subscriptionCheckGivesAvailableForKnownKey() {
        assertEquals(SubscriptionManager.SERVICE_AVAILABLE, SubscriptionManager.checkServiceAvailability("test-flows", context));
    }

    @Test
    public void subscriptionAsyncCheckHandsCodeToListener() throws Exception {
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        SubscriptionManager.checkServiceAvailabilityAsync("test-flows", context, codes::add);
        assertEquals(Integer.valueOf(SubscriptionManager.SERVICE_AVAILABLE), codes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unknownKeyGivesServiceDoesNotExist() {
        assertEquals(PurchaseManager.SERVICE_DOES_NOT_EXIST, PurchaseManager.checkServiceAvailability("no-such-key", context));
        assertEquals(SubscriptionManager.SERVICE_DOES_NOT_EXIST, SubscriptionManager.checkServiceAvailability("no-such-key", context));
    }

    @Test
    public void disabledKeyGivesServiceDisabled() {
        assertEquals(PurchaseManager.SERVICE_DISABLED, PurchaseManager.checkServiceAvailability("test-disabled", context));
        assertEquals(SubscriptionManager.SERVICE_DISABLED, SubscriptionManager.checkServiceAvailability("test-disabled", context));
    }

    @Test
    public void unsupportedOperatorGivesUnsupportedMno() {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("26203");
        assertEquals(PurchaseManager.UNSUPPORTED_MNO, PurchaseManager.checkServiceAvailability("test-flows", context));
        assertEquals(SubscriptionManager.SERVICE_UNAVAILABLE, SubscriptionManager.checkServiceAvailability("test-flows", context));
    }

    @Test
    public void missingSimGivesSimCardNotPresentWithoutRequest() {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(PurchaseManager.SIM_CARD_NOT_PRESENT, PurchaseManager.checkServiceAvailability("test-flows", context));
        assertEquals(SubscriptionManager.SIM_CARD_NOT_PRESENT, SubscriptionManager.checkServiceAvailability("test-flows", context));
        assertEquals(0, server.requests().size());
    }
}
