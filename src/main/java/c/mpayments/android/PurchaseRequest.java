package c.mpayments.android;

import android.os.Parcel;
import android.os.Parcelable;

import c.mpayments.android.data.model.DefaultPackage;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.StringValidator;

/**
 * Describes a purchase to be performed, passed to the billing activity
 * as a parcel.
 */
public class PurchaseRequest implements Parcelable {
    
    private static final int MAX_CLIENT_ID_LENGTH = 80;

    /**
     * Static, like offlineModeEnabled and info below. Setting it on any request changes it for
     * all. It is not written to the parcel, so BillingActivity sees whatever value is current in
     * this process.
     */
    private static boolean testModeEnabled;
    
    private static boolean offlineModeEnabled = true;

    /**
     * This creator is used to unwrap the parcelled purchase request
     * from the activities.
     */
    public static final Parcelable.Creator<PurchaseRequest> CREATOR = new PurchaseRequestCreator();

    private String titleString;
    private String itemName;
    private String apiKey;
    private String clientId;
    private Double price;
    private Integer packageIndex;
    private DefaultPackage defaultPackageByPrice;
    private static String info;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change to one must be
     * mirrored in the other.
     */
    private PurchaseRequest(Parcel source) {
        titleString = source.readString();
        itemName = source.readString();
        apiKey = source.readString();
        clientId = source.readString();
        price = source.readDouble();
        packageIndex = source.readInt();
        try {
            // For a null package, writeToParcel writes a string that is no constant name. valueOf
            // then throws, and the field is restored as null.
            defaultPackageByPrice = DefaultPackage.valueOf(source.readString());
        } catch(IllegalArgumentException ex) {
            defaultPackageByPrice = null;
        }
    }

    /**
     * Initialize a new {@link PurchaseRequest}.
     *
     * @param apiKey        A valid API key
     * @param titleString   The payment title
     * @param itemName      The purchasable item name
     */
    public PurchaseRequest(String apiKey, String titleString, String itemName) {
        // Every constructor calls setLanguageCode(null), which clears the process-wide locale
        // override. Call setLanguageCode after constructing, not before.
        this.titleString = titleString;
        this.itemName = itemName;
        this.apiKey = apiKey;
        this.clientId = null;
        // -1 marks an unset price or package index.
        this.price = -1d;
        this.packageIndex = -1;
        
        setLanguageCode(null);
    }
    
    /**
     * Initialize a new {@link PurchaseRequest}.
     *
     * @param apiKey        A valid API key
     * @param price         The purchasable items price
     */
    public PurchaseRequest(String apiKey, Double price) {
        this.itemName = null;
        this.titleString = null;
        this.apiKey = apiKey;
        this.clientId = null;
        // price must not be null if the request is parceled, since writeToParcel unboxes it.
        this.price = price;
        this.packageIndex = -1;

        setLanguageCode(null);
    }

    /**
     * Initialize a new {@link PurchaseRequest}.
     *
     * @param apiKey        A valid API key
     * @param packageIndex  The index of the package offered for
     *                      purchase.
     */
    public PurchaseRequest(String apiKey, int packageIndex) {
        this.itemName = null;
        this.titleString = null;
        this.apiKey = apiKey;
        this.clientId = null;
        this.price = -1d;
        this.packageIndex = packageIndex;
        
        setLanguageCode(null);
    }
    
    /**
     * Initialize a new {@link PurchaseRequest}.
     *
     * @param apiKey        A valid API key
     */
    public PurchaseRequest(String apiKey) {
        this.itemName = null;
        this.titleString = null;
        this.apiKey = apiKey;
        this.clientId = null;
        this.price = -1d;
        this.packageIndex = -1;
        
        setLanguageCode(null);
    }

    /**
     * 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Retrieve the API key.
     *
     * @return The API key.
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Retrieve the client ID. This method should be used
     * to retrieve the client ID for the current request.
     *
     * @return The contents of the client ID.
     */
    public String getClientId() {
        return clientId;
    }

    public DefaultPackage getDefaultPackageByPrice() {
        return defaultPackageByPrice;
    }
    
    /**
     * Optional extra info set with the purchase request.
     * 
     * @return Optional info set with the purchase request.
     */
    public String getInfo() {
        return info;
    }
    
