/*
 * Tracks the state of a session as eleven coded states, 1 to 11, each with a message. fromCode
 * scans all values and returns null for an unmatched code, which is not the same as the NULL
 * constant: fromCode(11) returns NULL, fromCode(12) returns null. FAILED and NULL share the
 * message "Failed".
 */
package c.mpayments.android.data.model;

public enum SessionStatus {
    PENDING(1, "Still pending"),
    COMPLETED(2, "Finished with success"),
    FAILED(3, "Failed"),
    UNKNOWN(4, "Bad session id"),
    PIN_VALIDATION(5, "Waiting for pin validation confirmation"),
    PIN_RETRY(6, "Pin was sent and verified and it was invalid. Retry enabled."),
    RETRYING(7, "Session was failed, retry called"),
    USED(8, "Try to use already used session."),
    BLOCKED(9, "Too many retries for the number"),
    CANCELED(10, "Canceled on user's demand"),
    NULL(11, "Failed");

    private final int code;
    private final String message;

    private SessionStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static SessionStatus fromCode(int code) {
        for (SessionStatus status : values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return null;
    }
}
