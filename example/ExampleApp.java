/*
 * Runs the payment library end to end on the Robolectric host and prints each result: a blocking
 * availability check on a worker thread, a premium-SMS purchase through PurchaseManager that
 * reports to a listener, then a test-mode payment through the Unity bridge that reports as
 * UnityPlayer messages. Order matters. startWithStandIn and sim come before any library call. Each
 * start is followed by launch so the activity the library asked for actually runs. Each await
 * keeps running the main looper until its condition holds. reset ends the run.
 */
package example;

import static c.mpayments.android.TestDevice.await;
import static c.mpayments.android.TestDevice.awaitSms;
import static c.mpayments.android.TestDevice.launch;
import static c.mpayments.android.TestDevice.reset;
import static c.mpayments.android.TestDevice.sim;
import static c.mpayments.android.TestDevice.startWithStandIn;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import c.mpayments.android.PurchaseListener;
import c.mpayments.android.PurchaseManager;
import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.unity.CentiliPaymentManager;

/**
 * An example app on the Android host (Robolectric): it checks the service, buys the first package
 * of the stand-in's service (preselected, so the user taps nothing), then pays in test mode as a
 * Unity script would, and prints every result. The test runner is only how Robolectric starts; the
 * example plays the app and the phone; the stand-in answers unpaid, so the purchase stays pending.
 * The phone and the host (marked "TestDevice": the stand-in, the SIM, the SMS, starting the activity
 * the library asks for, running the main looper until a result is in) come from the tests' TestDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * The same key is used for the check, the purchase and the bridge payment, so all three
     * address one service.
     */
    private static final String API_KEY = "test-flows";

    /**
     * Built once and passed as the context to every library call, including the availability check
     * on the worker thread.
     */
    private Activity app;

    @Test
    public void run() throws Exception {
        // The phone (TestDevice): the billing stand-in answers every request; a SIM of operator 262/01.
        startWithStandIn();
        // Set before the availability check so the check sees an operator.
        sim("26201");
        // setup() takes the activity through its start-up lifecycle before any library call uses
        // it as the context.
        app = Robolectric.buildActivity(Activity.class).setup().get();

        // The app: is the service there? (blocking, so off the main thread)
        int code = Executors.newSingleThreadExecutor()
                .submit(() -> PurchaseManager.checkServiceAvailability(API_KEY, app)).get();
        // Per ServiceAvailabilityListener, 0 means available and any other value is the code of
        // the reason.
        System.out.println("checkServiceAvailability(" + API_KEY + ") = " + code);

        // The app: buy the first package (a premium SMS); the listener prints each result.
        StringBuilder outcome = new StringBuilder();
        // Attached before startPurchase, so the listener is in place when the flow reports.
        PurchaseManager.attachPurchaseListener(new PurchaseListener() {
            public void onPurchaseSuccess(PurchaseResponse r) { print("onPurchaseSuccess", r); }
            public void onPurchasePending(PurchaseResponse r) { print("onPurchasePending", r); }
            public void onPurchaseFailed(PurchaseResponse r) { print("onPurchaseFailed", r); }
            public void onPurchaseCanceled(PurchaseResponse r) { print("onPurchaseCanceled", r); }

            private void print(String event, PurchaseResponse r) {
                System.out.println("PurchaseListener." + event + ": transactionId=" + r.getTransactionId()
                        + " item=" + r.getItemAmount() + " " + r.getItemName() + " price=" + r.getPrice() + " "
                        + r.getCurrency() + " clientId=" + r.getClientId() + " error=" + r.getErrorMessage());
                // Appending makes outcome non-empty, which is the only thing the first await waits
                // for; if no callback runs, the await keeps running the looper.
                outcome.append(event);
            }
        });
        PurchaseRequest request = new PurchaseRequest(API_KEY, 0);
        request.setClientId("player-1");
        // Only asks for the flow to begin; the listener reports its end.
        PurchaseManager.startPurchase(request, app);
        launch(); // TestDevice: the host starts the activity the library asked for

        // The phone (TestDevice) sends the premium SMS the library asks for.
        ShadowSmsManager.TextSmsParams sent = awaitSms();
        System.out.println("Phone: SMS \"" + sent.getText() + "\" sent to " + sent.getDestinationAddress());
        // Firing the sent PendingIntent with RESULT_OK tells the library the SMS went out; without
        // it the library gets no sent result.
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        await(() -> outcome.length() > 0); // TestDevice: runs the main looper until a result is in

        // A Unity script: test-mode payment of the second package, without first offering to
        // check the pending one; each signal names a method of the game object, which then reads
        // the bridge's response fields.
        CentiliPaymentManager bridge = new CentiliPaymentManager(app);
        bridge.setPendingTransactionHandlingEnabled(false);
        // Passes the same key and client id as the first purchase, with 1 as the package index.
        bridge.startPayment("pp00pp00", API_KEY, 1, null, null, "player-1", true, false, 0);
        launch(); // TestDevice
        await(() -> {
            boolean done = false;
            // Every message read in one pass is printed before the condition is decided, so none
            // is skipped.
            for (UnityPlayer.Message m : UnityPlayer.takeMessages()) {
                // The response fields are read at the moment each message is printed, so they show
                // what the bridge held then.
                System.out.println("Unity: " + m + " responseTransactionId=" + bridge.responseTransactionId
                        + " responseItemAmount=" + bridge.responseItemAmount + " responsePrice=" + bridge.responsePrice
                        + " responseCurrency=" + bridge.responseCurrency + " responseApiKey=" + bridge.responseApiKey
                        + " responseClientId=" + bridge.responseClientId + " responseErrorMessage=" + bridge.responseErrorMessage);
                // A pass that holds only SignalPaymentPending returns false and the wait goes on.
                // Any message with another method name ends it, so a pending signal is printed but
                // never ends the wait.
                done |= !m.method.equals("SignalPaymentPending");
            }
            return done;
        });
        // Runs only after both flows have reported.
        reset(); // TestDevice: stops the stand-in
    }
}
