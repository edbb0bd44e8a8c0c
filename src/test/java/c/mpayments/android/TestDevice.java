package c.mpayments.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import mpayments.android.util.ApiRequest;
import mpayments.android.util.ResourceLoader;
import stubs.billing.BillingServer;

/**
 * The phone and the billing stand-in of the running test (one at a time, like the library's own
 * statics): the SIM, the sent SMS, the started BillingActivity, taps on its dialogs, and the
 * results a {@link #recorder()} heard. A test calls {@link #startWithStandIn()} (or
 * {@link #startWithoutStandIn()}) in @Before and {@link #reset()} in @After.
 */
public final class TestDevice {

    /**
     * Set by each start call; helpers that reach system services, such as sim and launch, need it
     * set first.
     */
    public static Application app;
    /** The billing stand-in, or null without one. */
    public static BillingServer server;
    /** The results heard, in order: "success", "failed", "canceled", "pending". */
    public static final List<String> events = new ArrayList<>();
    /** The response of the last result heard. */
    public static PurchaseResponse last;

    private TestDevice() {
    }

    /** Begins a test with the billing stand-in answering every request. */
    public static void startWithStandIn() throws IOException {
        startWithoutStandIn();
        server = BillingServer.start();
        ApiRequest.baseUrlOverride = server.baseUrl();
    }

