/*
 * Caches a row's TextView so a reused row needn't look it up again.
 */
package mpayments.android.dialog;

import android.widget.TextView;

/**
 * Keeps a dropdown row's text view with the recycled row.
 */
class ItemViewHolder {

    TextView textView;
}
