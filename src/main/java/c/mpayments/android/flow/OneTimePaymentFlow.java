/*
 * Drives the online one-time purchase as a chain of operations. start checks the device conditions
 * and replaces paymentModel, then shows the failed-condition dialog or the pending-transaction
 * dialog, or loads the packages. Each operation reports to one of the callback fields, and those
 * callbacks build the next operation around the same paymentModel and store it through
 * setCurrentOperation, so the lifecycle hooks always reach the running step. checkPreviousPurchase
 * and checkTransactionStatus both show a cancellable progress dialog while the server is asked,
 * and the listener gets a PurchaseResponse built from paymentModel.
 */
package c.mpayments.android.flow;

import android.app.Activity;
import android.content.DialogInterface;

import c.mpayments.android.PurchaseListener;
import c.mpayments.android.PurchaseManager;
import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.check.Check;
import c.mpayments.android.check.AirplaneModeCheck;
import c.mpayments.android.check.InternetCheck;
import c.mpayments.android.check.DeviceCheck;
import c.mpayments.android.check.SimCheck;
import c.mpayments.android.data.Transaction;
import c.mpayments.android.data.model.PriceOption;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.PurchaseFlow;
import c.mpayments.android.operation.purchase.GetPurchaseProductsOperation;
import c.mpayments.android.operation.purchase.ShowPendingTransactionDialogOperation;
import c.mpayments.android.operation2.CheckPendingTransactionsOperation;
import c.mpayments.android.operation2.CheckTransactionStatusOperation;
import c.mpayments.android.operation2.ShowFailedPaymentConditionOperation;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.TransactionStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The online one-time purchase: device checks, the packages from the server, the product choice,
 * the payment initialization, the server's instruction and the instructed step, then the final
 * status check that reports to the purchase listener. Each step is an operation whose outcome
 * reaches one of the callbacks below.
 */
public class OneTimePaymentFlow implements PaymentService {

	/**
	 * Payment state is maintained through the reference to last executed {@link BaseOperation}.
	 */
	BaseOperation currentOperation;

	/**
	 * Operation that can run beside the current one.
	 */
	BaseOperation additionalOperation;

	/**
	 * Checked in insertion order, so the first unmet check is the one reported to the user.
	 */
	private List<Check> conditions;

	/**
	 * Purchase data of the running purchase; replaced by each start.
	 */
	Transaction paymentModel;

	/**
	 * The host activity, held weakly and replaced on a configuration change.
	 */
	WeakReference<Activity> contextRef;

	/**
	 * Stays null until setPurchaseListener runs, because the constructor does not set it.
	 */
	WeakReference<PurchaseListener> listenerRef;

	/**
	 * These three private callbacks serve the steps started from this class: the packages, the
	 * pending-transaction dialog and the pending-transaction check.
	 */
	private OperationContext productsCallback = new ProductsCallback(this);

	private OperationContext pendingDialogCallback = new PendingDialogCallback(this);

	private PurchaseFlow pendingCheckCallback = new PendingCheckCallback(this);

	OperationContext productChoiceCallback = new ProductChoiceCallback(this);

	OperationContext paymentInitCallback = new PaymentInitCallback(this);

	OperationContext phoneNumberCallback = new PhoneNumberCallback(this);

	OperationContext paymentInitRetryCallback = new PaymentInitRetryCallback(this);

	OperationContext purchaseInstructionCallback = new PurchaseFlowCallback(this);

	/**
	 * premiumSmsCallback and smsCallback are separate SmsSentCallback instances.
	 */
	OperationContext premiumSmsCallback = new SmsSentCallback(this);

	OperationContext smsCallback = new SmsSentCallback(this);

	OperationContext confirmationCallback = new ConfirmCallback(this);

	/**
	 * The confirmation-sent, continue and PIN-update steps all go to a StatusCheckCallback, each
	 * with its own instance.
	 */
	OperationContext confirmationSentCallback = new StatusCheckCallback(this);

	OperationContext mobileNetworkCallback = new MobileNetworkCallback(this);

	OperationContext continueCallback = new StatusCheckCallback(this);

	OperationContext pinCallback = new PinCallback(this);

	OperationContext pinUpdateCallback = new StatusCheckCallback(this);

	/**
	 * Both report the payment's result to the listener: one after the status check, the other in
	 * test mode.
	 */
	PurchaseFlow statusCallback = new PurchaseStatusCallback(this);

	/**
	 * A separate PurchaseStatusCallback instance from statusCallback.
	 */
	PurchaseFlow testPaymentCallback = new PurchaseStatusCallback(this);

	/**
	 * Message callbacks: the failure message ends in onPurchaseFailed, the cancel message in
	 * onPurchaseCanceled.
	 */
	OperationContext failureCallback = new FailureCallback(this);

	OperationContext cancelCallback = new PurchaseCancelCallback(this);

