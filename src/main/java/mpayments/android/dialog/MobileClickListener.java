/*
 * Switches the payment method dialog to its first tab. It sets selectedIndex to 0, replaces the
 * adapter's contents with primaryItems and tells the list to redraw.
 */
package mpayments.android.dialog;

import android.view.View;

/**
 * The Mobile tab: shows the primary (operator) items.
 */
class MobileClickListener implements View.OnClickListener {

    final PaymentMethodDialog dialog;

    MobileClickListener(PaymentMethodDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.selectedIndex = 0;
        dialog.adapter.clear();
        dialog.adapter.addAll(dialog.primaryItems);
        dialog.adapter.notifyDataSetChanged();
    }
}
