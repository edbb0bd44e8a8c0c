/*
 * Gives each outcome of a payment request a numeric code from 1 to 9 and a message. Its fromCode
 * does not search these constants; it scans ResultStatus values instead.
 */
package c.mpayments.android.data.model;

public enum RequestResultCode {

    ACCEPTED(1, "Payment request is accepted"),
    INVALID_REQUEST(2, "Invalid request parameters"),
    INVALID_SERVICE(3, "Invalid service (apikey is invalid)"),
    UNAUTHORIZED(4, "Invalid auth.: username,password,IP"),
    BANNED(5, "IP address is banned"),
    INVALID_MSISDN(6, "msisdn is invalid"),
    INVALID_PRICE(7, "Price is invalid"),
    INACTIVE(8, "Service is inactive"),
    SERVER_ERROR(9, "All other server errors");


    private final int code;
    private final String message;

    private RequestResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the ResultStatus with an equal code, so fromCode(2) yields ResultStatus.PENDING
     * rather than INVALID_REQUEST, and any code outside 1 to 4 yields null.
     */
    public static ResultStatus fromCode(int code) {
        for (ResultStatus status : ResultStatus.values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return null;
    }
}
