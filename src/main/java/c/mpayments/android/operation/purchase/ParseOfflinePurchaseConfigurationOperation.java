/*
 * Loads the bundled service configuration JSON on a background thread, behind a non-cancellable
 * progress dialog that appears as soon as the operation is constructed. run() shows the dialog and
 * starts a ParseOfflineRunnable. Outcomes come back through ParseOfflineMessageHandler, which
 * dismisses the dialog before calling the listener. recreate() builds a new dialog and destroy()
 * dismisses the current one.
 */
package c.mpayments.android.operation.purchase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;

import c.mpayments.android.data.Transaction;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class ParseOfflinePurchaseConfigurationOperation extends BaseOperation {
    Thread thread = null;
    Handler handler = new ParseOfflineMessageHandler(this);
    WeakReference<Dialog> dialogRef;

    public ParseOfflinePurchaseConfigurationOperation(OperationContext listener, Transaction transaction) {
        super(listener, transaction);
        this.dialogRef = new WeakReference<Dialog>(this.createProgressDialog());
    }

    /**
     * Reads the resource from the classpath and joins its lines with no separator, so every
     * newline is dropped. The try-with-resources closes the reader, and through it the stream,
     * even if reading throws.
     */
    final String loadConfigFile() throws IOException {
        StringBuilder builder = new StringBuilder();
        InputStream stream = ResourceLoader.class.getResourceAsStream("/assets/service_configuration.json");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }

        Logger.debug("Loading service config file COMPLETED", "ParseOfflinePurchaseConfigurationOperation");
        return builder.toString();
    }

    private Dialog createProgressDialog() {

        // The dialog is shown immediately, and the false cancelable flag keeps the back key from
        // cancelling it.
        Dialog dialog = ProgressDialog.show(this.transaction.getContext(), "", ResourceLoader.getString(this.getTransaction().getContext(), "processing_please_wait"), true, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new ParseOfflineDialogCancelListener(this));
        return dialog;
    }

    @Override
    public void stop() {

        // Only logs: the parser thread is not interrupted, so a started load always runs to its
        // end.
        Logger.debug("Stopping.", "ParseOfflinePurchaseConfigurationOperation");
    }

    @Override
    public void destroy() {

        // Unlike the package fetch operation, the weak reference is left in place after
        // dismissing.
        if (this.dialogRef != null && this.dialogRef.get() != null && this.dialogRef.get().isShowing()) {
            this.dialogRef.get().dismiss();
        }
    }

    @Override
    public void pause() {

        Logger.debug("Pausing.", "ParseOfflinePurchaseConfigurationOperation");
    }

    @Override
    public void resume() {

    }

    @Override
    public void recreate() {

        Logger.debug("Recreating.", "ParseOfflinePurchaseConfigurationOperation");
        this.dialogRef = new WeakReference<Dialog>(this.createProgressDialog());
        this.dialogRef.get().show();
    }

    @Override
    public void run() {

        // The thread is kept in a field, although stop() never uses it.
        this.thread = new Thread(new ParseOfflineRunnable(this));
        this.dialogRef.get().show();
        this.thread.start();
    }
}
