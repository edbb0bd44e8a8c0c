package c.mpayments.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analogous to {@link PurchaseRequest}. The only difference is that
 * {@link PurchaseResponse} is made to be accessed and modified only
 * by the library.
 *
 */
public class PurchaseResponse {

    /**
     * Intervals are lengths in days: 1, 7, 30 and 365. A month counts as 30 days and a year as
     * 365. 0 marks a one-time payment.
     */
    public static final int INTERVAL_ONE_TIME = 0;
    public static final int INTERVAL_DAILY = 1;
    public static final int INTERVAL_WEEKLY = 7;
    public static final int INTERVAL_MONTHLY = 30;
    public static final int INTERVAL_YEARLY = 365;

    private String apiKey;
    private String transactionId;
    private String clientId;
    private String errorMessage;
    private String currency;
    private String itemName;
    /**
     * itemAmount and price stay 0 until the library sets them.
     */
    private int itemAmount;
    /**
     * A response counts as one-time unless setInterval is called.
     */
    private int interval = INTERVAL_ONE_TIME;
    private double price;

    /**
     * Retrieve the APIKey of the originating {@link PurchaseRequest}.
     *
     * @return The APIKey of the originating {@link PurchaseRequest}.
     */
    public String getApiKey() {
        return apiKey;
    }
    
    /**
     * Client id is an optional field that is sent along with the transaction to track who made the purchase.
     * 
     * @return Client id defined by PurchaseRequest.
     */
    public String getClientId() {
        return clientId;
    }
    
    /**
     * Retrieve the currency string.
     *
     * @return The currency at the time of transaction.
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Retrieves the transaction error message.
     * 
     * @return The error message, if any.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Retrieves the interval of the transaction.
     * 
     * @return The interval.
     */
    public int getInterval() {
        return interval;
    }
    
    public int getItemAmount() {
        return itemAmount;
    }

    /**
     * Retrieve the item name of the PurchaseResponse.
     *
     * @return The name of the item purchased.
     */
    public String getItemName() {
        return itemName;
    }
    
    /**
     * Price of the transaction at the moment.
     * 
     * @return Price at the moment.
     */
    public double getPrice() {
        return price;
    }

    /**
     * Retrieve the transaction ID.
     *
     * @return The ID of the transaction concerning this purchase.
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Set the API key
     *
     * @param s The API key
     */
    public void setApiKey(String s) {
        apiKey = s;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Set the currency
     *
     * @param currency The currency
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Set the transaction error message
     *
     * @param s The error message from server if present
     */
    public void setErrorMessage(String s) {
        errorMessage = s;
    }

    /**
     * Sets the interval of the transaction.
     * 
     * @param interval The interval.
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }
    
    /**
     * Set the amount of items
     *
     * @param itemAmount The item amount
     */
    public void setItemAmount(int itemAmount) {
        this.itemAmount = itemAmount;
    }

    /**
     * Set the item name
     *
     * @param itemName The item name
     */
    public void setItemName(String itemName){
        this.itemName = itemName;
    }

    /**
     * Set the price of transaction
     *
     * @param price The price
     */
    public void setPrice(double price) {
        this.price = price;
    }
    
    /**
     * Sets the transaction ID.
     *
     * @param s the ID of the transaction returned from server
     */
    public void setTransactionId(String s){
        transactionId = s;
    }

    
    /**
     * A JSON object with the lower-case keys ResponseParser.parsePurchaseResponses reads back;
     * TransactionStore keeps pending purchases in this form. errorMessage is not part of it, and
     * unset (null) values are left out.
     */
    @Override
    public String toString() {
        try {
            return new JSONObject()
                .putOpt("apikey", apiKey)
                .putOpt("clientid", clientId)
                .putOpt("currency", currency)
                .put("interval", interval)
                .put("amount", itemAmount)
                .putOpt("name", itemName)
                .put("price", price)
                .putOpt("transactionid", transactionId)
                .toString();
        } catch (JSONException e) {
            // Only a price that is NaN or infinite is refused.
            return super.toString();
        }
    }

}
