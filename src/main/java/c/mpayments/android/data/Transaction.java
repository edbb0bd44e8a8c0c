/*
 * Holds one purchase's state from the request to the final response. That state covers the chosen
 * package or subscription interval, the server's service info, the instruction and pending
 * statuses, the payment response, and the progress-dialog state. Most members are plain setters
 * and getters that other steps fill and read, so nothing here enforces an order of calls except
 * the dialog methods. getProgressDialog creates the dialog lazily on the current context and gives
 * it the last message from setProgressMessage. setContext drops the dialog when the context
 * changes. dialogShown is only a flag that callers set; nothing here ties it to the dialog's real
 * state.
 */
package c.mpayments.android.data;

import android.content.Context;
import android.telephony.SmsMessage;

import c.mpayments.android.PurchaseRequest;
import c.mpayments.android.PurchaseResponse;
import c.mpayments.android.data.model.SubscriptionInterval;
import c.mpayments.android.data.model.PaymentResponse;
import c.mpayments.android.data.model.PriceModel;
import c.mpayments.android.data.model.PriceOption;
import c.mpayments.android.data.model.PurchaseStatus;
import c.mpayments.android.data.model.SmsMessageInfo;
import c.mpayments.android.data.model.SubscriptionInfo;
import mpayments.android.dialog.LoadingDialog;
import mpayments.android.util.CarrierInfo;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;

/**
 * Per-purchase state shared across the payment flow. The context and the loading dialog are held
 * only through weak references, so this object never keeps them alive.
 */
public class Transaction {

    /**
     * Replaceable through setPurchaseRequest; getRequest returns whichever request was set last.
     */
    private PurchaseRequest purchaseRequest;
    private SubscriptionInfo subscriptionInfo;
    /**
     * Written by setSelectedPackage, read by getPriceOption.
     */
    private PriceOption priceOption;
    private PriceModel serviceInfo;
    /**
     * Written by setInstruction, read by getInstructions. It is kept apart from pendingSmsStatus,
     * so setting one never changes the other.
     */
    private SmsMessageInfo smsStatus;
    private SmsMessageInfo pendingSmsStatus;
    private PurchaseStatus purchaseStatus;
    /**
     * The chosen subscription interval, written by setSelectedItem and read by getSelectedItem.
     */
    private SubscriptionInterval priceInterval;
    private PurchaseResponse purchaseResponse;
    private String redirectUrl;
    /**
     * Set in the constructor and never null afterwards; only its referent can be null, once
     * collected or when constructed with null.
     */
    private WeakReference<Context> contextRef;
    /**
     * Null until getProgressDialog first runs, and null again after setContext switches to another
     * context.
     */
    private WeakReference<LoadingDialog> dialogRef = null;
    /**
     * Changed only through setProgressShown; dismissProgressDialog leaves it as it was.
     */
    private boolean dialogShown = false;
    /**
     * Copied onto each newly created dialog. It stays null when the constructor got no context and
     * setProgressMessage has not been called.
     */
    private String progressMessage = null;
    private String operatorText = null;
    /**
     * Stored and returned as the same array, with no copy made here.
     */
    private SmsMessage[] smsMessages = null;
    private boolean smsReceived = false;
    /**
     * Starts true; only setEnabled changes it.
     */
    private boolean enabled = true;
    private boolean cancelled = false;
    /**
     * Starts at 0 and is only ever increased, by incrementRetryCount.
     */
    private int retryCount = 0;
    private String lastKeyword = null;
    private PaymentResponse paymentResponse;
    private String transactionId = null;
    private String phoneNumber = null;
    private String pin = null;
    private boolean sslDisabled = false;
    private boolean additionalFlow = false;
    private boolean silentBilling = true;
    private boolean walletSelected = false;

    /**
     * The default progress message is loaded only if a context is available. Otherwise it stays
     * null until setProgressMessage is called.
     */
    public Transaction(PurchaseRequest purchaseRequest,
            Context context) {
        this.contextRef = new WeakReference<Context>(context);
        this.purchaseRequest = purchaseRequest;
        // A null context gives a WeakReference holding null, so this guard skips the resource
        // lookup instead of handing null to ResourceLoader.
        if (contextRef.get() != null) {
            this.progressMessage = ResourceLoader.getString(
                    this.contextRef.get(), "processing_please_wait");
        }
    }

    /**
     * Switching to a different context drops the dialog reference without dismissing it. The next
     * getProgressDialog() then builds a dialog on the new context. Passing the same context keeps the
     * dialog.
     */
    public void setContext(Context context) {
        // a dialog bound to the previous context is dropped
        if (this.contextRef != null && context != contextRef.get()
                && dialogRef != null) {
            // Clearing the reference does not touch the dialog itself, so a dialog that is showing
            // stays on screen.
            dialogRef.clear();
            dialogRef = null;
        }
        // Stored even when context is null. getContext then returns null, and a later
        // getProgressDialog would build its dialog with null.
        this.contextRef = new WeakReference<Context>(context);
    }

    public void setPurchaseRequest(PurchaseRequest purchaseRequest) {
        this.purchaseRequest = purchaseRequest;
    }

