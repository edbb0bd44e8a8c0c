/*
 * Starts the payment initialisation by running a PaymentInitializer on a background thread. It
 * holds the state that the initializer, OperationHandler and the dialog listeners share through
 * package-private fields. Cancellation is signalled both by interrupting the thread and by the
 * cancelled flag read through isCancelled(). The optional wait dialog offers wait and cancel
 * buttons and a back-key listener. recreate() rebuilds it only if waitDialogShown says it was
 * visible, and destroy() dismisses and releases it.
 */
package c.mpayments.android.operation.purchase;

import android.os.Handler;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.data.model.PaymentResponse;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.HttpClient;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

public class PaymentInitializationOperation extends BaseOperation {
    private static final String PATH_TRANSACTION = "/api/payment/1_2/transaction/";
    private static final String LOG_TAG = "PaymentInitializationOperation";
    static final int MAX_RETRY_COUNT = 50;
    static final int RETRY_DELAY_MS = 2000;
    static final long WAIT_DIALOG_TIMEOUT_MS = 10000L;
    private static final String DEFAULT_LANGUAGE = "EN";
    private static final String API_KEY_PARAM = "apikey";
    private static final String PRICE_ID_PARAM = "priceid";
    private static final String PRICE_PARAM = "price";
    private static final String LANGUAGE_PARAM = "language";
    private static final String CLIENT_ID_PARAM = "clientid";
    private static final String ACCESS_CHANNEL_PARAM = "accesschannel";
    private static final String COUNTRY_PARAM = "country";
    private static final String WALLET_TYPE = "wallet";
    private static final String PAYMENT_TYPE_PARAM = "paymenttype";
    private static final String MSISDN_PARAM = "msisdn";
    private static final String MCC_MNC_PARAM = "mccmnc";
    /**
     * Package-private working state shared with PaymentInitializer and the listeners created here,
     * each of which is handed this operation.
     */
    HttpClient httpClient;
    PaymentResponse paymentModel;
    Thread thread = null;
    Handler handler = new OperationHandler(this);
    long timestamp;
    /**
     * Only set to true by stop(), and only when the worker thread was still alive. A stop after
     * the thread ends leaves it false.
     */
    private boolean cancelled = false;
    WeakReference<MessageDialog> waitDialogRef = null;
    boolean waitDialogShown = false;
    Double price = null;

    public PaymentInitializationOperation(OperationContext listener, Transaction transaction) {
        super(listener, transaction);
        // The price is copied from the request once, at construction, and may be null.
        this.price = transaction.getRequest().getPrice();
    }

    /**
     * Builds the dialog but does not show it; each caller shows it. Every listener receives this
     * operation, and the button listeners also receive the dialog itself.
     */
    final MessageDialog createWaitDialog() {
        Logger.debug("Construction wait dialog.", "PaymentInitializationOperation");
        MessageDialog dialog = new MessageDialog(this.getTransaction().getContext());
        dialog.setLeftButton(ResourceLoader.getString(this.getTransaction().getContext(), "wait"), new WaitButtonListener(this, dialog));
        dialog.setRightButton(ResourceLoader.getString(this.getTransaction().getContext(), "cancel"), new CancelButtonListener(this, dialog));
        dialog.setOnCancelListener(new BackKeyListener(this));
        dialog.setTitle(ResourceLoader.getString(this.getTransaction().getContext(), "continue_waiting"));
        dialog.setMessage(ResourceLoader.getString(this.getTransaction().getContext(), "purchase_wait"));
        return dialog;
    }

    @Override
    public void stop() {
        Logger.debug("Stopping.", "PaymentInitializationOperation");

        if (this.thread != null && this.thread.isAlive()) {
            this.thread.interrupt();
            this.cancelled = true;
        }

    }

    @Override
    public void destroy() {
        Logger.debug("Destroying.", "PaymentInitializationOperation");

        // The reference is dropped whenever it still holds a dialog, but dismiss() is called only
        // while the dialog is showing.
        if (this.waitDialogRef != null && this.waitDialogRef.get() != null) {
            Logger.debug("Wait dialog is shown. Dismissing it...");
            if (this.waitDialogRef.get().isShowing()) {
                this.waitDialogRef.get().dismiss();
            }

            this.waitDialogRef.clear();
            this.waitDialogRef = null;
        }

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void recreate() {
        Logger.debug("Recreating.", "PaymentInitializationOperation");

        // Nothing is recreated unless waitDialogShown is true, so a dialog that was never shown
        // stays absent after recreation.
        if (this.waitDialogShown) {
            Logger.debug("Wait dialog was shown. Recreating...", "PaymentInitializationOperation");
            this.waitDialogRef = new WeakReference<MessageDialog>(this.createWaitDialog());
            this.waitDialogRef.get().show();
        }

    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void run() {
        // No progress dialog is shown here, unlike the other operations.
        this.thread = new Thread(new PaymentInitializer(this));
        this.thread.start();
    }
}
