/*
 * Shows a dialog whose title and message come from resources, with a left button that opens
 * network settings and a right Close button. run shows the dialog and sets dialogShown, and
 * recreate shows it again only while dialogShown holds. dismissDialog, which both button listeners
 * and stop use, clears dialogShown so a closed dialog is not brought back. destroy dismisses the
 * dialog but leaves dialogShown set.
 */
package c.mpayments.android.operation2;

import android.content.Context;

import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

public class ShowNetworkConfigOperation extends BaseOperation
{
	private WeakReference<MessageDialog> dialogRef = null;
	private boolean dialogShown = false;
	
	public ShowNetworkConfigOperation(OperationContext listener, Transaction transaction)
	{
		super(listener, transaction);
	}

	/**
     * Prepares dialog object and return it to caller.
     * 
     * @return MessageDialog Dialog object.
     */
    private MessageDialog createDialog()
    {
    	Context ctx = this.getTransaction().getContext();
    	/* create dialog and add resources to it */
    	MessageDialog dialog = new MessageDialog(ctx);
    	dialog.setTitle(ResourceLoader.getString(getTransaction().getContext(), "mobile_data_required"));
    	dialog.setMessage(ResourceLoader.getString(getTransaction().getContext(), "mobile_data_auto_set_failed"));
    	dialog.setLeftButton(ResourceLoader.getString(getTransaction().getContext(), "network_settings"), new NetworkSettingsListener(this));
    	dialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(), "close"), new NetworkCloseListener(this));
    	return dialog;
    }

	final void dismissDialog()
	{
		// Unlike the other destroy methods, this dismisses without checking isShowing.
		if (this.dialogRef != null && this.dialogRef.get() != null)
		{
			this.dialogRef.get().dismiss();
			this.dialogShown = false;
			this.dialogRef.clear();
		}
		// The reference is nulled even when its referent is already gone, so later calls see no
		// dialog.
		this.dialogRef = null;
	}
    
	@Override
	public void stop()
	{
		Logger.debug("Stopping.", "ShowNetworkConfigOperation");

		this.dismissDialog();
		
	}
	
	@Override
	public void destroy()
	{
		Logger.debug("Destroying.", "ShowNetworkConfigOperation");

		/* release dialog resources */
		if (dialogRef != null && dialogRef.get() != null)
		{
			// destroy leaves dialogShown unchanged, so a later recreate builds and shows the
			// dialog again.
			dialogRef.get().dismiss();
			dialogRef.clear();
		}
		dialogRef = null;
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void recreate()
	{
		Logger.debug("Recreating.", "ShowNetworkConfigOperation");

		/* create and reference a new dialog */
		if (dialogShown)
		{
			// Only a dialog that has not been closed through dismissDialog is rebuilt.
			dialogRef = new WeakReference<MessageDialog>(this.createDialog());
			dialogRef.get().show();
		}
	}
	
	@Override
	public void run()
	{
		Logger.debug("Showing dialog.", "ShowNetworkConfigOperation");

		/* prepare dialog, and keep reference to it */
		dialogRef = new WeakReference<MessageDialog>(createDialog());
		
		dialogRef.get().show();
		
		// Set after show. Only dismissDialog resets it.
		dialogShown = true;
	}
}
