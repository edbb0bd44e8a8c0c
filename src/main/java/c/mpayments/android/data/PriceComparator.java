/*
 * Sorts PriceOption lists in ascending order of price.
 */
package c.mpayments.android.data;

import c.mpayments.android.data.model.PriceOption;

import java.util.Comparator;

/**
 * Orders price options from the cheapest to the dearest.
 */
class PriceComparator implements Comparator<PriceOption> {

    @Override
    public int compare(PriceOption first, PriceOption second) {
        // Both Double prices are unboxed, so a null price throws NullPointerException. For prices
        // 1.99 and 4.99 the result is negative, so 1.99 sorts first.
        return Double.compare(first.getPrice(), second.getPrice());
    }
}
