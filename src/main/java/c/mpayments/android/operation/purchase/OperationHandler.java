/*
 * Delivers the worker's results on the thread that created this handler, because the no-argument
 * Handler constructor binds to that thread's Looper. PaymentInitializer sends bare message codes,
 * and this switch turns them into dialog and listener actions. Code 5 builds and shows the wait
 * dialog, 1 reports completion, 4 reports cancellation, and 2 copies the parsed reply onto the
 * transaction and reports failure. Codes 1 and 2 destroy the operation before notifying; code 4
 * destroys it after.
 */
package c.mpayments.android.operation.purchase;

import android.os.Handler;
import android.os.Message;

import mpayments.android.dialog.MessageDialog;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;

class OperationHandler extends Handler
{
    final PaymentInitializationOperation operation;

    OperationHandler( final PaymentInitializationOperation operation )
    {
        super();
        this.operation = operation;
    }

    @Override
    public void handleMessage( final Message message )
    {
        switch( message.what )
        {
            case 5:
                Logger.debug( "Received message 'OPERATION_SHOW_WAIT_DIALOG'.",
                        "PaymentInitializationOperation" );

                // Setting waitDialogRef here is what stops further dialog requests, since
                // PaymentInitializer sends code 5 only while this field is null.
                this.operation.waitDialogRef = new WeakReference<MessageDialog>( this.operation.createWaitDialog() );
                this.operation.waitDialogRef.get().show();

                break;

            case 1:
                Logger.debug( "Received message 'OPERATION_COMPLETE'.", "PaymentInitializationOperation" );

                this.operation.destroy();
                this.operation.getListener().onCompleted();

                break;
            case 4:
                // isCancelled() true means the operation was already stopped, so the listener is
                // not told again. destroy still runs in both branches.
                if( this.operation.isCancelled() == false )
                {
                    Logger.debug( "Received message 'OPERATION_CANCELED'.", "PaymentInitializationOperation" );
                    if( this.operation.getListener() != null )
                    {
                        this.operation.getListener().onCanceled();
                    }
                }
                else
                {
                    Logger.debug( "Operation is already stopped.", "PaymentInitializationOperation" );
                }
                this.operation.destroy();
                break;
            case 2:
                Logger.debug( "Received message 'OPERATION_FAILED'.", "PaymentInitializationOperation" );

                this.operation.destroy();

                this.operation.getTransaction().setPaymentResponse( this.operation.paymentModel );

                this.operation.getListener().onFailed();

                break;

            default:
                break;
        }
    }
}
