/*
 * Names four result states with codes 1 to 4 and a message each; fromCode scans all values for an
 * equal code, so 4 gives INVALID_UUID, and it returns null for any other number.
 */
package c.mpayments.android.data.model;

public enum ResultStatus {

    OK(1, "OK"),
    PENDING(2, "Pending"),
    ERROR(3, "Server Error"),
    INVALID_UUID(4, "Invalid UUID");

    private final int code;
    private final String message;

    private ResultStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public static ResultStatus fromCode(int code) {
        for (ResultStatus statusEnum : values()) {
            if (statusEnum.getCode() == code) {
                return statusEnum;
            }
        }
        return null;
    }

    public String getMessage() {
        return message;
    }
}
