package c.mpayments.android;

import static c.mpayments.android.TestDevice.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mpayments.android.dialog.LoadingDialog;
import mpayments.android.dialog.MessageDialog;
import mpayments.android.dialog.PaymentMethodDialog;
import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.ResourceLoader;

/** The daily download of a country's strings and ResourceLoader's lookup of them (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class LocalizedResourcesTest {

    @Before
    public void setUp() throws Exception {
        startWithStandIn();
    }

    @After
    public void tearDown() {
        prefs().edit().clear().commit();
        reset();
    }

    @Test
    public void countryStringsAreStoredOnceADayAndShownInDialogs() {
        startPurchase("26201", new PurchaseRequest("test-flows"));
        // With this SIM the strings are stored under resources-de, and the German dialog text
        // confirms they are in use.
        awaitOffMainLooper(() -> prefs().contains("resources-de"));
        Dialog dialog = awaitButton("Bezahlen");
        assertNotNull(find(dialog, "Abbrechen"));

        startPurchase("26201", new PurchaseRequest("test-flows"));
        // The second purchase is detected by its second packages request. By then only one
        // localization request may have been made, so the strings stored the first time are
        // reused.
        await(() -> server.requests().stream().filter(r -> r.path.contains("packages")).count() == 2);
        assertEquals(1, server.localizationRequests());
    }

    @Test
    public void countryWithoutStringsKeepsShippedStrings() {
        startPurchase("23410", new PurchaseRequest("test-flows"));
        // This operator still triggers one localization request, but nothing is stored and the
        // dialog keeps the shipped English text.
        awaitOffMainLooper(() -> server.localizationRequests() == 1);
        awaitButton("Close");
        assertFalse(prefs().contains("resources-gb"));
    }

    @Test
    public void languageOverrideWinsOverSim() {
        PurchaseRequest request = new PurchaseRequest("test-flows");
        // Upper-case DE appears as lower-case de in the request path, and it takes precedence over
        // the language of the 23410 SIM.
        request.setLanguageCode("DE");
        startPurchase("23410", request);
        awaitOffMainLooper(() -> prefs().contains("resources-de"));
        awaitButton("Schlie\u00dfen");
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/localization/getall/de/ANDROID")));
    }

    @Test
    public void rightToLeftTextIsLeftToThePlatformShaping() {
        // Seeds a stored string set for locale xx, marked right-to-left, and forces that locale,
        // so no download is needed.
        prefs().edit().putString(ResourceLoader.RESOURCE_KEY_PREFIX + "xx", "{\"right_to_left\":\"true\"}").commit();
        ResourceLoader.localeOverride = "xx";
        String arabic = "\u0645\u0631\u062d\u0628\u0627";
        // A subscription flow in right-to-left sets the bundled typeface for reshaping.
        ArabicTextUtils.setTypeface(Typeface.DEFAULT);
        try {
            LoadingDialog loading = new LoadingDialog(app);
            loading.setMessage(arabic);
            TextView message = loading.findViewById(5);
            // The text comes back exactly as given, with no reshaping, and the message keeps its
            // bold typeface rather than the one set above.
            assertEquals(arabic, message.getText().toString());
            assertEquals(Typeface.DEFAULT_BOLD, message.getTypeface());

            MessageDialog dialog = new MessageDialog(app);
            dialog.setLeftButton(arabic, null);
            assertEquals(arabic, ((Button) dialog.findViewById(198001504)).getText().toString());
        } finally {
            // Cleared in finally so a failed assert does not leave the typeface set for later
            // tests.
            ArabicTextUtils.setTypeface(null);
        }
    }

    @Test
    public void missingImageGivesEmptyDrawable() {
        // An unknown image name still yields a non-null Drawable.
        assertNotNull(ResourceLoader.getDrawable(app, "no_such_image"));
    }

    @Test
    public void paymentMethodDialogWithoutItemsShowsEmptyList() {
        PaymentMethodDialog dialog = new PaymentMethodDialog(app);
        // Null and empty inputs must both leave the list adapter with zero items instead of
        // throwing.
        dialog.setItems(null, null);
        assertEquals(0, find(dialog, ListView.class).getAdapter().getCount());
        dialog.setItemGroups(null, new ArrayList<String>(), null);
        assertEquals(0, find(dialog, ListView.class).getAdapter().getCount());
    }

    private void startPurchase(String simOperator, PurchaseRequest request) {
        sim(simOperator);
        PurchaseManager.startPurchase(request, app);
        launch();
    }

    private SharedPreferences prefs() {
        // The same file ResourceLoader writes downloaded strings to, with one key per language.
        return app.getSharedPreferences(ResourceLoader.UPDATED_RESOURCES_PREFS, Context.MODE_PRIVATE);
    }

    /** Waits up to 10 s for the condition without running the main looper: the strings come off it. */
    private static void awaitOffMainLooper(BooleanSupplier condition) {
        // Parks the test thread for 20 ms between checks and fails once 10 000 ms have passed.
        // Work posted to the main looper stays unrun until a later TestDevice.await.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); LockSupport.parkNanos(20000000)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
