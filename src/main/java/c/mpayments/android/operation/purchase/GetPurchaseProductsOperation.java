/*
 * Fetches the purchasable packages for the current transaction on a background thread while a
 * blocking progress dialog is shown. run() shows the dialog and starts a
 * GetPurchaseProductsRunnable. That runnable performs the request, calls filterByCarrier, stores
 * the result on the transaction, and posts a status code to the handler. ProductsMessageHandler
 * then dismisses the dialog and reports the outcome to the listener on the handler's thread.
 * stop() interrupts the worker, which ends in a cancel message. destroy() and recreate() drop the
 * dialog and rebuild it across lifecycle changes.
 */
package c.mpayments.android.operation.purchase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.data.model.PriceModel;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

public class GetPurchaseProductsOperation extends BaseOperation {
    /**
     * Read by the runnable: at most 5 requests, and every failed one is followed by a 2000 ms
     * sleep, so a run that never succeeds spends 5 × 2000 = 10000 ms sleeping on top of the
     * request time.
     */
    static final int MAX_ATTEMPTS = 5;
    private static final String PACKAGES_PATH = "/api/payment/1_2/packages/";
    private static final String API_KEY_PARAM = "apikey";
    private static final String MCC_MNC_PARAM = "mccmnc";
    private static final String ACCESS_CHANNEL_PARAM = "accesschannel";
    private static final String COUNTRY_PARAM = "country";
    static final int RETRY_DELAY_MS = 2000;
    /**
     * These fields are package-private so the runnable and the message handler can reach them. The
     * handler is created during field initialisation, so it is bound to the looper of the thread
     * that constructs the operation, and messages posted from the worker are handled there.
     */
    Thread thread = null;
    Handler handler = new ProductsMessageHandler(this);
    WeakReference<Dialog> dialogRef;

    public GetPurchaseProductsOperation(OperationContext listener, Transaction transaction) {
        super(listener, transaction);
        this.dialogRef = new WeakReference<Dialog>(this.createProgressDialog());
    }

    /**
     * Mutates the model's mobile package list in place and leaves the wallet list alone. Nothing
     * changes unless the MCC is 452 and the list is non-empty. MNC 01, 02 and 04 each select one
     * operator code, and every package whose operator code differs is removed.
     */
    void filterByCarrier(PriceModel priceModel) {
        String mcc = CarrierInfo.getMcc();
        String mnc = CarrierInfo.getMnc();
        // On Vietnamese networks keep only the packages of the current operator
        if (priceModel.getMobilePackages() != null && priceModel.getMobilePackages().size() > 0 && "452".equals(mcc)) {
            String operatorCode = "";
            if ("01".equals(mnc)) {
                operatorCode = "VN_VTC_MOBIFONE";
            } else if ("02".equals(mnc)) {
                operatorCode = "VN_VTC_VINAPHONE";
            } else if ("04".equals(mnc)) {
                operatorCode = "VN_VTC_VIETTEL";
            }

            // Iterates from the end so that removing an entry never shifts the indices still to be
            // visited. For example, with three packages, removing index 2 leaves indices 0 and 1
            // where they were.
            for(int index = priceModel.getMobilePackages().size() - 1; index >= 0; --index) {
                if (!operatorCode.equals(priceModel.getMobilePackages().get(index).getOperatorCode())) {
                    priceModel.getMobilePackages().remove(index);
                }
            }
        }

    }

    private Dialog createProgressDialog() {
        boolean rightToLeft = "true".equalsIgnoreCase(ResourceLoader.getString(this.getTransaction().getContext(), "right_to_left"));
        // ProgressDialog.show already displays the dialog. Passing false as the cancelable flag
        // stops the back key from cancelling it, so the cancel listener only fires on an explicit
        // cancel().
        Dialog dialog = ProgressDialog.show(this.transaction.getContext(), "", ResourceLoader.getString(this.getTransaction().getContext(), "processing_please_wait"), true, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new ProductsDialogCancelListener(this));
        return dialog;
    }

    @Override
    public void stop() {
        Logger.debug("Stopping.", "GetPurchaseProductsOperation");

        if (this.thread != null && this.thread.isAlive()) {
            this.thread.interrupt();
        }

    }

    @Override
    public void destroy() {
        Logger.debug("Destroying.", "GetPurchaseProductsOperation");

        // The reference is cleared and nulled only when the dialog is still showing. A later
        // handler message checks for null, so it then skips the dismiss.
        if (this.dialogRef != null && this.dialogRef.get() != null && this.dialogRef.get().isShowing()) {
            this.dialogRef.get().dismiss();
            this.dialogRef.clear();
            this.dialogRef = null;
        }

    }

    @Override
    public void pause() {
        Logger.debug("Pausing.", "GetPurchaseProductsOperation");
    }

    @Override
    public void resume() {

    }

    @Override
    public void recreate() {
        Logger.debug("Resuming.", "GetPurchaseProductsOperation");
        // Builds a fresh dialog from the transaction's current context instead of reusing the old
        // one, then shows it.
        this.dialogRef = new WeakReference<Dialog>(this.createProgressDialog());
        this.dialogRef.get().show();
    }

    @Override
    public void run() {
        // The thread is stored before it starts so that stop() can find it and interrupt it.
        this.thread = new Thread(new GetPurchaseProductsRunnable(this));
        this.dialogRef.get().show();
        this.thread.start();
    }
}
