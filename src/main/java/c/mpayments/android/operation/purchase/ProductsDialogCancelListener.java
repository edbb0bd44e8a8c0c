/*
 * Back on the products progress dialog only logs and calls the operation's stop(). No listener is
 * called from here.
 */
package c.mpayments.android.operation.purchase;

import android.content.DialogInterface;

import mpayments.android.util.Logger;

/**
 * Back on the progress dialog of the packages request: the worker is interrupted and reports the
 * cancel.
 */
class ProductsDialogCancelListener implements DialogInterface.OnCancelListener {
    final GetPurchaseProductsOperation operation;

    ProductsDialogCancelListener(GetPurchaseProductsOperation operation) {
        this.operation = operation;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.debug("User canceled the products dialog.", "GetPurchaseProductsOperation");
        // Any cancel report comes from the operation once its worker stops.
        this.operation.stop();
    }
}
