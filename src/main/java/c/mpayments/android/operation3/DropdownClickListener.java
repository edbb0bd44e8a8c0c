/*
 * Opens a list of every subscription interval when the dropdown text is clicked, and hands the
 * chosen row to DropdownItemClickListener, which rewrites the three text views kept here. The
 * owning ShowIntervalsOperation supplies the transaction, the price format and the interval
 * labels.
 */
package c.mpayments.android.operation3;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import c.mpayments.android.data.model.SubscriptionInterval;
import mpayments.android.dialog.PaymentMethodDialog;
import mpayments.android.util.ResourceLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class DropdownClickListener implements View.OnClickListener {
    final ShowIntervalsOperation owner;
    final  Context context;
    final  TextView questionView;
    final TextView dropdownView;
    final TextView chargingView;

    DropdownClickListener(ShowIntervalsOperation owner, Context context, TextView questionView, TextView dropdownView, TextView chargingView) {
        this.owner = owner;
        this.context = context;
        this.questionView = questionView;
        this.dropdownView = dropdownView;
        this.chargingView = chargingView;
    }

    @Override
    public void onClick(View v) {
        PaymentMethodDialog listDialog = new PaymentMethodDialog(v.getContext());
        // The list is stored on the owner before it is shown, so the item listener and the owner's
        // destroy can dismiss it; the weak reference lets it be collected once closed.
        owner.intervalListDialog =  new WeakReference<PaymentMethodDialog>(listDialog);
        List<String> items = new ArrayList<String>();
        // Rows follow the subscription's item order, so a clicked position indexes the same item
        // list. Example row: interval label, 4.5 formatted as 4.50, then the currency.
        for (SubscriptionInterval item : owner.getTransaction().getSubscription().getItems()) {
            items.add(String.format(ResourceLoader.getString(context, "subscription_dropdown_item"),
                    owner.localizeInterval(item.getInterval()), owner.priceFormat.format(item.getPrice()), owner.getTransaction().getSubscription().getCurrency()));
        }
        listDialog.setItems(items,new DropdownItemClickListener(this));
        listDialog.show();
    }
}
