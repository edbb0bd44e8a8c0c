/*
 * Lets an operation report how its step ended: completed, failed or canceled.
 */
package c.mpayments.android.operation;

/**
 * The listener of an operation: the operation reports how its step ended through one of these
 * calls.
 */
public interface OperationContext {

    void onCompleted();

    void onFailed();

    void onCanceled();
}
