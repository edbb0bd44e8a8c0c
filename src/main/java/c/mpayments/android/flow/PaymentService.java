/*
 * Contract for payment flows: start runs a request and returns a long, and the other methods hand
 * the flow its host Activity and lifecycle events.
 */
package c.mpayments.android.flow;

import android.app.Activity;

import c.mpayments.android.PurchaseRequest;

public interface PaymentService {

    long start(PurchaseRequest request);
    void cleanup();
    void setActivity(Activity activity);

    void onConfigurationChanged(Activity activity);
    void onPause(Activity activity);
    void onStop(Activity activity);
    void onResume(Activity activity);
}
