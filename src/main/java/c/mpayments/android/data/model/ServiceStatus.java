/*
 * Describes whether a service can be used, as five coded states with messages. fromCode returns
 * the constant whose code matches, so 5 gives UNSUPORTED_COUNTRY, or null for an unknown code.
 * DISABLED and UNSUPORTED_MNO share one message, so only the code tells them apart.
 */
package c.mpayments.android.data.model;

public enum ServiceStatus {

    OK(1, "Service operational"),
    UNEXISTING(2, "Service does not exist"),
    DISABLED(3, "Service is disabled"),
    UNSUPORTED_MNO(4, "Service is disabled"),
    UNSUPORTED_COUNTRY(5, "Unsuported country for service");


    private final int code;
    private final String message;

    private ServiceStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static ServiceStatus fromCode(int code) {
        for (ServiceStatus status : ServiceStatus.values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return null;
    }
}
