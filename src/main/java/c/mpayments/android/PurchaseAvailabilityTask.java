/*
 * Wraps the synchronous PurchaseManager.checkServiceAvailability in a Runnable. run makes the
 * blocking call with the stored key and context and passes its code straight to the listener, on
 * the thread that runs it.
 */
package c.mpayments.android;

import android.content.Context;

/**
 * Runs the blocking purchase availability check on the worker thread that
 * PurchaseManager.checkServiceAvailabilityAsync starts, and hands the code to the listener on
 * that thread.
 */
class PurchaseAvailabilityTask implements Runnable {

    private final String apiKey;
    private final Context context;
    private final ServiceAvailabilityListener listener;

    PurchaseAvailabilityTask(String apiKey, Context context, ServiceAvailabilityListener listener) {
        this.apiKey = apiKey;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        // If the check throws, the listener is never called.
        listener.onServiceAvailabilityChecked(PurchaseManager.checkServiceAvailability(apiKey, context));
    }
}
