/*
 * Switches the payment method dialog to its second tab. It sets selectedIndex to 1, replaces the
 * adapter's contents with secondaryItems and tells the list to redraw.
 */
package mpayments.android.dialog;

import android.view.View;

/**
 * The Wallet tab: shows the secondary (wallet) items.
 */
class WalletClickListener implements View.OnClickListener {

    final PaymentMethodDialog dialog;

    WalletClickListener(PaymentMethodDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.selectedIndex = 1;
        dialog.adapter.clear();
        dialog.adapter.addAll(dialog.secondaryItems);
        dialog.adapter.notifyDataSetChanged();
    }
}
