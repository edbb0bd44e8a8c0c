/*
 * Holds the literal strings the library matches against server replies, grouped by the kind of
 * reply they come from. Several names share one value: STATUS_OK, STATUS_PACKAGES_OK,
 * STATUS_SUBSCRIPTION_OK and STATUS_SERVICE_AVAILABLE are all "OK". These are compile-time
 * constants, so Java copies their values into the classes that use them, and a changed value only
 * takes effect in callers that are rebuilt.
 */
package mpayments.android.util;

/**
 * Status, flow and interval strings that the billing server sends and the library compares.
 */
public final class Constants {

    // Packages, subscription and instruction responses
    public static final String STATUS_OK = "OK";
    public static final String STATUS_PACKAGES_OK = "OK";
    public static final String STATUS_SUBSCRIPTION_OK = "OK";
    public static final String STATUS_SERVICE_AVAILABLE = "OK";
    /**
     * The four refusal values differ from "OK" and from each other, so each refusal can be told
     * apart by value.
     */
    public static final String STATUS_UNEXISTING_SERVICE = "UNEXISTING";
    public static final String STATUS_DISABLED_SERVICE = "DISABLED";
    public static final String STATUS_UNSUPPORTED_MNO = "UNSUPPORTED_MNO";
    public static final String STATUS_UNSUPPORTED_COUNTRY = "UNSUPPORTED_COUNTRY";

    // Transaction states
    public static final String STATUS_INITIALIZED = "INITIALIZED";
    public static final String STATUS_REJECTED = "REJECTED";
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_COMPLETED = "COMPLETED";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_CANCELED = "CANCELED";
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_RETRY = "RETRY";
    public static final String STATUS_IGNORED = "IGNORED";
    /**
     * A different string from STATUS_ERROR, so a match on one never accepts the other.
     */
    public static final String STATUS_INIT_ERROR = "INIT_ERROR";
    public static final String STATUS_MSISDN_REQUIRED = "MSISDN_REQUIRED";
    public static final String STATUS_INTERNATIONAL_MSISDN_REQUIRED = "INTERNATIONAL_MSISDN_REQUIRED";

    // Confirmation answers: DMB confirmation, PIN and continue requests
    public static final String STATUS_SUCCESS = "SUCCESS";
    /**
     * Same value as STATUS_SUCCESS, so either name matches the same reply.
     */
    public static final String STATUS_TRANSACTION_SUCCESS = "SUCCESS";
    public static final String CONFIRMATION_OK = "OK";

    // Payment flows the server instructs
    public static final String FLOW_PREMIUM = "PREMIUM";
    public static final String FLOW_SMS = "SMS";
    public static final String FLOW_CONFIRMATION = "CONFIRMATION";
    /**
     * Each flow has its own distinct value; a flow string not listed here equals none of these
     * constants.
     */
    public static final String FLOW_MOBILE_NETWORK = "MOBILE_NETWORK";
    public static final String FLOW_PIN = "PIN";

    // Subscription intervals
    public static final String INTERVAL_DAILY = "DAILY";
    /**
     * All four values are upper case as written, so a lower-case reply equals none of them.
     */
    public static final String INTERVAL_WEEKLY = "WEEKLY";
    public static final String INTERVAL_MONTHLY = "MONTHLY";
    public static final String INTERVAL_ANNUALLY = "ANNUALLY";

    /**
     * Private, so the class only serves its constants and is never instantiated.
     */
    private Constants() {
    }
}
