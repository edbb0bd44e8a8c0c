/*
 * Applies a row chosen in the interval list. It closes the list, then rewrites the question,
 * dropdown and charging texts held by the parent DropdownClickListener for the chosen item's price
 * and interval. Finally it records the choice on the owning operation and its transaction.
 */
package c.mpayments.android.operation3;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import c.mpayments.android.data.model.SubscriptionInterval;
import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;

class DropdownItemClickListener implements AdapterView.OnItemClickListener{
    final DropdownClickListener parent;

    DropdownItemClickListener(final DropdownClickListener parent) {
        this.parent = parent;
    }
    @Override
    public void onItemClick(AdapterView adapterView, View view, int which, long id) {
        Logger.debug("User choose item at the position: " + which);
        // The weak reference may already be cleared if the list dialog was collected; in that case
        // dismiss is skipped.
        if(this.parent.owner.intervalListDialog.get()!=null) {
            this.parent.owner.intervalListDialog.get().dismiss();
        }
        // The position is used directly as an index into the subscription items. This relies on
        // DropdownClickListener having built the rows from the same list in the same order.
        SubscriptionInterval info = this.parent.owner.getTransaction().getSubscription().getItems().get(which);
            // Before Honeycomb and under the right-to-left resource flag, every text goes through
            // ArabicTextUtils.reshape, matching how buildDialog first filled these views. Other
            // cases set the formatted strings unchanged.
            if (this.parent.owner.sdkVersion < Build.VERSION_CODES.HONEYCOMB && this.parent.owner.rightToLeft) {
                this.parent. questionView.setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(this.parent.context, "pay_question"),
                        this.parent.owner.priceFormat.format(info.getPrice()), this.parent.owner.getTransaction().getSubscription().getCurrency())));
                this.parent. dropdownView.setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(this.parent.context, "subscription_dropdown_item"), this.parent.owner.localizeInterval(info.getInterval()),
                        this.parent.owner.priceFormat.format(info.getPrice()), this.parent.owner.getTransaction().getSubscription().getCurrency())));
                this.parent. chargingView.setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(this.parent.context, "subscription_bill_charging_info"),
                        (this.parent.owner.localizeInterval(info.getInterval())))));

            } else {
                this.parent. questionView.setText(String.format(ResourceLoader.getString(this.parent.context, "pay_question"), this.parent.owner.priceFormat.format(info.getPrice()),
                        this.parent.owner.getTransaction().getSubscription().getCurrency()));
                this.parent. dropdownView.setText(String.format(ResourceLoader.getString(this.parent.context, "subscription_dropdown_item"),
                        this.parent.owner.localizeInterval(info.getInterval()), this.parent.owner.priceFormat.format(info.getPrice()), this.parent.owner.getTransaction().getSubscription().getCurrency()));
                this.parent. chargingView.setText(String.format(ResourceLoader.getString(this.parent.context, "subscription_bill_charging_info"),
                        (this.parent.owner.localizeInterval(info.getInterval()))));

            }

            // Both the index and the item are updated. A later buildDialog, for example from
            // recreate, prefers the transaction's selected item and so shows this choice again.
            this.parent.owner.selectedIndex = which;
            this.parent.owner.getTransaction().setSelectedItem(info);

    }
}
