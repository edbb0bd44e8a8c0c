/*
 * Holds a purchase's status, error message, transaction id, client id, redirect URL and params.
 * Each is written through its own setter, and every field stays null until set. The class has no
 * getters.
 */
package c.mpayments.android.data.model;

/**
 * The server's status of a purchase.
 */
public class PurchaseStatus {

    private String status;
    private String errorMessage;
    private String transactionId;
    private String clientId;
    private String redirectUrl;
    private String params;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
