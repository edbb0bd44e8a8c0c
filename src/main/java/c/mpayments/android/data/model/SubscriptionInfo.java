/*
 * Describes a subscription service: its name, currency, item and uuid, and the
 * SubscriptionInterval options it can be bought for. Transaction stores the whole service through
 * setSubscriptionInfo, and stores the chosen interval separately through setSelectedItem. All
 * fields start null and are replaced whole by their setters.
 */
package c.mpayments.android.data.model;

import java.util.List;

/**
 * A subscription service and the intervals it can be bought for.
 */
public class SubscriptionInfo {

    private String status;
    private String name;
    /**
     * One currency for the whole service, held here at the service level.
     */
    private String currency;
    private String item;
    private String merchant;
    private String support;
    private String uuid;
    /**
     * Stored and returned as the same list object, so changes made through getItems show here; it
     * is null until setItems runs.
     */
    private List<SubscriptionInterval> items;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public void setSupport(String support) {
        this.support = support;
    }

    /**
     * Returned as stored; nothing here generates or checks it.
     */
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<SubscriptionInterval> getItems() {
        return items;
    }

    public void setItems(List<SubscriptionInterval> items) {
        this.items = items;
    }
}
