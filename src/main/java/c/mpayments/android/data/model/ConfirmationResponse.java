/*
 * A mutable holder for a reply to a confirmation, PIN or continue request. Each field starts null
 * and is replaced whole by its setter, with no checks. Status is the one field this class lets
 * callers read back.
 */
package c.mpayments.android.data.model;

/**
 * The server's answer to a confirmation, PIN or continue request.
 */
public class ConfirmationResponse {

    private String status;
    private String errorMessage;
    private String transactionId;
    private String clientId;
    private String redirectUrl;
    private String params;

    /**
     * Null until setStatus has been called; no default is supplied.
     */
    public String getStatus() {
        return status;
    }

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
