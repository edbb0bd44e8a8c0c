/*
 * Lists the payment flows as constants, each with a numeric code and a short description; fromCode
 * scans all values for the matching code, so 3 gives PIN, and it returns null for any code outside
 * 1 to 6.
 */
package c.mpayments.android.data.model;

public enum PaymentFlowType {
    PREMIUM(1, "MO/MT flow"),
    URL_REDIRECT(2, "Url redirect"),
    PIN(3, "PIN flow"),
    CUSTOM_PAGE(4, "Custom page"),
    HANDSHAKE(5, "Handshake"),
    DOUBLE_OPT_IN(6, "Double Opt-In");

    private final int code;
    private final String description;

    private PaymentFlowType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public static PaymentFlowType fromCode(int code) {
        for (PaymentFlowType value : values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        return null;
    }

}
