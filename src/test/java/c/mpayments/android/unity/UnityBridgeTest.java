package c.mpayments.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import c.mpayments.android.BillingActivity;
import c.mpayments.android.PurchaseManager;
import c.mpayments.android.PurchaseRequest;
import mpayments.android.util.ApiRequest;
import mpayments.android.util.ResourceLoader;
import stubs.billing.BillingServer;

/** The Unity bridge: a payment started from a script reports each outcome as a Unity signal (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private BillingServer server;
    private Activity game;
    private CentiliPaymentManager bridge;
    private final List<String> signals = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BillingServer.start();
        ApiRequest.baseUrlOverride = server.baseUrl();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("26201");
        UnityPlayer.takeMessages();
        bridge = new CentiliPaymentManager(game);
    }

    @After
    public void tearDown() {
        new PurchaseRequest("reset").setTestModeEnabled(false);
        PurchaseManager.attachPurchaseListener(null);
        ResourceLoader.localeOverride = null;
        ApiRequest.baseUrlOverride = null;
        server.stop();
    }

    @Test
    public void testPaymentSendsPendingThenSuccessWithResponseFields() {
        bridge.startPayment("pp00pp00", "test-flows", 0, null, null, "player-1", true, false, 0);
        runBillingActivity();
        awaitSignals(2);
        assertEquals("[SignalPaymentPending, SignalPaymentSuccessful]", signals.toString());
        assertEquals("test-flows", bridge.responseApiKey);
        assertEquals("player-1", bridge.responseClientId);
        assertEquals("EUR", bridge.responseCurrency);
        assertEquals(0.99, bridge.responsePrice, 0.0);
        assertEquals(100, bridge.responseItemAmount);
    }

    @Test
    public void failedPurchaseSendsFailedSignal() {
        bridge.startPayment("p0p0p000", "test-disabled", 0, "en", null, "player-2", false, false, 0);
        runBillingActivity();
        tap("Close");
        awaitSignals(1);
        assertEquals("[SignalPaymentFailed]", signals.toString());
        assertEquals("test-disabled", bridge.responseApiKey);
        assertEquals("player-2", bridge.responseClientId);
    }

    @Test
    public void canceledChoiceSendsCanceledSignal() {
        bridge.startPayment("p0p00000", "test-flows", 0, "en", null, null, false, false, 0);
        runBillingActivity();
        tap("Cancel");
        awaitSignals(1);
        assertEquals("[SignalPaymentCanceled]", signals.toString());
        assertEquals("test-flows", bridge.responseApiKey);
    }

    @Test
    public void flagsWithoutLeadingPStartNothing() {
        bridge.startPayment("xppppppp", "test-flows", 0, "de", "info", "player-3", true, false, 0.99);
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(UnityPlayer.takeMessages().isEmpty());
    }

    private void runBillingActivity() {
        Robolectric.buildActivity(BillingActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    /** Runs the main looper until the count of signals has arrived (10 s at most). */
    private void awaitSignals(int count) {
        for (long end = System.currentTimeMillis() + 10000; signals.size() < count; idleAndSleep()) {
            assertTrue("timed out, signals " + signals, System.currentTimeMillis() < end);
            for (UnityPlayer.Message m : UnityPlayer.takeMessages()) {
                assertEquals("Centili Instance", m.gameObject);
                signals.add(m.method);
            }
        }
    }

    /** Waits for a dialog button with this text, as the user would, and taps it. */
    private static void tap(String text) {
        View button = null;
        for (long end = System.currentTimeMillis() + 10000; button == null; idleAndSleep()) {
            assertTrue("no button " + text, System.currentTimeMillis() < end);
            Dialog dialog = ShadowDialog.getLatestDialog();
            button = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        }
        button.performClick();
    }

    private static void idleAndSleep() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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
}