    public void setPurchaseResponse(PurchaseResponse purchaseResponse) {
        this.purchaseResponse = purchaseResponse;
    }

    public void setSelectedItem(SubscriptionInterval priceInterval) {
        this.priceInterval = priceInterval;
    }

    public void setSelectedPackage(PriceOption priceOption) {
        this.priceOption = priceOption;
    }

    public void setPurchaseStatus(PurchaseStatus purchaseStatus) {
        this.purchaseStatus = purchaseStatus;
    }

    public void setServiceInfo(PriceModel serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public void setSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
        this.subscriptionInfo = subscriptionInfo;
    }

    public void setInstruction(SmsMessageInfo smsStatus) {
        this.smsStatus = smsStatus;
    }

    /**
     * Updates a dialog that is still alive and remembers the text, so a dialog created later by
     * getProgressDialog() shows it too.
     */
    public void setProgressMessage(String message) {
        if (dialogRef != null && dialogRef.get() != null) {
            LoadingDialog dialog = dialogRef.get();
            dialog.setMessage(message);
        }
        // Stored after the live dialog is updated, so a dialog created later starts with this
        // text.
        progressMessage = message;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSmsMessages(SmsMessage[] messages) {
        smsMessages = messages;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPendingSmsStatus(SmsMessageInfo pendingSmsStatus) {
        this.pendingSmsStatus = pendingSmsStatus;
    }

    public void setOperatorText(String operatorText) {
        this.operatorText = operatorText;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Can return null once the context has been collected, so callers must check before using it.
     */
    public Context getContext() {
        return contextRef.get();
    }

    public void setLastKeyword(String lastKeyword) {
        this.lastKeyword = lastKeyword;
    }

    public void setProgressShown(boolean dialogShown) {
        this.dialogShown = dialogShown;
    }

    public PurchaseRequest getRequest() {
        return purchaseRequest;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setSmsReceived(boolean smsReceived) {
        this.smsReceived = smsReceived;
    }

    public PriceModel getServiceInfo() {
        return serviceInfo;
    }

    public SubscriptionInfo getSubscription() {
        return subscriptionInfo;
    }

    public PriceOption getPriceOption() {
        return priceOption;
    }

    public SubscriptionInterval getSelectedItem() {
        return priceInterval;
    }

    public CarrierInfo getHelper() {
        return null;
    }

    /**
     * Creates a dialog whenever none is held or the old one was collected. Because only a weak
     * reference is kept, callers must hold the returned dialog themselves while it is needed.
     */
    public LoadingDialog getProgressDialog() {
        LoadingDialog dialog = this.dialogRef == null ? null : this.dialogRef.get();
        if (dialog == null) {
            // Built on whatever context is held now, which may be null. This method never calls
            // show(); the caller decides when to show it.
            dialog = new LoadingDialog(this.contextRef.get());
            this.dialogRef = new WeakReference<LoadingDialog>(dialog);
            // The stored message is applied only at creation; an existing dialog keeps the text
            // setProgressMessage last gave it.
            dialog.setMessage(this.progressMessage);
        }
        return dialog;
    }

    public boolean isProgressShown() {
        return dialogShown;
    }

    public SmsMessageInfo getInstructions() {
        return smsStatus;
    }

    public SmsMessageInfo getPendingSmsStatus() {
        return pendingSmsStatus;
    }

    /**
     * Only hides a live, showing dialog. The reference is kept, so getProgressDialog() returns the same
     * instance afterwards.
     */
    public void dismissProgressDialog() {
        if (this.dialogRef != null) {
            LoadingDialog dialog = this.dialogRef.get();
            // The isShowing test makes repeated calls do nothing after the first has hidden the
            // dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public String getOperatorText() {
        return operatorText;
    }

    public boolean isSmsReceived() {
        return smsReceived;
    }

    public SmsMessage[] getSmsMessages() {
        // Null until setSmsMessages is called; the caller gets the stored array itself.
        return smsMessages;
    }

    public PurchaseStatus getPurchaseStatus() {
        return purchaseStatus;
    }

    public String getLastKeyword() {
        return lastKeyword;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * The count only grows. Nothing here resets it.
     */
    public void incrementRetryCount() {
        // After three calls getRetryCount returns 3.
        ++retryCount;
    }

    public PurchaseResponse getPurchaseResponse() {
        return purchaseResponse;
    }

    public void setPaymentResponse(PaymentResponse paymentResponse) {
        this.paymentResponse = paymentResponse;
    }

    public PaymentResponse getPaymentResponse() {
        return paymentResponse;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }

    /**
     * True sends the requests over http instead of https.
     */
    public boolean isSslDisabled() {
        return sslDisabled;
    }

    /**
     * True when the SMS is sent while another operation (the status check) runs beside it.
     */
    public boolean isAdditionalFlow() {
        return additionalFlow;
    }

    public void setSilentBilling(boolean silentBilling) {
        this.silentBilling = silentBilling;
    }

    public void setWalletSelected(boolean walletSelected) {
        this.walletSelected = walletSelected;
    }
}
