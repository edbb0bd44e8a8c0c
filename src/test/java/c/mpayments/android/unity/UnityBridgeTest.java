/*
 * Checks that a payment started through CentiliPaymentManager.startPayment, as a Unity script
 * would call it, reports its outcome as UnitySendMessage calls. Each test starts a payment with a
 * flag string, an api key and request options, and launches the activity the bridge started. It
 * then taps the dialogs and collects the signals that UnityPlayer recorded. Finally it reads the
 * response fields the bridge filled in.
 */
package c.mpayments.android.unity;

import static c.mpayments.android.TestDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Unity bridge: a payment started from a script reports each outcome as a Unity signal (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private Activity game;
    private CentiliPaymentManager bridge;
    private final List<String> signals = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        startWithStandIn();
        sim("26201");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The recorded messages are static and outlive a test, so they are drained before the
        // bridge exists and only this test's signals count.
        UnityPlayer.takeMessages();
        bridge = new CentiliPaymentManager(game);
    }

    @After
    public void tearDown() {
        reset();
    }

    @Test
    public void testPaymentSendsPendingThenSuccessWithResponseFields() {
        bridge.startPayment("pp00pp00", "test-flows", 0, null, null, "player-1", true, false, 0);
        // Under Robolectric the activity the bridge started is not created by itself, so it is
        // launched here.
        launch();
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
        launch();
        tap("Close");
        awaitSignals(1);
        assertEquals("[SignalPaymentFailed]", signals.toString());
        assertEquals("test-disabled", bridge.responseApiKey);
        assertEquals("player-2", bridge.responseClientId);
    }

    @Test
    public void canceledChoiceSendsCanceledSignal() {
        bridge.startPayment("p0p00000", "test-flows", 0, "en", null, null, false, false, 0);
        launch();
        tap("Cancel");
        awaitSignals(1);
        assertEquals("[SignalPaymentCanceled]", signals.toString());
        assertEquals("test-flows", bridge.responseApiKey);
    }

    @Test
    public void flagsWithoutLeadingPStartNothing() {
        bridge.startPayment("xppppppp", "test-flows", 0, "de", "info", "player-3", true, false, 0.99);
        // With a flag string that does not start with p, the bridge starts no activity and sends
        // no signal.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(UnityPlayer.takeMessages().isEmpty());
    }

    /** Runs the main looper until the count of signals has arrived (10 s at most). */
    private void awaitSignals(int count) {
        await(() -> {
            // takeMessages drains the queue, so each round adds only new messages to signals.
            // Every message must target the bridge's singleton game object.
            for (UnityPlayer.Message m : UnityPlayer.takeMessages()) {
                assertEquals(bridge.SINGLETON_GAME_OBJECT_NAME, m.gameObject);
                signals.add(m.method);
            }
            // Using >= lets the wait end even if extra signals arrive in one round; the exact list
            // assert afterwards catches any extras.
            return signals.size() >= count;
        });
    }
}
