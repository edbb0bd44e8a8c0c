/*
 * Exercises the online one-time purchase against a local billing server. The server records every
 * request and keeps each transaction pending until a test moves its status. Each test starts a
 * purchase, with either a preselected price or a product dialog, and launches BillingActivity in
 * its one-time mode. It then plays the user and the network: it answers the SMS sent intent, types
 * a PIN or phone number, taps dialog buttons and sets statuses with server.setStatus. Outcomes
 * land in events through the recorder. The request and count helpers read the server's request
 * log. tearDown stops any operation still polling.
 */
package c.mpayments.android.flow;

import static c.mpayments.android.TestDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import c.mpayments.android.BillingActivity;
import c.mpayments.android.PurchaseManager;
import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation2.EnsureMobileNetworkOperation;
import mpayments.android.util.Constants;
import stubs.billing.BillingServer;

/** The online one-time purchase (issue 5), started by PurchaseManager.startPurchase, against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneTimePaymentFlowTest {

    /**
     * Path of payment init; the status poll, the PIN and the continue calls go to paths below it.
     */
    private static final String TX = "/api/payment/1_2/transaction";

    /**
     * Every activity this test launched, kept so tearDown can reach their flows.
     */
    private final List<BillingActivity> activities = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        startWithStandIn();
        sim("26201");
        PurchaseManager.attachPurchaseListener(recorder());
    }

    @After
    public void tearDown() {
        // A pending purchase keeps polling; it must not reach the next test's stand-in.
        for (BillingActivity activity : activities) {
            // onRetainNonConfigurationInstance hands back the flow object, which knows the
            // operation running now.
            BaseOperation op = ((OneTimePaymentFlow) activity.onRetainNonConfigurationInstance()).getCurrentOperation();
            // Null once a flow has finished; only a running operation needs stopping.
            if (op != null) {
                op.stop();
            }
        }
        reset();
    }

    @Test
    public void premiumSmsPurchaseIsPendingUntilPaidThenSucceeds() throws Exception {
        // 0.99 picks the price option paid by premium SMS, so no dialog comes before the SMS.
        start(new PurchaseRequest("test-flows", 0.99));
        ShadowSmsManager.TextSmsParams sms = awaitSms();
        assertEquals("80101", sms.getDestinationAddress());
        assertEquals("PAY 101", sms.getText());
        // The init POST carries the chosen price and the SIM's MCC and MNC together as mccmnc.
        assertEquals("0.99", request("POST", TX).get("price"));
        assertEquals("26201", request("POST", TX).get("mccmnc"));
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        // Pending comes once the SMS is sent, because the server answers every later status poll
        // with PENDING until the setStatus call below.
        await("pending");
        String id = server.lastTransactionId();
        assertEquals(id, last.getTransactionId());
        // hasPendingTransactions stays true while the polled status is pending, and turns false
        // once the poll sees COMPLETED.
        assertTrue(PurchaseManager.hasPendingTransactions(app));

        server.setStatus(id, Constants.STATUS_COMPLETED);
        await("success");
        assertEquals("[pending, success]", events.toString());
        assertEquals(id, last.getTransactionId());
        assertEquals(0.99, last.getPrice(), 0.001);
        assertEquals(100, last.getItemAmount());
        assertEquals("Gold coins", last.getItemName());
        assertFalse(PurchaseManager.hasPendingTransactions(app));
    }

    @Test
    public void smsPurchaseIsPendingAndAFailedTransactionReportsFailed() throws Exception {
        start(new PurchaseRequest("test-flows", 1.99));
        ShadowSmsManager.TextSmsParams sms = awaitSms();
        assertEquals("80102", sms.getDestinationAddress());
        assertEquals("PAY 102", sms.getText());
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        await("pending");
        assertTrue(PurchaseManager.hasPendingTransactions(app));

        // FAILED makes the flow show an error dialog; Close ends it with a failed event and drops
        // the pending transaction.
        server.setStatus(server.lastTransactionId(), Constants.STATUS_FAILED);
        tap("Close");
        await("failed");
        assertFalse(PurchaseManager.hasPendingTransactions(app));
    }

    @Test
    public void unsentSmsReportsFailed() throws Exception {
        start(new PurchaseRequest("test-flows", 0.99));
        awaitSms().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        Dialog message = awaitButton("Close");
        assertTrue(texts(message).contains("The SMS could not be sent."));
        click(message, "Close");
        await("failed");
        // A send failure ends the purchase before it reaches the pending state.
        assertFalse(events.contains("pending"));
    }

    @Test
    public void wrongPinFailsAndTheIssuedPinLeavesThePurchasePending() throws Exception {
        start(new PurchaseRequest("test-flows", 4.99));
        // The server issues a four-digit PIN, formatted "%04d", so this five-digit entry can never
        // match; it answers Wrong PIN and the flow fails.
        enterPin("12345");
        tap("Close");
        await("failed");
        // The PIN is posted to the transaction's own path, so the helper looks it up by the id of
        // that first transaction.
        assertEquals("12345", request("POST", TX + "/" + server.lastTransactionId()).get("pin"));

        start(new PurchaseRequest("test-flows", 4.99));
        // Waiting for the PIN dialog first makes sure the second transaction exists before its id
        // is read.
        awaitButton("Next");
        String id = server.lastTransactionId();
        // The issued PIN makes the server answer success but leaves the status PENDING, so the
        // purchase reports pending, not success.
        enterPin(server.pinOf(id));
        await("pending");
        assertEquals(id, last.getTransactionId());
        assertNull(lastSms());
    }

    @Test
    public void phoneNumberIsAskedForWhenTheServerRequiresOne() throws Exception {
        startAndEnterPhoneNumber("0170 1234567");
        awaitButton("Enter PIN");
        enterPin(server.pinOf(server.lastTransactionId()));
        await("pending");
        // Two init POSTs are made. The first, without msisdn, gets the answer that a number is
        // required; the second carries the number the user typed.
        assertEquals(2, count("POST", TX));
        // The typed number arrives without its leading 0 and its space, and with 49 in front.
        assertEquals("491701234567", request("POST", TX).get("msisdn"));
    }

    @Test
    public void aNumberTheServerRefusesIsToldAndFails() throws Exception {
        // The server refuses any msisdn under eight characters; even with 49 in front, these
        // digits stay under that, so the second init POST fails.
        startAndEnterPhoneNumber("01701");
        tap("Close");
        await("failed");
        // The refusal shows as a toast, and Close on the dialog that follows ends the purchase.
        assertEquals("The phone number is not valid. Please check it and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count("POST", TX));
    }

    @Test
    public void confirmedPurchaseSendsTheConfirmationAndIsPending() throws Exception {
        start(new PurchaseRequest("test-flows", 2.99));
        // 2.99 picks the option that asks the user to confirm; the dialog text uses the currency
        // sign rather than the currency code.
        Dialog confirmation = awaitButton("Yes");
        assertTrue(texts(confirmation).contains("Pay 2.99 \u20ac for 300 Gold coins?"));
        click(confirmation, "Yes");
        await("pending");
        String id = server.lastTransactionId();
        // Yes goes to a separate confirmation endpoint keyed by the transaction id, and the server
        // leaves the status pending there too.
        assertEquals("yes", request("POST", "/1/api/dmb/transaction/" + id).get("confirmed"));
        // Confirming must not start a second transaction.
        assertEquals(1, count("POST", TX));
    }

    @Test
    public void mobileNetworkPurchaseContinuesTheTransactionAndIsPending() throws Exception {
        start(new PurchaseRequest("test-flows", 3.99));
        await("pending");
        // This flow posts the new transaction's id to the continue path; the server answers
        // CONFIRMATION_OK only for ids it created.
        assertEquals(server.lastTransactionId(), request("POST", TX + "/continue").get("transactionid"));
    }

    @Test
    public void aMobileNetworkThatNeverConnectsAsksForTheSettingsAndFails() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Mobile reads as disconnected and wifi as connected. These shadow states do not change by
        // themselves, so the mobile network never comes up.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(true);
        start(new PurchaseRequest("test-flows", 3.99));
        OneTimePaymentFlow flow = (OneTimePaymentFlow) activities.get(0).onRetainNonConfigurationInstance();
        // Runs the main looper until the flow's current operation is the one waiting for the
        // mobile network.
        await(() -> flow.getCurrentOperation() instanceof EnsureMobileNetworkOperation);
        // Wifi is off now; the mobile network gets ten one-second checks.
        Thread.sleep(10000);
        // The sleep must outlast all ten checks; a shorter one would leave no Close button to tap
        // yet.
        tap("Close");
        await("failed");
    }

    @Test
    public void productChosenInTheDialogIsPaid() throws Exception {
        start(new PurchaseRequest("test-flows", "Stand-in Game", "Silver coins"));
        // With mobile and wallet packages, the dialog opens on the dearest wallet package.
        Dialog products = awaitButton("Pay");
        assertTrue(texts(products).contains("9.99 \u20ac"));
        // Mobile switches the dialog from wallet to mobile packages, and its default then shows
        // 5.99.
        click(products, "Mobile");
        assertTrue(texts(products).contains("5.99 \u20ac"));
        click(products, "600 Silver coins for 5.99 \u20ac");
        // The package line opens a list. Item 1 is the second package, 200 coins for 1.99, and
        // picking it updates the products dialog.
        find(ShadowDialog.getLatestDialog(), ListView.class).performItemClick(null, 1, 1);
        assertTrue(texts(products).contains("200 Silver coins for 1.99 \u20ac"));
        click(products, "Pay");
        awaitSms().getSentIntent().send(app, Activity.RESULT_OK, null);
        await("pending");
        // The picked package is sent by its id, 102, as priceid.
        assertEquals("102", request("POST", TX).get("priceid"));
        assertEquals(1.99, last.getPrice(), 0.001);
    }

    @Test
    public void closingTheInfoRebuildsTheProductsDialog() throws Exception {
        PurchaseRequest request = new PurchaseRequest("test-flows");
        request.setInfo("Billed by the operator.");
        start(request);
        Dialog products = awaitButton("Pay");
        // Info replaces the products dialog. Cancelling the info dialog builds a new products
        // dialog, while the old one stays dismissed.
        click(products, "Info");
        click(ShadowDialog.getLatestDialog(), "Cancel");
        assertFalse(products.isShowing());
        click(awaitButton("Pay"), "Pay");
        await("pending");
        // With no price preselected, Pay buys the dialog's default package, id 201.
        assertEquals("201", request("POST", TX).get("priceid"));
    }

    @Test
    public void cancelInTheProductsDialogReportsCanceled() throws Exception {
        start(new PurchaseRequest("test-flows"));
        // Without an item name in the request, the list shows the service's.
        Dialog products = awaitButton("Pay");
        assertTrue(texts(products).contains("600 Gold coins for 5.99 \u20ac"));
        click(products, "Cancel");
        await("canceled");
        // Cancel before Pay means no init POST ever reached the server.
        assertNull(request("POST", TX));
    }

    @Test
    public void testModeReportsPendingThenSuccessWithoutPayment() throws Exception {
        PurchaseRequest request = new PurchaseRequest("test-flows", 0.99);
        request.setTestModeEnabled(true);
        start(request);
        await("success");
        assertEquals("[pending, success]", events.toString());
        assertEquals(0.99, last.getPrice(), 0.001);
        // Test mode sends no init POST and no SMS, yet reports the same pending and success pair.
        assertNull(request("POST", TX));
        assertNull(lastSms());
        assertFalse(PurchaseManager.hasPendingTransactions(app));
    }

    @Test
    public void failuresBeforeThePaymentReportFailed() throws Exception {
        // A disabled service already fails at the package list, with its own message.
        start(new PurchaseRequest("test-disabled", "Stand-in Disabled Game", "Gems"));
        Dialog message = awaitButton("Close");
        assertTrue(texts(message).contains("This service is currently disabled."));
        click(message, "Close");
        await("failed");

        // 0.5 matches no price option, so the flow fails without creating a transaction.
        start(new PurchaseRequest("test-flows", 0.5));
        tap("Close");
        // Waits on the event count, because a failed event is already recorded from the first
        // purchase.
        await(() -> events.size() == 2);
        assertEquals("[failed, failed]", events.toString());

        // noSim takes effect for the next start, so the third purchase fails on the SIM check.
        noSim();
        start(new PurchaseRequest("test-flows", 0.99));
        message = awaitButton("Close");
        assertTrue(texts(message).contains("No SIM card"));
        click(message, "Close");
        await(() -> events.size() == 3);
        assertEquals("[failed, failed, failed]", events.toString());
        // None of the three failures got as far as the init POST.
        assertNull(request("POST", TX));
    }

    // Helpers: the purchase, the device, the dialogs.

    private void start(PurchaseRequest request) {
        // The stand-in has strings for "de" only; English keeps the dialog texts fixed.
        request.setLanguageCode("en");
        PurchaseManager.startPurchase(request, app);
        // The launched activity is kept so tearDown can stop its flow.
        activities.add(launch(BillingActivity.FLOW_ONE_TIME_PAYMENT).get());
    }

    /** Buys the package whose price needs a phone number, and enters this one. */
    private void startAndEnterPhoneNumber(String number) {
        start(new PurchaseRequest("test-flows", 5.99));
        Dialog phone = awaitButton("Enter your mobile phone number:");
        find(phone, EditText.class).setText(number);
        click(phone, "Next");
    }

    private void enterPin(String pin) throws Exception {
        Dialog dialog = awaitButton("Next");
        find(dialog, EditText.class).setText(pin);
        click(dialog, "Next");
    }

    /** The parameters of the last such request, or null. */
    private Map<String, String> request(String method, String path) {
        // Each match overwrites found, so the last matching request wins and null means none. A
        // trailing slash is dropped first, so "/transaction/" and "/transaction" compare equal.
        Map<String, String> found = null;
        for (BillingServer.Request r : server.requests()) {
            found = r.method.equals(method) && r.path.replaceAll("/$", "").equals(path) ? r.params : found;
        }
        return found;
    }

    private int count(String method, String path) {
        // Counts with the same method and trailing-slash rule as request.
        int n = 0;
        for (BillingServer.Request r : server.requests()) {
            n += r.method.equals(method) && r.path.replaceAll("/$", "").equals(path) ? 1 : 0;
        }
        return n;
    }
}
