/*
 * Maps the numeric result codes of an API call to constants, each with a fixed message. fromCode
 * turns a received integer back into its constant by scanning every value, and returns null when
 * no constant carries that number, so callers have to check for null.
 */
package c.mpayments.android.data.model;

public enum ApiErrorCode {
    ACCEPTED(1, "Request accepted"),
    INVALID_REQUEST(2, "Invalid request parameters"),
    INVALID_SERVICE(3, "Invalid service"),
    UNAUTHORIZED(4, "Authentication failed"),
    BANNED(5, "IP Address not allowed"),
    INVALID_MSISDN(6, "Invalid phone number"),
    INVALID_PRICE(7, "Invalid price"),
    INVALID_PIN(8, "Invalid PIN"),
    EXISTING_SUBSCRIPTION(9, "Subscription already exist for MSISDN and Service"),
    NONEXISTING_SUBSCRIPTION(10, "There is not existing for MSISDN and Service"),
    INACTIVE(11, "Service not available or active"),
    SERVER_ERROR(12, "Server failed to process request"),
    OK(13, "Request is OK"),
    MSISDN_REQUERED(14, "Phone number is requered");


    private final int code;
    private final String message;

    private ApiErrorCode(int code, String message) {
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
     * The scan is linear over fourteen constants whose codes are all distinct, so at most one
     * matches; fromCode(9) returns EXISTING_SUBSCRIPTION and fromCode(0) returns null.
     */
    public static ApiErrorCode fromCode(int code) {
        for (ApiErrorCode apiErrorCode : values()) {
            if (apiErrorCode.getCode() == code) {
                return apiErrorCode;
            }
        }
        return null;
    }

}
