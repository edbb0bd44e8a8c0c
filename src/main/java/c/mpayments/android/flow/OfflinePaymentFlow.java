/*
 * Runs an offline one-time purchase: start checks the device conditions in order, replaces
 * purchaseData with a fresh Transaction, and then runs either the failed-condition dialog or the
 * offline configuration parser. Every step is a BaseOperation that reports to one of the callback
 * objects built here. Those callbacks hold this flow and reach back through its package fields and
 * static entry points, so currentOperation, pendingOperation, purchaseData and listenerRef are
 * shared state. Transaction ids are kept in SharedPreferences as one semicolon-separated string,
 * and the listener receives a PurchaseResponse built from purchaseData.
 */
package c.mpayments.android.flow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import c.mpayments.android.PurchaseListener;
import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.check.Check;
import c.mpayments.android.check.AirplaneModeCheck;
import c.mpayments.android.check.DeviceCheck;
import c.mpayments.android.check.SimCheck;
import c.mpayments.android.data.Transaction;
import c.mpayments.android.data.model.PriceOption;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.operation.PurchaseFlow;
import c.mpayments.android.operation.purchase.ParseOfflinePurchaseConfigurationOperation;
import c.mpayments.android.operation2.ShowFailedPaymentConditionOperation;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The offline one-time purchase: the payment conditions, the offline configuration, the product
 * choice and the SMS payment.
 */
public class OfflinePaymentFlow implements PaymentService {

	/**
	 * Shared preferences file name.
	 */
	private static final String PREFS_NAME = "c.mpayments.android";

	/**
	 * Shared preferences key to hold all transaction IDs.
	 */
	private static final String TRANSACTION_IDS_KEY = "centili.transaction.ids";

	/**
	 * Payment state is maintained through the reference to last executed {@link BaseOperation}.
	 */
	BaseOperation currentOperation;

	/**
	 * Pending operation is operation that can be run in parallel to current operation.
	 */
	BaseOperation pendingOperation;

	/**
	 * Checked in insertion order by findUnmetCondition, so the first unmet check in this list is
	 * the one reported to the user.
	 */
	private List<Check> conditions;

	/**
	 * Purchase data object used in this {@link OfflinePaymentFlow}.
	 */
	Transaction purchaseData;

	/**
	 * Held weakly so the manager does not keep the activity alive; get() returns null once the
	 * activity has been collected.
	 */
	WeakReference<Activity> activityRef;

	/**
	 * User implemented purchase listener.
	 */
	WeakReference<PurchaseListener> listenerRef;

	/**
	 * Callback of the failed payment condition operation.
	 */
	private OperationContext conditionCallback = new ConditionFailedCallback(this);

	/**
	 * Callback of the offline purchase configuration operation.
	 */
	private OperationContext offlineConfigCallback = new OfflineConfigCallback(this);

	/**
	 * Each callback below holds this manager and is handed to the operation of the matching step,
	 * which reports its outcome through it.
	 */
	OperationContext productChoiceCallback = new ProductChoosingCallback(this);

	OperationContext productChoice = new ProductChoosingCallback(this);

	PurchaseFlow paymentCallback = new PaymentFlowCallback(this);

	OperationContext cancelCallback = new OfflineCancelCallback(this);

	/**
	 * Cancel listener.
	 */
	DialogInterface.OnCancelListener cancelListener = new BackCancelListener(this);

	OperationContext failCallback = new FailCallback(this);

	/**
	 * Typed as OperationContext, unlike paymentCallback, which is a PaymentFlowCallback typed as
	 * PurchaseFlow.
	 */
	OperationContext testPayment = new PaymentFlowCallback(this);

