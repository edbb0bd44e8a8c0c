/*
 * Shows a message dialog using the title and message given through setTitle and setMessage. These
 * must be set before run or recreate, because createDialog reads them at that moment. Both the
 * Close button and cancellation report completion. Unlike the other dialog operations, recreate
 * always builds and shows a new dialog, and stop destroys it.
 */
package c.mpayments.android.operation2;

import android.content.Context;

import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.data.Transaction;
import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

public class ShowMessageOperation extends BaseOperation
{
	private static final String TAG = "ShowMessageOperation";
	
	public ShowMessageOperation(OperationContext listener, Transaction transaction)
	{
		super(listener, transaction);
		// Both stay null until the setters are called, and they are passed to the dialog as they
		// are.
		this.title = null;
		this.message = null;
	}

	private String title;
	private String message;

	/**
	 * This is null until run or recreate creates the dialog.
	 */
	private WeakReference<MessageDialog> dialogRef;
	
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
    	dialog.setMessage(message);
    	dialog.setTitle(title);
    	/* prepare dismiss handler */
    	dialog.setOnCancelListener(new MessageCancelListener(this));
    	// Close goes through MessageCloseListener, which destroys this operation before reporting
    	// completion.
    	dialog.setFullButton(ResourceLoader.getString(getTransaction().getContext(), "close"), new MessageCloseListener(this));
    	
    	return dialog;
    }
    
	@Override
	public void stop()
	{
		// stop destroys the dialog here, whereas the other operations in this package only log on
		// stop.
		this.destroy();
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	@Override
	public void destroy()
	{
		Logger.debug("Destroying.", TAG);

		/* release dialog resources */
		if (dialogRef != null && dialogRef.get() != null)
		{
			// The reference is cleared only while the dialog is showing. A dialog that exists but
			// is hidden keeps its reference.
			if (dialogRef.get().isShowing())
			{
				dialogRef.get().dismiss();
				dialogRef.clear();
				dialogRef = null;
			}
		}

	}
	
	public void setMessage(String message)
	{
		this.message = message;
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
		Logger.debug("Recreating.", TAG);

		/* create and reference a new dialog */
		dialogRef = new WeakReference<MessageDialog>(createDialog());
		// There is no shown-before check, so recreate displays a dialog even if run never ran.
		dialogRef.get().show();
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getMessage()
	{
		return message;
	}

	@Override
	public void run()
	{
		Logger.debug("Running ...", TAG);

		/* prepare dialog */
		dialogRef = new WeakReference<MessageDialog>(createDialog());
		
		dialogRef.get().show();
		
	}
}
