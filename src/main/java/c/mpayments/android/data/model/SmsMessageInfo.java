/*
 * One flat holder serves both kinds of server reply: the instruction (action, flow, short codes,
 * SMS body) and the status (status, session status, message, transaction id). Every field is a
 * String that starts null and is replaced whole by its setter; nothing here parses, checks or
 * combines values. Transaction keeps two of these apart, one through setInstruction and one
 * through setPendingSmsStatus.
 */
package c.mpayments.android.data.model;

/**
 * The server's instruction or status for a transaction: what to send where, and how far it got.
 */
public class SmsMessageInfo {

    private String status;
    private String message;
    /**
     * Separate from status: setting one never changes the other, and either can be null while the
     * other is set.
     */
    private String sessionStatus;
    /**
     * mcc and mnc have setters but no getters in this class.
     */
    private String mcc;
    private String mnc;
    private String transactionId;
    private String apiKey;
    private String action;
    private String flow;
    private String shortCode;
    private String mtShortCode;
    private String smsBody;
    private String redirectUrl;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public void setMtShortCode(String mtShortCode) {
        this.mtShortCode = mtShortCode;
    }

    /**
     * Returned as stored, with no null or empty check.
     */
    public String getSmsBody() {
        return smsBody;
    }

    public void setSmsBody(String smsBody) {
        this.smsBody = smsBody;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
