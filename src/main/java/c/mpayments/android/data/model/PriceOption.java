/*
 * A mutable bean for one price point. The numeric fields are boxed (Integer, Double), but their
 * setters take primitives. So a numeric field is null only until its setter first runs, and after
 * that it can no longer be set back to null. Getters return the stored values with no checks or
 * defaults.
 */
package c.mpayments.android.data.model;

/**
 * One price point of a service: what is paid, for how many items, and how it is billed.
 */
public class PriceOption {

    /**
     * Null until setId runs; unboxing it to an int while unset throws NullPointerException.
     */
    private Integer id;
    private String unit;
    private Integer amount;
    /**
     * The value PriceComparator sorts on. Options priced 2.0 and 0.99 sort as 0.99, then 2.0.
     */
    private Double price;
    private String currency;
    private String currencySign;
    private String billingType;
    private String keyword;
    private String shortCode;
    private String operatorCode;
    private String operatorName;
    private String paymentMethod;
    private String country;
    private String itemName;

    public Integer getId() {
        return id;
    }

    /**
     * The int is autoboxed, so setId(5) stores an Integer holding 5.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Integer getAmount() {
        return amount;
    }

    /**
     * Autoboxed like setId, so once set, amount is never null again.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Null until setPrice runs; comparing such an option through PriceComparator throws
     * NullPointerException.
     */
    public Double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrencySign() {
        return currencySign;
    }

    public void setCurrencySign(String currencySign) {
        this.currencySign = currencySign;
    }

    public String getBillingType() {
        return billingType;
    }

    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    /**
     * operatorName has no getter in this class.
     */
    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    /**
     * "wallet" or "mobile".
     */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Not part of the server's answer: the flow copies the request's item name here, else the service's.
     */
    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
