package c.mpayments.android;

import static c.mpayments.android.TestDevice.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Availability checks of both managers against the billing stand-in (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class ServiceAvailabilityTest {

    @Before
    public void setUp() throws Exception {
        startWithStandIn();
        sim("26201");
    }

    @After
    public void tearDown() {
        reset();
    }

    @Test
    public void purchaseCheckGivesAvailableForKnownKey() {
        assertEquals(PurchaseManager.SERVICE_AVAILABLE, PurchaseManager.checkServiceAvailability("test-flows", app));
        // The SIM's MCC and MNC are sent together as the mccmnc parameter of the first request.
        assertEquals("26201", server.requests().get(0).params.get("mccmnc"));
    }

    @Test
    public void purchaseAsyncCheckHandsCodeToListener() throws Exception {
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        PurchaseManager.checkServiceAvailabilityAsync("test-flows", app, codes::add);
        // poll returns null if no code arrives within 10 s, which fails the equality.
        assertEquals(Integer.valueOf(PurchaseManager.SERVICE_AVAILABLE), codes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void subscriptionCheckGivesAvailableForKnownKey() {
        assertEquals(SubscriptionManager.SERVICE_AVAILABLE, SubscriptionManager.checkServiceAvailability("test-flows", app));
    }

    @Test
    public void subscriptionAsyncCheckHandsCodeToListener() throws Exception {
        BlockingQueue<Integer> codes = new ArrayBlockingQueue<>(1);
        SubscriptionManager.checkServiceAvailabilityAsync("test-flows", app, codes::add);
        assertEquals(Integer.valueOf(SubscriptionManager.SERVICE_AVAILABLE), codes.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unknownKeyGivesServiceDoesNotExist() {
        assertEquals(PurchaseManager.SERVICE_DOES_NOT_EXIST, PurchaseManager.checkServiceAvailability("no-such-key", app));
        assertEquals(SubscriptionManager.SERVICE_DOES_NOT_EXIST, SubscriptionManager.checkServiceAvailability("no-such-key", app));
    }

    @Test
    public void disabledKeyGivesServiceDisabled() {
        assertEquals(PurchaseManager.SERVICE_DISABLED, PurchaseManager.checkServiceAvailability("test-disabled", app));
        assertEquals(SubscriptionManager.SERVICE_DISABLED, SubscriptionManager.checkServiceAvailability("test-disabled", app));
    }

    @Test
    public void unsupportedOperatorGivesUnsupportedMno() {
        sim("26203");
        assertEquals(PurchaseManager.UNSUPPORTED_MNO, PurchaseManager.checkServiceAvailability("test-flows", app));
        assertEquals(SubscriptionManager.SERVICE_UNAVAILABLE, SubscriptionManager.checkServiceAvailability("test-flows", app));
    }

    @Test
    public void deviceWithoutMobileRadioAndWifiOffGivesInternetNotAvailable() {
        // Removing the mobile network info makes both checks report no internet before any service
        // lookup.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(PurchaseManager.INTERNET_NOT_AVAILABLE, PurchaseManager.checkServiceAvailability("test-flows", app));
        assertEquals(SubscriptionManager.INTERNET_NOT_AVAILABLE, SubscriptionManager.checkServiceAvailability("test-flows", app));
    }

    @Test
    public void missingSimGivesSimCardNotPresentWithoutRequest() {
        noSim();
        assertEquals(PurchaseManager.SIM_CARD_NOT_PRESENT, PurchaseManager.checkServiceAvailability("test-flows", app));
        assertEquals(SubscriptionManager.SIM_CARD_NOT_PRESENT, SubscriptionManager.checkServiceAvailability("test-flows", app));
        assertEquals(0, server.requests().size());
    }
}