	/**
	 * Back on the progress dialog.
	 */
	DialogInterface.OnCancelListener progressCancelListener = new ProgressCancelListener(this);

	/**
	 * Unlike the offline flow, this flow adds InternetCheck between SimCheck and DeviceCheck, so a
	 * missing connection is reported before the device is checked.
	 */
	public OneTimePaymentFlow(Activity activity) {
		contextRef = new WeakReference<Activity>(activity);
		conditions = new ArrayList<Check>();
		conditions.add(new AirplaneModeCheck(activity));
		conditions.add(new SimCheck(activity));
		conditions.add(new InternetCheck(activity));
		conditions.add(new DeviceCheck(activity));
	}

	// Static entry points for the callback classes of this package.

	static BaseOperation selectOperation(OneTimePaymentFlow flow, boolean additional) {
		// Package-level entry points for the callback classes, which cannot call the private
		// methods directly.
		return flow.selectOperation(additional);
	}

	static void setCurrentOperation(OneTimePaymentFlow flow, BaseOperation op) {
		flow.setCurrentOperation(op);
	}

	/**
	 * false selects the current operation; true selects the additional one.
	 */
	private BaseOperation selectOperation(boolean additional) {
		// selectOperation(flow, true) returns additionalOperation even when it is null; the
		// current slot is not used as a fallback.
		return !additional ? getCurrentOperation() : additionalOperation;
	}

	private void setCurrentOperation(BaseOperation op) {
		// The previous operation is dropped from the slot without being stopped or paused.
		currentOperation = op;
	}

	final void setOperation(BaseOperation op, boolean additional) {
		if (!additional) {
			setCurrentOperation(op);
		} else {
			additionalOperation = op;
		}
	}

	final BaseOperation getCurrentOperation() {
		return currentOperation;
	}

	/**
	 * Returns the first unmet check, or null when all pass.
	 */
	private Check findUnmetCondition() {
		for (Check condition : conditions) {
			if (!condition.isMet()) {
				Logger.log("Payment condition not met: " + condition.getDescription());
				return condition;
			}
		}
		return null;
	}

	/**
	 * Starts the purchase.
	 * 
	 * @return 1 if a payment condition is not met, 0 otherwise.
	 */
	@Override
	public long start(PurchaseRequest request) {
		// The checks run before paymentModel is replaced, and the replacement happens even when a
		// check fails.
		Check unmetCondition = findUnmetCondition();
		paymentModel = new Transaction(request, contextRef.get());
		if (unmetCondition != null) {
			// The condition dialog reports completed for each of its buttons, which ends the
			// purchase as failed.
			ShowFailedPaymentConditionOperation op = new ShowFailedPaymentConditionOperation(unmetCondition, failureCallback, paymentModel);
			setCurrentOperation(op);
			op.run();
			// When a condition fails, the pending-transaction check is skipped.
			return 1L;
		}
		// Both the feature flag and stored pending responses are needed; if either is missing, the
		// packages load directly.
		if (PurchaseManager.isPendingTransactionHandlingEnabled()
				&& TransactionStore.getPendingResponses(paymentModel) != null) {
			Logger.log("There are PENDING transactions!");
			ShowPendingTransactionDialogOperation op = new ShowPendingTransactionDialogOperation(pendingDialogCallback, paymentModel);
			setCurrentOperation(op);
			op.run();
		} else {
			startPurchase();
		}
		return 0L;
	}

	/**
	 * Loads the packages; their result drives ProductsCallback.
	 */
	final void startPurchase() {
		// Stored as current before run() so that onStop, onResume and onConfigurationChanged reach
		// it.
		GetPurchaseProductsOperation op = new GetPurchaseProductsOperation(productsCallback, paymentModel);
		setCurrentOperation(op);
		op.run();
	}

	/**
	 * Asks the server for the status of each stored pending transaction and reports it to the
	 * listener.
	 */
	public void checkPreviousPurchase() {
		Logger.log("Continuing with 'CheckPendingTransactionsOperation' to check state of previous transactions.");
		// There is no request on this path: the stored responses are reported.
		paymentModel = new Transaction(null, contextRef.get());
		if (TransactionStore.getPendingResponses(paymentModel) == null) {
			// No pending purchase is stored: the activity closes with no request and no result.
			contextRef.get().finish();
			return;
		}

		showWaitingProgress();

		CheckPendingTransactionsOperation op = new CheckPendingTransactionsOperation(pendingCheckCallback, paymentModel, true,
				ResourceLoader.getString(contextRef.get(), "purchase_wait"));
		// Stored as current before run(), so the lifecycle hooks pause, resume and recreate this
		// check.
		setCurrentOperation(op);
		op.run();
	}