    /** Begins a test: no SMS sent, nothing heard, no strings cached. */
    public static void startWithoutStandIn() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the SMS record keeps lastSms null until this test's flow sends one.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        events.clear();
        last = null;
        forgetCachedStrings();
    }

    /** Stops the stand-in and puts back every static of the library that tests change. */
    public static void reset() {
        // Null listeners stop one test's results from reaching another test's recorder.
        PurchaseManager.attachPurchaseListener(null);
        PurchaseManager.setPendingTransactionHandlingEnabled(true);
        SubscriptionManager.attachPurchaseListener(null);
        SubscriptionManager.attachUnsubscribeListener(null);
        SubscriptionManager.setPendingTransactionHandlingEnabled(true);
        SubscriptionManager.setInfo(null);
        // This request is discarded. Its setters are called only to restore test mode off, offline
        // mode on and no info for later requests.
        PurchaseRequest request = new PurchaseRequest("reset");
        request.setTestModeEnabled(false);
        request.setOfflineModeEnabled(true);
        request.setInfo(null);
        forgetCachedStrings();
        ApiRequest.baseUrlOverride = null;
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Clears the language override and ResourceLoader's string cache, which it drops on a change of locale. */
    private static void forgetCachedStrings() {
        ResourceLoader.localeOverride = "zz";
        // Any lookup works; reading "pay" under the unused zz locale makes the loader see a locale
        // change and drop its cache.
        ResourceLoader.getString(app, "pay");
        // Cleared afterwards so the next lookup follows the SIM or request language and loads
        // afresh.
        ResourceLoader.localeOverride = null;
    }

    /** A listener that records each purchase result in {@link #events} and {@link #last}. */
    public static PurchaseListener recorder() {
        // Each callback stores the event name and its response, and later results overwrite last.
        return new PurchaseListener() {
            public void onPurchaseSuccess(PurchaseResponse r) { record("success", r); }
            public void onPurchaseFailed(PurchaseResponse r) { record("failed", r); }
            public void onPurchaseCanceled(PurchaseResponse r) { record("canceled", r); }
            public void onPurchasePending(PurchaseResponse r) { record("pending", r); }

            private void record(String event, PurchaseResponse response) {
                events.add(event);
                last = response;
            }
        };
    }

    /** A ready SIM of this operator (MCC and MNC). */
    public static void sim(String operator) {
        telephony().setSimOperator(operator);
        // The operator supplies the MCC and MNC sent in requests; the READY state is what noSim
        // later switches to absent.
        telephony().setSimState(TelephonyManager.SIM_STATE_READY);
    }

    public static void noSim() {
        // Only the state changes, and the operator set earlier stays.
        telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
    }

    private static org.robolectric.shadows.ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** Builds the BillingActivity the library asked for, after checking it runs this flow. */
    public static ActivityController<BillingActivity> launch(int flow) {
        // Takes the next started intent from the application, so each launch uses up one start;
        // with none queued, reading the extra throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(flow, intent.getIntExtra(BillingActivity.EXTRA_PURCHASE_FLOW, -1));
        // setup runs the activity through create, start and resume, so the flow's first dialog can
        // appear.
        return Robolectric.buildActivity(BillingActivity.class, intent).setup();
    }

    /** Builds the BillingActivity the library asked for. */
    public static ActivityController<BillingActivity> launch() {
        // Skips the flow check, for tests that do not assert which flow runs.
        return Robolectric.buildActivity(BillingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Subscribes to "test-flows" and leaves it pending at the stand-in (unpaid); returns its activity. */
    public static ActivityController<BillingActivity> subscribeUntilPending() throws Exception {
        PurchaseRequest request = new PurchaseRequest("test-flows");
        // The stand-in has strings for "de" only; English keeps the dialog texts fixed.
        request.setLanguageCode("en");
        SubscriptionManager.startSubscription(request, app);
        ActivityController<BillingActivity> activity = launch(BillingActivity.FLOW_SUBSCRIBE);
        // Pay accepts the first interval shown. Reporting the SMS as sent with RESULT_OK then
        // moves the flow to pending.
        tap("Pay");
        awaitSms().getSentIntent().send(app, Activity.RESULT_OK, null);
        await("pending");
        return activity;
    }

    /** The parameters of the first request the stand-in got on this path, or null. */
    public static Map<String, String> request(String path) {
        // Requests are scanned in arrival order, so a repeated path gives the first request's
        // parameters.
        for (BillingServer.Request r : server.requests()) {
            if (r.path.equals(path)) {
                return r.params;
            }
        }
        return null;
    }

    public static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    public static ShadowSmsManager.TextSmsParams awaitSms() {
        // Polls, running the main looper, until any SMS has been recorded since the last clear.
        await(() -> lastSms() != null);
        return lastSms();
    }

    /** Waits for this result to have been heard. */
    public static void await(String event) {
        await(() -> events.contains(event));
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        // The deadline is checked before each idle, so a condition that never holds fails with
        // "timed out" after about 10 s. A condition that already holds returns without running the
        // looper.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets work on other threads progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the latest dialog to show this text (a button, a title, a list item) and returns it. */
    public static Dialog awaitButton(String text) {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog counts, so matching text in an older dialog underneath does
            // not end the wait.
            return d != null && d.isShowing() && find(d, text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the view of the dialog that shows this text, and runs the main looper. */
    public static void click(Dialog dialog, String text) {
        View button = find(dialog, text);
        assertNotNull(text, button);
        // Idling afterwards runs whatever the click posted, such as the next dialog.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog showing this text, as the user would, and clicks it. */
    public static void tap(String text) {
        click(awaitButton(text), text);
    }

    /** The shown view of the dialog with exactly this text, or null. */
    public static View find(Dialog dialog, String text) {
        // contentEquals compares characters with any CharSequence, so styled text matches. Hidden
        // views are skipped, so a same-text view in a gone layout is not found.
        return find(dialog.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
    }

    /** The first view of the dialog of this type, or null. */
    public static <T extends View> T find(Dialog dialog, Class<T> type) {
        // Unlike the text search this does not check visibility; the cast cannot fail, since only
        // instances of the type match.
        return type.cast(find(dialog.getWindow().getDecorView(), type::isInstance));
    }

    /** All texts of the dialog, each followed by '|'. */
    public static String texts(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        // The predicate never matches, so the search visits every view, hidden ones included, and
        // collects texts on the way.
        find(dialog.getWindow().getDecorView(), v -> {
            if (v instanceof TextView) {
                all.append(((TextView) v).getText()).append('|');
            }
            return false;
        });
        return all.toString();
    }

    /** The first view, depth first, that matches; visits every view until then. */
    private static View find(View view, Predicate<View> match) {
        // The view is tested before its children, which gives pre-order depth-first order.
        if (match.test(view)) {
            return view;
        }
        // The instanceof test in the loop condition ends the loop at once for a plain view, which
        // has no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
