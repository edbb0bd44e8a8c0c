/*
 * Holds a service's description and its price lists as the caller sets them. The mobile and wallet
 * packages are kept in two separate lists. Each list is stored and returned as the same object, so
 * changes made through a getter's result show in the model. Either list is null until its setter
 * runs.
 */
package c.mpayments.android.data.model;

import java.util.List;

/**
 * A service's price points, split into the operator (mobile) list and the wallet list.
 */
public class PriceModel {

    /**
     * Returned by getStatus exactly as set; nothing here interprets it.
     */
    private String status;
    private String apiKey;
    private String serviceName;
    private String merchantName;
    private String itemName;
    private String support;
    private String uuid;
    /**
     * Kept in whatever order it was set; nothing here sorts it. PriceComparator can put it in
     * price order.
     */
    private List<PriceOption> mobilePackages;
    private List<PriceOption> walletPackages;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setSupport(String support) {
        this.support = support;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * May be null, and is the caller's own list rather than a copy.
     */
    public List<PriceOption> getMobilePackages() {
        return mobilePackages;
    }

    public void setMobilePackages(List<PriceOption> mobilePackages) {
        this.mobilePackages = mobilePackages;
    }

    /**
     * Separate from the mobile list; within one option, PriceOption.getPaymentMethod names the
     * kind.
     */
    public List<PriceOption> getWalletPackages() {
        return walletPackages;
    }

    public void setWalletPackages(List<PriceOption> walletPackages) {
        this.walletPackages = walletPackages;
    }
}
