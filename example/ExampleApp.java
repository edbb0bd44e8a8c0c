package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import c.mpayments.android.BillingActivity;
import c.mpayments.android.PurchaseListener;
import c.mpayments.android.PurchaseManager;
import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.unity.CentiliPaymentManager;
import mpayments.android.util.ApiRequest;
import stubs.billing.BillingServer;

/**
 * An example app on the Android host (Robolectric): it checks the service, buys the first package
 * of the stand-in's service (preselected, so the user taps nothing), then pays in test mode as a
 * Unity script would, and prints every result. The test runner is only how Robolectric starts; the
 * example plays the app and the phone; the stand-in answers unpaid, so the purchase stays pending.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private static final String API_KEY = "test-flows";

    private Activity app;

    @Test
    public void run() throws Exception {
        BillingServer server = BillingServer.start();
        ApiRequest.baseUrlOverride = server.baseUrl();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        // The phone: a SIM of operator 262/01.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("26201");

        // The app: is the service there? (blocking, so off the main thread)
        int code = Executors.newSingleThreadExecutor()
                .submit(() -> PurchaseManager.checkServiceAvailability(API_KEY, app)).get();
        System.out.println("checkServiceAvailability(" + API_KEY + ") = " + code);

        // The app: buy the first package (a premium SMS); the listener prints each result.
        StringBuilder outcome = new StringBuilder();
        PurchaseManager.attachPurchaseListener(new PurchaseListener() {
            public void onPurchaseSuccess(PurchaseResponse r) { print("onPurchaseSuccess", r); }
            public void onPurchasePending(PurchaseResponse r) { print("onPurchasePending", r); }
            public void onPurchaseFailed(PurchaseResponse r) { print("onPurchaseFailed", r); }
            public void onPurchaseCanceled(PurchaseResponse r) { print("onPurchaseCanceled", r); }

            private void print(String event, PurchaseResponse r) {
                System.out.println("PurchaseListener." + event + ": transactionId=" + r.getTransactionId()
                        + " item=" + r.getItemAmount() + " " + r.getItemName() + " price=" + r.getPrice() + " "
                        + r.getCurrency() + " clientId=" + r.getClientId() + " error=" + r.getErrorMessage());
                outcome.append(event);
            }
        });
        PurchaseRequest request = new PurchaseRequest(API_KEY, 0);
        request.setClientId("player-1");
        PurchaseManager.startPurchase(request, app);
        showBillingActivity();

        // The phone sends the premium SMS the library asks for.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await(() -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        System.out.println("Phone: SMS \"" + sent.getText() + "\" sent to " + sent.getDestinationAddress());
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        await(() -> outcome.length() > 0);

        // A Unity script: test-mode payment of the second package, without first offering to
        // check the pending one; each signal names a method of the game object, which then reads
        // the bridge's response fields.
        CentiliPaymentManager bridge = new CentiliPaymentManager(app);
        bridge.setPendingTransactionHandlingEnabled(false);
        bridge.startPayment("pp00pp00", API_KEY, 1, null, null, "player-1", true, false, 0);
        showBillingActivity();
        await(() -> {
            boolean done = false;
            for (UnityPlayer.Message m : UnityPlayer.takeMessages()) {
                System.out.println("Unity: " + m + " responseTransactionId=" + bridge.responseTransactionId
                        + " responseItemAmount=" + bridge.responseItemAmount + " responsePrice=" + bridge.responsePrice
                        + " responseCurrency=" + bridge.responseCurrency + " responseApiKey=" + bridge.responseApiKey
                        + " responseClientId=" + bridge.responseClientId + " responseErrorMessage=" + bridge.responseErrorMessage);
                done |= !m.method.equals("SignalPaymentPending");
            }
            return done;
        });
        server.stop();
    }

    /** The host: starts the activity the library asked for. */
    private void showBillingActivity() {
        Robolectric.buildActivity(BillingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    private static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); runMainLooper()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
        }
    }

    private static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
