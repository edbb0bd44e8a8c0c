package c.mpayments.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mpayments.android.util.ApiRequest;
import mpayments.android.util.ResourceLoader;
import stubs.billing.BillingServer;

/** The daily download of a country's strings and ResourceLoader's lookup of them (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class LocalizedResourcesTest {

    private BillingServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = BillingServer.start();
        ApiRequest.baseUrlOverride = server.baseUrl();
        app = RuntimeEnvironment.getApplication();
        forgetCachedStrings();
    }

    @After
    public void tearDown() {
        prefs().edit().clear().commit();
        forgetCachedStrings();
        ApiRequest.baseUrlOverride = null;
        server.stop();
    }

    @Test
    public void countryStringsAreStoredOnceADayAndShownInDialogs() {
        startPurchase("26201", new PurchaseRequest("test-flows"));
        await(false, () -> prefs().contains("resources-de"));
        await(true, () -> dialogText("Bezahlen") != null);
        assertTrue(dialogText("Abbrechen") != null);

        startPurchase("26201", new PurchaseRequest("test-flows"));
        await(true, () -> server.requests().stream().filter(r -> r.path.contains("packages")).count() == 2);
        assertEquals(1, server.localizationRequests());
    }

    @Test
    public void countryWithoutStringsKeepsShippedStrings() {
        startPurchase("23410", new PurchaseRequest("test-flows"));
        await(false, () -> server.localizationRequests() == 1);
        await(true, () -> dialogText("Close") != null);
        assertFalse(prefs().contains("resources-gb"));
    }

    @Test
    public void languageOverrideWinsOverSim() {
        PurchaseRequest request = new PurchaseRequest("test-flows");
        request.setLanguageCode("DE");
        startPurchase("23410", request);
        await(false, () -> prefs().contains("resources-de"));
        await(true, () -> dialogText("Schlie\u00dfen") != null);
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/localization/getall/de/ANDROID")));
    }

    private void startPurchase(String simOperator, PurchaseRequest request) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
        PurchaseManager.startPurchase(request, app);
        Robolectric.buildActivity(BillingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(ResourceLoader.UPDATED_RESOURCES_PREFS, Context.MODE_PRIVATE);
    }

    /** Clears the override and ResourceLoader's string cache, which it drops on a change of locale. */
    private void forgetCachedStrings() {
        ResourceLoader.localeOverride = "zz";
        ResourceLoader.getString2(app, "pay");
        ResourceLoader.localeOverride = null;
    }

    /** Waits up to 10 s for the condition; runs the main looper meanwhile only if asked. */
    private static void await(boolean runMainLooper, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (runMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The view of the latest dialog that shows exactly this text, or null. */
    private static View dialogText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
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
