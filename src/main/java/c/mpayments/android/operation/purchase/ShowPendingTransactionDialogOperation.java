package c.mpayments.android.operation.purchase;

import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

public class ShowPendingTransactionDialogOperation extends BaseOperation {
	// whether the pending dialog was shown
	boolean dialogShown = false;
	// pending (warning) dialog of MessageDialog type
	private WeakReference<MessageDialog> dialogRef = null;

	public ShowPendingTransactionDialogOperation(OperationContext listener, Transaction transaction) {
		super(listener, transaction);
	}

	private MessageDialog createPendingDialog() {
		MessageDialog pendingDialog = new MessageDialog(getTransaction().getContext());
		pendingDialog.setTitle(ResourceLoader.getString(getTransaction().getContext(),
				"check_last_purchase"));
		pendingDialog.setMessage(ResourceLoader.getString(getTransaction().getContext(),
				"pending_purchase_message"));
		pendingDialog.setLeftButton(ResourceLoader.getString(getTransaction().getContext(), "yes"),
				new PendingDialogPositiveListener(this, pendingDialog));
		pendingDialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(), "no"),
				new PendingDialogNegativeListener(this, pendingDialog));
		pendingDialog.setOnCancelListener(new PendingDialogCancelListener(this, pendingDialog));
		return pendingDialog;
	}

	@Override
	public void stop() {
		Logger.debug("Stopping.", "ShowPendingTransactionDialogOperation");
		// nothing to do here
	}

	@Override
	public void destroy() {
		Logger.debug("Destroying.", "ShowPendingTransactionDialogOperation");

		// dismiss pending dialog if showed
		if (dialogRef != null && dialogRef.get() != null) {
			if (dialogRef.get().isShowing()) {
				dialogRef.get().dismiss();
			}

			// delete references
			dialogRef.clear();
			dialogRef = null;
		}
	}

	@Override
	public void pause() {
		// nothing to do here
	}

	@Override
	public void resume() {
		// nothing to do here
	}

	@Override
	public void recreate() {
		Logger.debug("Recreating.", "ShowPendingTransactionDialogOperation");

		if (dialogShown) {
			dialogRef = new WeakReference<MessageDialog>(createPendingDialog());
			dialogRef.get().show();
		}
	}

	@Override
	public void run() {
		dialogRef = new WeakReference<MessageDialog>(createPendingDialog());
		dialogRef.get().show();
		dialogShown = true;
	}

}
