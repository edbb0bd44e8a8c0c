/*
 * Holds one subscription interval with its id, name and price; each field is null until its setter
 * runs, and the setters take primitives, so a field that has been set is never null.
 */
package c.mpayments.android.data.model;

/**
 * One subscription interval and its price.
 */
public class SubscriptionInterval {

    private Integer id;
    private String interval;
    private Double price;

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