	/**
	 * The last step of every instructed payment: polls the transaction until the server reports
	 * its result to statusCallback.
	 */
	final void checkTransactionStatus() {
		// Shares the progress text and cancel listener with checkPreviousPurchase through
		// showWaitingProgress.
		showWaitingProgress();

		CheckTransactionStatusOperation op = new CheckTransactionStatusOperation(statusCallback, paymentModel, true,
				ResourceLoader.getString(contextRef.get(), "purchase_wait"));
		setCurrentOperation(op);
		op.run();
	}

	/**
	 * Shows the progress dialog while the server is asked for a transaction's status.
	 */
	private void showWaitingProgress() {
		// The listener is attached before show(), so back on the dialog reaches
		// ProgressCancelListener from its first display.
		paymentModel.getProgressDialog().setOnCancelListener(progressCancelListener);
		paymentModel.setProgressMessage(ResourceLoader.getString(contextRef.get(), "processing_please_wait") + "\n"
				+ ResourceLoader.getString(contextRef.get(), "processing3"));
		// The shown flag lets onConfigurationChanged show the dialog again on the new activity.
		paymentModel.setProgressShown(true);
		paymentModel.getProgressDialog().show();
	}

	/**
	 * Later steps override earlier ones: the item name from the packages replaces the request's,
	 * and price fields are set only when a price option was selected.
	 */
	final PurchaseResponse buildPurchaseResponse() {
		PurchaseResponse resp = new PurchaseResponse();
		if (paymentModel.getRequest() != null) {
			resp.setApiKey(paymentModel.getRequest().getApiKey());
			resp.setClientId(paymentModel.getRequest().getClientId());
			resp.setItemName(paymentModel.getRequest().getItemName());
		}
		if (paymentModel.getServiceInfo() != null) {
			// Unlike the offline flow, this always overwrites the request's item name, so a null
			// name from the packages gives a null item name.
			resp.setItemName(paymentModel.getServiceInfo().getItemName());
			if (paymentModel.getPriceOption() != null) {
				PriceOption option = paymentModel.getPriceOption();
				resp.setCurrency(option.getCurrency());
				resp.setPrice(option.getPrice());
				resp.setItemAmount(option.getAmount());
			}
		}
		if (paymentModel.getInstructions() != null) {
			resp.setTransactionId(paymentModel.getTransactionId());
		}
		// Only STATUS_ERROR answers carry their message into the response.
		if (paymentModel.getPendingSmsStatus() != null
				&& Constants.STATUS_ERROR.equals(paymentModel.getPendingSmsStatus().getStatus())) {
			resp.setErrorMessage(paymentModel.getPendingSmsStatus().getMessage());
		}
		return resp;
	}

	@Override
	public void cleanup() {
		Logger.log("Cleanup");
		// paymentModel is null until start or checkPreviousPurchase has run.
		if (paymentModel != null) {
			paymentModel.dismissProgressDialog();
		}
	}

	@Override
	public void setActivity(Activity activity) {
		// Only the reference changes here; paymentModel keeps its old context, which
		// onConfigurationChanged also updates.
		contextRef = new WeakReference<Activity>(activity);
	}

	public void setPurchaseListener(PurchaseListener listener) {
		// Replaces any earlier listener; because of the weak reference, the caller must keep the
		// listener reachable for results to arrive.
		listenerRef = new WeakReference<PurchaseListener>(listener);
	}

	@Override
	public void onConfigurationChanged(Activity activity) {
		Logger.log("One-time payment flow notified of configuration CHANGE.");
		contextRef = new WeakReference<Activity>(activity);
		// paymentModel must already exist, so this depends on start or checkPreviousPurchase
		// having run.
		paymentModel.setContext(activity);
		// The dialog is reopened only if it was open before, and its cancel listener is attached
		// again.
		if (paymentModel.isProgressShown()) {
			paymentModel.getProgressDialog().setOnCancelListener(progressCancelListener);
			paymentModel.getProgressDialog().show();
		}
		if (currentOperation != null) {
			Logger.log("Recreating current operation...");
			// Only the current operation is recreated; additionalOperation is not recreated here.
			currentOperation.recreate();
		}
	}

	/**
	 * The host is going away (BillingActivity calls this from onDestroy): its progress dialog goes
	 * with it, and onConfigurationChanged shows it again on the next host. The operations keep
	 * running.
	 */
	@Override
	public void onPause(Activity activity) {
		if (paymentModel != null) {
			paymentModel.dismissProgressDialog();
		}
	}

	/**
	 * The host is paused (BillingActivity calls this from onPause). The operations are paused, not
	 * stopped, so a payment under way is not lost.
	 */
	@Override
	public void onStop(Activity activity) {
		if (currentOperation != null) {
			// Both slots are paused here, and onResume resumes them in the same order.
			currentOperation.pause();
		}
		if (additionalOperation != null) {
			additionalOperation.pause();
		}
	}

	@Override
	public void onResume(Activity activity) {
		if (currentOperation != null) {
			currentOperation.resume();
		}
		if (additionalOperation != null) {
			additionalOperation.resume();
		}
	}
}
