package c.mpayments.android;

/**
 * Receives the result of an asynchronous service availability check.
 */
public interface ServiceAvailabilityListener {

    /**
     * @param status 0 (SERVICE_AVAILABLE) or the code of the reason, as the synchronous check
     *               returns it.
     */
    void onServiceAvailabilityChecked(int status);
}
