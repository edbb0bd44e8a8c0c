/*
 * Runs the offline one-time purchase with no test server and every network reported as
 * disconnected, so the SDK must pay from the service configuration shipped with it and by premium
 * SMS. Each test starts the purchase through PurchaseManager and launches the billing activity in
 * its offline mode. It then answers dialogs or the SMS sent intent. The recorder attached in setUp
 * fills events and last, which the asserts read afterwards.
 */
package c.mpayments.android.flow;

import static c.mpayments.android.TestDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;

import c.mpayments.android.BillingActivity;
import c.mpayments.android.PurchaseManager;
import c.mpayments.android.PurchaseRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The offline one-time purchase: no network, the shipped service configuration, the premium SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePurchaseTest {

	@Before
	public void setUp() {
		startWithoutStandIn();
		// Both the active network and each typed network must read as disconnected, so whichever
		// check the SDK makes finds no connection.
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(null);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
		}
		// Every test but one keeps this SIM, whose country and operator the shipped configuration
		// lists.
		sim("26201");
		PurchaseManager.attachPurchaseListener(recorder());
	}

	@After
	public void tearDown() {
		reset();
	}

	@Test
	public void choosingAProductSendsTheConfiguredSmsAndReportsSuccess() throws Exception {
		start(new PurchaseRequest("test-flows", "Coins", "Coins"));
		Dialog products = awaitButton("Pay");
		// The dialog shows the configured price with its currency code, so the SMS expected below
		// is the one for the 1.99 product.
		assertTrue(texts(products).contains("1.99 EUR"));
		click(products, "Pay");

		ShadowSmsManager.TextSmsParams sms = awaitSms();
		assertEquals("80300", sms.getDestinationAddress());
		assertEquals("COINS25", sms.getText());
		// Only RESULT_OK on the sent intent completes the purchase; offline there is no server to
		// confirm it, so success follows the sent result.
		sms.getSentIntent().send(app, Activity.RESULT_OK, null);
		await("success");
		// The response fields come from the chosen product's configuration: price, currency, item
		// amount and name.
		assertEquals(1.99, last.getPrice(), 0.001);
		assertEquals("EUR", last.getCurrency());
		assertEquals(25, last.getItemAmount());
		assertEquals("Coins", last.getItemName());
	}

	@Test
	public void simTheConfigurationDoesNotListEndsInFailure() throws Exception {
		// Replaces the SIM set in setUp with one the configuration does not list, so the purchase
		// stops before any SMS.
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
		// A preselected price skips the product dialog and sends the SMS of the matching product,
		// here the 0.99 one.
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
		// 5.0 matches no configured price, so the flow shows an error and never reaches the SMS
		// step.
		start(new PurchaseRequest("test-flows", 5.0));
		tap("Close");
		await("failed");
		assertNull(lastSms());
	}

	@Test
	public void testModeWithPreselectedIndexReportsPendingThenSuccessWithoutSms() throws Exception {
		// The int overload preselects by index; index 0 is the first product, whose price the
		// later assert expects to be 0.99.
		PurchaseRequest request = new PurchaseRequest("test-flows", 0);
		request.setTestModeEnabled(true);
		start(request);
		await("success");
		// Test mode still reports pending before success, although no SMS is sent.
		assertEquals("[pending, success]", events.toString());
		assertEquals(0.99, last.getPrice(), 0.001);
		assertNull(lastSms());
	}

	@Test
	public void missingSimShowsTheConditionAndReportsFailure() throws Exception {
		noSim();
		start(new PurchaseRequest("test-flows"));
		tap("Close");
		await("failed");
	}

	private void start(PurchaseRequest request) {
		// Under Robolectric the billing activity is not created by the start call alone, so the
		// offline flow's activity is launched here.
		PurchaseManager.startPurchase(request, app);
		launch(BillingActivity.FLOW_OFFLINE_ONE_TIME_PAYMENT);
	}
}
