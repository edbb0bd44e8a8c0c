/*
 * Adds pending to OperationContext for operations that end a payment.
 */
package c.mpayments.android.operation;

/**
 * The listener of an operation that ends a payment: besides completed, failed and canceled it can
 * report that the payment is still pending.
 */
public interface PurchaseFlow extends OperationContext {

    void onPending();
}
