/*
 * A mutable holder for the reply to payment initialization. Every field is a String that starts
 * null and holds whatever its setter last received; nothing is parsed or checked. Only status, URL
 * and transaction id have getters here.
 */
package c.mpayments.android.data.model;

/**
 * The server's answer to the payment initialization: the new transaction, or why there is none.
 */
public class PaymentResponse {

    /**
     * Message, flow and the two short codes have setters but no getters in this class.
     */
    private String message;
    private String url;
    private String status;
    private String transactionId;
    private String flow;
    private String shortCode;
    private String mtShortCode;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returned as stored; any comparison against expected values happens in the caller.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Null when no setter ran, which callers must expect when no transaction was made.
     */
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public void setMtShortCode(String mtShortCode) {
        this.mtShortCode = mtShortCode;
    }
}
