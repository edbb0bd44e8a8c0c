/*
 * String constants, one for each result status a payment response can report, compared by value
 * against the status text of a response. Only the values matter: a constant's name can differ from
 * its value, as with the duplicate-transaction constant, whose value lacks the name's suffix.
 */
package mpayments.android.util;

/**
 * Result statuses of the payment initialization (create transaction) request.
 */
public final class PaymentResponseModel {

    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_CONFIRMATION_REQUIRED = "CONFIRMATION_REQUIRED";
    public static final String RESULT_DUPLICATE_TRANSACTION_ERROR = "DUPLICATE_TRANSACTION";
    public static final String RESULT_PRICEID_NOT_FOUND = "PRICEID_NOT_FOUND";
    public static final String RESULT_ZERO_AMOUNT_PURCHASE = "ZERO_AMOUNT_PURCHASE";
    public static final String RESULT_WRONG_PRICE_FORMAT = "WRONG_PRICE_FORMAT";
    public static final String RESULT_PRICE_NOT_SET = "PRICE_NOT_SET";
    public static final String RESULT_SERVER_ERROR = "SERVER_ERROR";
    public static final String RESULT_REGISTRATION_NEEDED = "REGISTRATION_NEEDED";
    public static final String RESULT_FRAUD = "FRAUD";
    public static final String RESULT_NOT_AUTHORIZED_USER = "NOT_AUTHORIZED_USER";
    public static final String RESULT_INTERNATIONAL_MSISDN_REQUERED = "INTERNATIONAL_MSISDN_REQUIRED";
    public static final String RESULT_INVALID_MSISDN = "INVALID_MSISDN";

    /**
     * Private and empty so the class only holds constants and cannot be instantiated from outside.
     */
    private PaymentResponseModel() {
    }
}