    /**
     * Retrieve the item name.
     *
     * @return The contents of the item name.
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * Retrieve the index of the package offered.
     * 
     * @return the index of the package offered, or -1
     *          if the index has not been set
     */
    public Integer getPackageIndex() {
        return packageIndex;
    }
    
    /**
     * Retrieve the price of the item offered.
     * 
     * @return the price of the item offered.
     */
    public Double getPrice() {
        return price;
    }

    /**
     * Retrieve the title string.
     *
     * @return The contents of the title.
     */
    public String getTitleString() {
        return titleString;
    }
    
    public boolean isOfflineModeEnabled() {
        return offlineModeEnabled;
    }
    
    public boolean isTestModeEnabled() {
        return testModeEnabled;
    }
    
    /**
     * Set the apiKey.
     *
     * @param apiKey An APIKey in the correct format.
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
    
    /**
     * Sets a user defined id for this purchase request.
     * Whitespace is removed; if the remaining ID is longer than
     * 80 characters it gets trimmed to 80 chars. An ID that
     * does not pass validation is dropped.
     * 
     * @param clientId The actual ID.
     */
    public void setClientId(String clientId) {
        // clientId must not be null, since replaceAll is called on it. Example: " ab c " becomes
        // "abc", and a 100-character ID keeps its first 80. A failed validation also clears any ID
        // set earlier.
        clientId = clientId.replaceAll("\\s", "");
        if (clientId.length() > MAX_CLIENT_ID_LENGTH) {
            clientId = clientId.substring(0, MAX_CLIENT_ID_LENGTH);
        }
        this.clientId = StringValidator.isValid(clientId) ? clientId : null;
    }

    /**
     * Sets the package that is selected as the default package.
     * 
     * @param cheapestItem The default package.
     */
    public void setDefaultPackageByPrice(DefaultPackage cheapestItem) {
        this.defaultPackageByPrice = cheapestItem;
    }
    
    /**
     * Optional info that gets sent to backend for selected transaction.
     * 
     * @param info Optional info.
     */
    public void setInfo(String info) {
        // Writes the static field, so getInfo returns the last value set on any request.
        PurchaseRequest.info = info;
    }

    /**
     * Set the item name.
     *
     * @param itemName The item name to set.
     */
    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setLanguageCode(String languageCode) {
        // ResourceLoader.localeOverride is static, so this affects every request and the next
        // BillingActivity. Null or empty lets the country come from the SIM.
        ResourceLoader.localeOverride = languageCode;
    }

    /**
     * Allows process to continue in offline mode if no active internet connection
     * can be found. This only applies for one-time-payment.
     * 
     * Default: enabled
     * 
     * @param enabled true if enabled, false otherwise.
     */
    public void setOfflineModeEnabled(boolean enabled) {
        // Writes a static, so this applies to every request until changed.
        PurchaseRequest.offlineModeEnabled = enabled;
    }
    
    /**
     * Sets the item index from an multiple choice purchase list offered
     * to the user.
     *
     * @param index The index of the item offered for purchase.
     */
    public void setPackageIndex(Integer index) {
        packageIndex = index;
    }

    /**
     * Sets the price of the item offered.
     * 
     * @param price The item price as a double.
     */
    public void setPrice(Double price) {
        this.price = price;
    }

    /**
     * With this you can enable test mode for payment gateway.
     * 
     * @param enabled true if enabled, false otherwise.
     */
    public void setTestModeEnabled(boolean enabled) {
        testModeEnabled = enabled;
    }
    
    /**
     * Sets the payment title.
     *
     * @param title The payment title.
     */
    public void setTitleString(String title) {
        this.titleString = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the parcel constructor. price and packageIndex are unboxed
        // here, so neither may be null when parceling.
        dest.writeString(titleString);
        dest.writeString(itemName);
        dest.writeString(apiKey);
        dest.writeString(clientId);
        dest.writeDouble(price);
        dest.writeInt(packageIndex);
        dest.writeString(defaultPackageByPrice == null ? "" : defaultPackageByPrice.name());
    }

    /**
     * Rebuilds a request from the parcel written by writeToParcel.
     */
    static class PurchaseRequestCreator implements Parcelable.Creator<PurchaseRequest> {

        @Override
        public PurchaseRequest createFromParcel(Parcel source) {
            return new PurchaseRequest(source);
        }

        @Override
        public PurchaseRequest[] newArray(int size) {
            return new PurchaseRequest[size];
        }
    }
}