	/**
	 * Initialize {@link OfflinePaymentFlow}.
	 * 
	 * @param activity
	 *            - {@link Activity} instance used in {@link PurchaseRequest}
	 *            preparation.
	 */
	public OfflinePaymentFlow(Activity activity) {
		// In this class the activity is read back only in start, where it becomes the
		// Transaction's context.
		activityRef = new WeakReference<Activity>(activity);
		// Stays null until setPurchaseListener is called; getPurchaseListener dereferences it
		// without a check.
		listenerRef = null;
		// Built once per flow, so the same Check instances are asked again on every start.
		conditions = new ArrayList<Check>();
		// Order matters: connectivity is checked before SIM, and SIM before device.
		conditions.add(new AirplaneModeCheck(activity));
		conditions.add(new SimCheck(activity));
		conditions.add(new DeviceCheck(activity));
	}

	// Static entry points for the callback classes of this package.

	static BaseOperation selectOperation(OfflinePaymentFlow manager, boolean pending) {
		// These package-level statics let the callback classes reach the private slot and storage
		// methods.
		return manager.selectOperation(pending);
	}

	/**
	 * Writes to the current slot only; setOperation is the way to reach the pending slot.
	 */
	static void setCurrentOperation(OfflinePaymentFlow manager, BaseOperation op) {
		manager.setCurrentOperation(op);
	}

	static void removeTransactionId(OfflinePaymentFlow manager, String transactionId) {
		manager.removeTransactionId(transactionId);
	}

	static void storeTransactionId(OfflinePaymentFlow manager, String transactionId) {
		manager.storeTransactionId(transactionId);
	}

	/**
	 * Pick op from correct operation slot.
	 * 
	 * @param pending
	 *            - Start looking from pending op if true.
	 * @return Selected operation.
	 */
	private BaseOperation selectOperation(boolean pending) {
		// Returns only the requested slot. A null pending slot is not replaced by the current
		// operation.
		if (!pending) {
			// With pending false the current slot is returned, which is null before any operation
			// has been set.
			return getCurrentOperation();
		}
		return pendingOperation;
	}

	/**
	 * Save current operation.
	 * 
	 * @param op
	 *            - Current operation instance.
	 */
	private void setCurrentOperation(BaseOperation op) {
		// The previous operation is only dropped from the slot; nothing here stops or pauses it.
		currentOperation = op;
	}

	/**
	 * Save pending operation or current one.
	 * 
	 * @param op
	 *            - Operation instance.
	 * @param pending
	 *            - If pending flag is true, save to pending slot.
	 */
	final void setOperation(BaseOperation op, boolean pending) {
		// Callback classes use this to choose the slot; writing the pending slot leaves
		// currentOperation untouched.
		if (!pending) {
			setCurrentOperation(op);
		} else {
			pendingOperation = op;
		}
	}

	/**
	 * Store transaction id.
	 * 
	 * @param transactionId
	 */
	private void storeTransactionId(String transactionId) {
		Logger.log("Storing transaction id: " + transactionId);
		// Needs purchaseData, so it can only run after start(). Ids are kept as one
		// semicolon-separated string; storing "b" after "a" gives "a;b".
		SharedPreferences prefs = purchaseData.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// getString returns null when the key has never been written, and TextUtils.isEmpty treats
		// null and "" alike.
		String current = prefs.getString(TRANSACTION_IDS_KEY, null);
		String result = null;
		// After the last id has been removed the stored value is "", so storing "c" then gives
		// "c", not ";c".
		if (!TextUtils.isEmpty(current)) {
			result = current + ";" + transactionId;
		} else {
			result = transactionId;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TRANSACTION_IDS_KEY, result);
		// commit() writes synchronously, so the id is persisted before this method returns.
		editor.commit();
	}

	/**
	 * Remove transaction id from storage.
	 * 
	 * @param transactionId
	 */
	private void removeTransactionId(String transactionId) {
		Logger.log("Removing transaction id: " + transactionId);
		// Same file and key as storeTransactionId, and it also reads purchaseData's context, so
		// start must have run.
		SharedPreferences prefs = purchaseData.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String current = prefs.getString(TRANSACTION_IDS_KEY, null);
		// Runs when either the stored list or the given id is non-empty. Every entry equal to the
		// id is dropped; removing "a" from "a;b;a" leaves "b".
		if (!TextUtils.isEmpty(current) || !TextUtils.isEmpty(transactionId)) {
			// With nothing stored, the loop runs over an empty array and result stays "".
			String[] ids = TextUtils.isEmpty(current) ? new String[0] : current.split(";");
			String result = "";
			for (String identifier : ids) {
				// A null transactionId matches no entry, so the list is written back unchanged;
				// removing "x" from "a;b" also leaves "a;b".
				if (!identifier.equals(transactionId)) {
					result += identifier + ";";
				}
			}
			// Drops the trailing separator, so "b;" becomes "b".
			if (result.length() > 0) {
				result = result.substring(0, result.length() - 1);
			}

			SharedPreferences.Editor editor = prefs.edit();
			// Nothing stored means a null value is written. Removing the last id stores "", which
			// hasStoredTransactions treats as no transactions.
			editor.putString(TRANSACTION_IDS_KEY, (TextUtils.isEmpty(current) ? null : result));
			// commit() writes synchronously here too, so the removal is persisted before the
			// method returns.
			editor.commit();
		} else {
			// Reached only when both the stored list and the given id are empty; nothing is
			// written.
			Logger.log("Transaction id not found!");
		}
	}

	/**
	 * Verify payment conditions.
	 */
	private Check findUnmetCondition() {
		// Returns the first unmet check, or null when all checks pass.
		for (Check condition : conditions) {
			// The loop stops at the first unmet check, so later checks are not evaluated; if
			// AirplaneModeCheck is unmet, SimCheck and DeviceCheck are never asked.
			if (!condition.isMet()) {
				Logger.log("Payment condition not met: " + condition.getDescription());
				return condition;
			}
		}
		return null;
	}

	/**
	 * Run the {@link ParseOfflinePurchaseConfigurationOperation}.
	 */
	private void runFallbackOperation() {
		// Its outcome reaches OfflineConfigCallback through offlineConfigCallback.
		ParseOfflinePurchaseConfigurationOperation op = new ParseOfflinePurchaseConfigurationOperation(offlineConfigCallback, purchaseData);
		// Registered as current before run() so that a cancel arriving while it runs can stop it.
		setCurrentOperation(op);
		op.run();
		
	}

	/**
	 * Returns current operation.
	 * 
	 * @return Current operation.
	 */
	final BaseOperation getCurrentOperation() {
		return currentOperation;
	}

	/**
	 * Prepare data for broadcasting.
	 * 
	 * @return {@link PurchaseResponse} object.
	 */
	final PurchaseResponse buildPurchaseResponse() {
		// Later steps override earlier ones. An item name from product options replaces the
		// request's item name, and price fields are set only when a price option was selected.
		PurchaseResponse resp = new PurchaseResponse();
		// A Transaction built from a null request leaves apiKey, clientId and the request's item
		// name unset.
		if (purchaseData.getRequest() != null) {
			resp.setApiKey(purchaseData.getRequest().getApiKey());
			resp.setClientId(purchaseData.getRequest().getClientId());
			resp.setItemName(purchaseData.getRequest().getItemName());
		}
		if (purchaseData.getServiceInfo() != null) {
			// A null item name from the service keeps the request's name: with "Gold" in the
			// request and no service name, the response says "Gold".
			if (purchaseData.getServiceInfo().getItemName() != null) {
				resp.setItemName(purchaseData.getServiceInfo().getItemName());
			}
			if (purchaseData.getPriceOption() != null) {
				PriceOption option = purchaseData.getPriceOption();
				resp.setCurrency(option.getCurrency());
				resp.setPrice(option.getPrice());
				resp.setItemAmount(option.getAmount());
			}
		}
		// The id is copied only once instructions exist, so a response built before that carries
		// no transaction id.
		if (purchaseData.getInstructions() != null) {
			resp.setTransactionId(purchaseData.getTransactionId());
		}

		if (purchaseData.getPendingSmsStatus() != null) {
			// Only STATUS_ERROR errors carry a message into the response. getStatus() must not
			// return null.
			if (purchaseData.getPendingSmsStatus().getStatus().equals(Constants.STATUS_ERROR)) {
				resp.setErrorMessage(purchaseData.getPendingSmsStatus().getMessage());
			}
		}

		return resp;
	}

	/**
	 * Read transaction id from {@link SharedPreferences}.
	 * 
	 * @return A transaction id or null if not any.
	 */
	private String readTransactionId() {
		// Returns the first stored id, which is the oldest, because storeTransactionId appends new
		// ids at the end.
		String id = null;
		Logger.log("Reading transaction id...");

		SharedPreferences prefs = purchaseData.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A null result means no id was ever stored, and "" means the last one was removed; both
		// lead to a null return below.
		String transactions = prefs.getString(TRANSACTION_IDS_KEY, null);

		if (!TextUtils.isEmpty(transactions)) {
			String[] id_arr = transactions.split(";");
			// split keeps the stored order, so "a;b" yields "a".
			id = id_arr[0];
			Logger.log("Found id: " + id);
		} else {
			Logger.log("Found no ids!");
		}
		return id;
	}

	/**
	 * Starts the purchase.
	 * 
	 * @return 1 if a payment condition is not met, 0 otherwise.
	 */
	@Override
	public long start(PurchaseRequest request) {
		long result;
		// Conditions are checked before purchaseData is rebuilt. Each start replaces purchaseData,
		// so state from an earlier purchase is discarded.
		Check unmetCondition = findUnmetCondition();
		// setEnabled(true) is applied to each new Transaction before any operation receives it.
		purchaseData = new Transaction(request, activityRef.get());
		purchaseData.setEnabled(true);
		if (unmetCondition != null) {
			// Returns 1 when a condition is unmet and the failure screen is shown, 0 when the
			// offline configuration step starts.
			result = 1L;
			// conditionCallback is a ConditionFailedCallback, so closing this dialog ends in
			// onPurchaseFailed.
			ShowFailedPaymentConditionOperation op = new ShowFailedPaymentConditionOperation(unmetCondition, conditionCallback, purchaseData);
			// Stored before run() so the operation is current while it runs, as with the fallback
			// operation.
			setCurrentOperation(op);
			op.run();

		} else {
			result = 0L;
			runFallbackOperation();
		}

		// The return value only tells which branch ran; the purchase's outcome reaches the
		// listener later, through the callbacks.
		return result;
	}

	/**
	 * The lifecycle hooks below are intentionally empty.
	 */
	@Override
	public void onPause(Activity activity) {
	}

	@Override
	public void onStop(Activity activity) {
	}

	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onConfigurationChanged(Activity activity) {
	}

	/**
	 * activityRef is not replaced here, so the activity given to the constructor stays the one
	 * start uses.
	 */
	@Override
	public void setActivity(Activity activity) {
	}

	@Override
	public void cleanup() {
	}

	public void setPurchaseListener(PurchaseListener listener) {
		// Replaces any earlier listener. Because it is held weakly, the caller must keep its own
		// reference, or results stop arriving once the listener is collected.
		listenerRef = new WeakReference<PurchaseListener>(listener);
	}

	/**
	 * Uses the given context rather than purchaseData, so it works before start() has been called.
	 */
	public boolean hasStoredTransactions(Context context) {
		boolean result = false;
		// Same file and key as the store and remove methods, so it sees what they wrote.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String transactions = prefs.getString(TRANSACTION_IDS_KEY, null);

		if (!TextUtils.isEmpty(transactions)) {
			Logger.log("Transactions: " + transactions);
			result = true;
		}

		return result;
	}
	
	/**
	 * setPurchaseListener must have been called first. Returns null if the listener has been
	 * collected.
	 */
	public PurchaseListener getPurchaseListener() {
		return listenerRef.get();
	}

}
