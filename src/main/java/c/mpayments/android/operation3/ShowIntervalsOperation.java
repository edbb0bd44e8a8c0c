/*
 * Shows a subscription confirmation dialog stating the price and billing interval of one
 * subscription item. When several items exist, it adds a dropdown that lets the user pick another
 * item. run builds and shows the dialog only when the subscription has items. buildDialog starts
 * from the transaction's selected item, or else the last item, and the dropdown listeners later
 * rewrite the texts and the selection. The pay, cancel, info and dialog-cancel listeners each
 * receive this operation, and destroy dismisses the three dialogs tracked through weak references.
 */
package c.mpayments.android.operation3;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c.mpayments.android.SubscriptionManager;
import c.mpayments.android.data.Transaction;
import c.mpayments.android.data.model.SubscriptionInterval;
import mpayments.android.dialog.MessageDialog;
import mpayments.android.dialog.PaymentMethodDialog;
import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Constants;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.TypefaceCache;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Responsible for showing dialog and processing the user input.
 *
 */
public class ShowIntervalsOperation extends BaseOperation {

    /**
     * Stays -1 until a row is picked in the dropdown list; in this code only
     * DropdownItemClickListener changes it.
     */
    int selectedIndex = -1;

    /**
     * Set in buildDialog and read again by DropdownItemClickListener, so buildDialog must run
     * before any dropdown pick.
     */
    int sdkVersion;

    /**
     * Becomes true once run has shown the main dialog; resume and recreate act only when it is
     * true.
     */
    boolean shown = false;

    /**
     * Held weakly so this operation does not keep the dialog alive; every user checks both the
     * reference and its target.
     */
    private WeakReference<Dialog> dialog = null;

    // Interval list dialog
    WeakReference<PaymentMethodDialog> intervalListDialog = null;

    // Info dialog
    WeakReference<Dialog> infoDialog = null;

    /**
     * Always two decimals, for example 4.5 gives 4.50 and 10 gives 10.00. The decimal separator
     * comes from the default locale.
     */
    DecimalFormat priceFormat = new DecimalFormat("0.00");

    /**
     * Set in buildDialog and reused by DropdownItemClickListener to choose between reshaped and
     * plain text.
     */
    boolean rightToLeft = false;

    /**
     * Creates the instance of ShowIntervalsOperation class.
     *
     * @param listener The listener.
     * @param transaction The state of the purchase.
     */
    public ShowIntervalsOperation(final OperationContext listener ,Transaction transaction) {
        super( listener ,transaction );
    }

    /**
     * Maps the four known interval codes to their localized string resources. Any other code is
     * logged and returned unchanged, so it shows as the raw code. src must not be null, since
     * equals is called on it.
     */
    String localizeInterval(String src) {
        if (src.equals(Constants.INTERVAL_DAILY)) {
            return ResourceLoader.getString(getTransaction().getContext(), "subscription_daily");
        } else if (src.equals(Constants.INTERVAL_WEEKLY)) {
            return ResourceLoader.getString(getTransaction().getContext(), "subscription_weekly");
        } else if (src.equals(Constants.INTERVAL_MONTHLY)) {
            return ResourceLoader.getString(getTransaction().getContext(), "subscription_monthly");
        } else if (src.equals(Constants.INTERVAL_ANNUALLY)) {
            return ResourceLoader.getString(getTransaction().getContext(), "subscription_annually");
        } else {
            Logger.log("Unexisting interval: " + src + ". Please notify support about this message.", "ShowIntervalsOperation");

            return src;
        }
    }

    /**
     * Loaded only on the pre-Honeycomb right-to-left path, where it is also used for the dropdown
     * text.
     */
    private Typeface typeface;

    /**
     * Needs at least one subscription item. It uses the selected item if set, else the last item,
     * and stores that item as the transaction's selected item.
     */
    private Dialog buildDialog() {
        Context context = getTransaction().getContext();
        RelativeLayout relativeLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        relativeLayout.setLayoutParams(layoutParams);
        // A 1dp top and bottom padding around the logo and the texts.
        relativeLayout.setPadding(0, CommonUtils.dpToPx(context, 1), 0, CommonUtils.dpToPx(context, 1));
        ImageView logoImageView = new ImageView(context);
        TextView questionTextView;
        TextView chargingInfoTextView;

        // Check if device is under RTL environment
        String rtlFlag = ResourceLoader.getString(context, "right_to_left");
        // Only the text "true", in any letter case, turns right-to-left on. Calling
        // equalsIgnoreCase on the literal also gives false if the resource is null.
        rightToLeft = "true".equalsIgnoreCase(rtlFlag);



        // Read once here so that this method and DropdownItemClickListener agree on which text
        // path to take.
        sdkVersion = Build.VERSION.SDK_INT;

        // logo image
        layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // This is the item whose price and interval the dialog shows first.
        SubscriptionInterval selectedInfo;
        if(getTransaction().getSelectedItem()!=null) {
            selectedInfo = getTransaction().getSelectedItem();
        } else {
            // Falls back to the last item; with three items that is index 2. An empty list would
            // throw here, which run prevents by checking the size first.
            selectedInfo = getTransaction().getSubscription().getItems().get(getTransaction().getSubscription().getItems().size() - 1);
        }

        // On old platforms with right-to-left, the layout is mirrored by hand and all text is
        // reshaped. Otherwise the else branch sets common rules first and adds the horizontal ones
        // afterwards.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
            typeface= TypefaceCache.getTypeface(context, "DroidSansArabic.ttf");

            // ArabicTextUtils is given the same typeface that the views use.
            ArabicTextUtils.setTypeface(typeface);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // margins
            layoutParams.setMargins(0, CommonUtils.dpToPx(context, 10), CommonUtils.dpToPx(context, 10), 0);

            logoImageView.setLayoutParams(layoutParams);
            // The fixed ids let RelativeLayout rules refer to sibling views: 1 is the question, 2
            // the dropdown, 3 the charging info and 4 the logo.
            logoImageView.setId(4);

            logoImageView.setImageDrawable(ResourceLoader.getDrawable(context, "centili"));


            // question
            questionTextView = new TextView(context);

            layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The question's top is level with the logo and it sits to the logo's left, stretching
            // to the parent's left edge.
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, logoImageView.getId());
            layoutParams.addRule(RelativeLayout.LEFT_OF, logoImageView.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            questionTextView.setLayoutParams(layoutParams);
            questionTextView.setTypeface(typeface);
            // Right gravity keeps the reshaped text against the logo side.
            questionTextView.setGravity(Gravity.RIGHT);
            questionTextView.setId(1);
            questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            questionTextView.setTextColor(Color.BLACK);
            questionTextView.setShadowLayer((float) 1, (float) 0, (float) 1, Color.WHITE);

            // text

            questionTextView
                    .setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(context, "pay_question"),
                            priceFormat.format(selectedInfo.getPrice()), getTransaction().getSubscription().getCurrency())));

            // The item stored here is the one the texts describe. selectedIndex is not changed.
            getTransaction().setSelectedItem(selectedInfo);

            // Text layouts
            chargingInfoTextView = new TextView(context);
            layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Charging info goes under the question and spans from the parent's left edge to the
            // question's right edge.
            layoutParams.addRule(RelativeLayout.BELOW, questionTextView.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, questionTextView.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            chargingInfoTextView.setLayoutParams(layoutParams);

            chargingInfoTextView.setId(3);
            chargingInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            chargingInfoTextView.setGravity(Gravity.RIGHT);

            chargingInfoTextView.setTextColor(Color.BLACK);
            chargingInfoTextView.setTypeface(typeface);
            chargingInfoTextView.setShadowLayer((float) 1, (float) 0, (float) 1, Color.WHITE);

            // text

            chargingInfoTextView.setText(ArabicTextUtils.reshape(String.format(
                    ResourceLoader.getString(context, "subscription_bill_charging_info"),
                    localizeInterval(selectedInfo.getInterval()))));

            // add views to main layout
            relativeLayout.addView(logoImageView);

            relativeLayout.addView(questionTextView);
            relativeLayout.addView(chargingInfoTextView);
        } else {
            // Only the vertical rule is set here; the left or right edge is added after the views
            // are added, once rightToLeft is known to apply.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // margins
            layoutParams.setMargins(0, CommonUtils.dpToPx(context, 10), CommonUtils.dpToPx(context, 10), 0);

            logoImageView.setLayoutParams(layoutParams);
            logoImageView.setId(4);

            logoImageView.setImageDrawable(ResourceLoader.getDrawable(context, "centili"));

            // question
            questionTextView = new TextView(context);

            layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.ALIGN_TOP, logoImageView.getId());

            questionTextView.setLayoutParams(layoutParams);

            questionTextView.setId(1);
            questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            questionTextView.setTextColor(Color.BLACK);
            questionTextView.setShadowLayer((float) 1, (float) 0, (float) 1, Color.WHITE);

            // text
            questionTextView.setText(String.format(ResourceLoader.getString(context, "pay_question"),
                    priceFormat.format(selectedInfo.getPrice()), getTransaction().getSubscription().getCurrency()));

            // As in the other branch, this ensures the transaction holds an item even when none
            // had been chosen before.
            getTransaction().setSelectedItem(selectedInfo);

            // Text layouts
            chargingInfoTextView = new TextView(context);

            layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.BELOW, questionTextView.getId());
            // Charging info lines up with the question's left edge; the right-to-left block below
            // adds further alignment.
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, questionTextView.getId());

            chargingInfoTextView.setLayoutParams(layoutParams);

            chargingInfoTextView.setId(3);
            chargingInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            chargingInfoTextView.setTextColor(Color.BLACK);
            chargingInfoTextView.setShadowLayer((float) 1, (float) 0, (float) 1, Color.WHITE);

            // text

            chargingInfoTextView.setText(String.format(ResourceLoader.getString(context, "subscription_bill_charging_info"),
                    localizeInterval(selectedInfo.getInterval())));

            // add views to main layout
            relativeLayout.addView(logoImageView);

            relativeLayout.addView(questionTextView);
            relativeLayout.addView(chargingInfoTextView);

            // Change layout strategy if RTL
            if (rightToLeft) {
                // The rules are added to the params already attached to the views, and
                // RelativeLayout applies them at layout time. In right-to-left, the logo moves to
                // the right edge and its 10dp margin moves to the left side.
                layoutParams = (RelativeLayout.LayoutParams) logoImageView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.setMargins(CommonUtils.dpToPx(context, 10), CommonUtils.dpToPx(context, 10), 0, 0);

                layoutParams = (RelativeLayout.LayoutParams) questionTextView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                layoutParams = (RelativeLayout.LayoutParams) chargingInfoTextView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, questionTextView.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                layoutParams = (RelativeLayout.LayoutParams) questionTextView.getLayoutParams();
                // The question is placed left of the logo, filling the space out to the parent's
                // left edge.
                layoutParams.addRule(RelativeLayout.LEFT_OF, logoImageView.getId());
            } else {
                // Logo on left position
                layoutParams = (RelativeLayout.LayoutParams) logoImageView.getLayoutParams();
                // In left-to-right, the logo sits on the left and the question runs from the
                // logo's right to the parent's right edge.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                layoutParams = (RelativeLayout.LayoutParams) questionTextView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                layoutParams = (RelativeLayout.LayoutParams) chargingInfoTextView.getLayoutParams();
                // Charging info keeps the question's left edge and reaches the parent's right
                // edge.
                layoutParams.addRule(RelativeLayout.ALIGN_LEFT, questionTextView.getId());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                layoutParams = (RelativeLayout.LayoutParams) questionTextView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.RIGHT_OF, logoImageView.getId());
            }
        }

        // build and return dialog
        MessageDialog dialog = new MessageDialog(context);
        // The subscription's name is used as the dialog title.
        dialog.setTitle(getTransaction().getSubscription().getName());

        // The dropdown appears only with two or more items. A single item gets just the fixed
        // layout, with no way to change the selection.
        if(getTransaction().getSubscription().getItems().size()>1){
            int[] pressedStates ={android.R.attr.state_pressed};
            int[] notPressedStates = {-android.R.attr.state_pressed};

            // StateListDrawable uses the first matching state set. Not pressed and pressed are
            // each listed, and the final empty set matches any state as a fallback.
            StateListDrawable background = new StateListDrawable();
            background.addState(notPressedStates, ResourceLoader.getDrawable(context, "dropdown"));
            background.addState(pressedStates, ResourceLoader.getDrawable(context, "dropdown_pressed"));
            background.addState(new int[] {  }, ResourceLoader.getDrawable(context, "dropdown"));

        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams1 =  new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT,android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // 15dp above the dropdown separates it from the charging text, and 5dp sits below it.
        layoutParams1.setMargins(0,CommonUtils.dpToPx(context,15),0,CommonUtils.dpToPx(context,5));
        textView.setBackgroundDrawable(background);
        textView.setLayoutParams(layoutParams1);
        textView.setId(2);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setTextColor( Color.BLACK );
        textView.setGravity((Gravity.CENTER_VERTICAL));
        textView.setShadowLayer((float) 1, (float) 0, (float) 1, Color.WHITE);
            String text;
        // The dropdown text uses the same reshape rule as the other two views.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
            textView.setTypeface(typeface);
            textView.setGravity(Gravity.RIGHT);
            text= ArabicTextUtils.reshape(String.format(ResourceLoader.getString(context,"subscription_dropdown_item"),localizeInterval(selectedInfo.getInterval()),priceFormat.format(selectedInfo.getPrice()),
                    getTransaction().getSubscription().getCurrency()));

        } else {
            text= String.format(ResourceLoader.getString(context,"subscription_dropdown_item"),localizeInterval(selectedInfo.getInterval()),priceFormat.format(selectedInfo.getPrice()),
                    getTransaction().getSubscription().getCurrency());
        }
        textView.setText(text);
            // The listener keeps the three text views so that a pick in the list can rewrite them
            // in place.
            textView.setOnClickListener(new DropdownClickListener(this,context,questionTextView,textView,chargingInfoTextView));
            // A vertical layout stacks the fixed content above the dropdown.
            LinearLayout linearLayout=new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(relativeLayout);
            linearLayout.addView(textView);
            dialog.setCustomContent(linearLayout);

        } else{
            dialog.setCustomContent(relativeLayout);
        }
        // The pay and cancel listeners get this operation and the dialog being built.
        dialog.setLeftButton(ResourceLoader.getString(context, "pay"), new PayClickListener(this, dialog));
        dialog.setRightButton(ResourceLoader.getString(context, "cancel"), new CancelClickListener(this, dialog));

        // The info button appears only when SubscriptionManager.getInfo returns non-empty text;
        // buildInfoDialog shows that same text.
        if (!TextUtils.isEmpty(SubscriptionManager.getInfo())) {
            dialog.setFullButton(ResourceLoader.getString(context, "info"), new InfoClickListener(this));
        }
        // Cancelling by the back key or an outside touch goes to DialogCancelListener rather than
        // to the cancel button's listener.
        dialog.setOnCancelListener(new DialogCancelListener(this));

        return dialog;
    }

    /**
     * Builds a message dialog showing the info text, with a single cancel button. The button and a
     * cancel by other means go to separate listeners. This method neither shows the dialog nor
     * records it.
     */
    final Dialog buildInfoDialog() {
        MessageDialog dialog = new MessageDialog(getTransaction().getContext());
        dialog.setMessage(SubscriptionManager.getInfo());

        dialog.setRightButton(ResourceLoader.getString(getTransaction().getContext(), "cancel"), new InfoCancelClickListener(this, dialog));

        // on cancel listener
        dialog.setOnCancelListener(new InfoDialogCancelListener(this));

        return dialog;
    }

    /**
     * Nothing is done on stop or pause; the dialogs stay as they are.
     */
    @Override
    public void stop() {
    }

    /**
     * Dismisses and forgets each tracked dialog, skipping any whose reference is unset or already
     * cleared. Because the fields are set to null, a second call does nothing.
     */
    @Override
    public void destroy() {
        Logger.log("Destroying.", "ShowIntervalsOperation");

        // Interval list dialog
        if ((intervalListDialog != null) && (intervalListDialog.get() != null)) {
            intervalListDialog.get().dismiss();
            intervalListDialog.clear();
            intervalListDialog = null;
        }

        // Main dialog
        if ((dialog != null) && (dialog.get() != null)) {
            dialog.get().dismiss();
            dialog.clear();
            dialog = null;
        }

        // Info dialog
        if ((infoDialog != null) && (infoDialog.get() != null)) {
            infoDialog.get().dismiss();
            infoDialog.clear();
            infoDialog = null;
        }
    }

    @Override
    public void pause() {
    }

    /**
     * Hiding and then showing brings the main dialog back to the front after a resume. A dialog
     * already collected is skipped.
     */
    @Override
    public void resume() {
        Logger.log("Resuming.", "ShowIntervalsOperation");

        // Nothing happens until run has shown the dialog.
        if (shown && (dialog != null) && (dialog.get() != null)) {
            dialog.get().hide();
            dialog.get().show();
        }
    }

    @Override
    public void recreate() {
        Logger.log("Recreating.", "ShowIntervalsOperation");

        // Rebuilds only when the dialog was shown but its reference is gone, for example after
        // destroy, which leaves shown set. buildDialog then restores the transaction's selected
        // item.
        if ((dialog == null) && shown) {
            Dialog built = buildDialog();
            dialog = new WeakReference<Dialog>(built);
            shown = true;

            built.show();
        }
    }

    /**
     * Returns -1 if the user never picked a row in the dropdown, even though buildDialog always
     * stores an item on the transaction.
     */
    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Shows nothing when the subscription has no items, which protects buildDialog's last-item
     * lookup.
     */
    @Override
    public void run() {
        // show dialog

        if (getTransaction().getSubscription().getItems().size() > 0) {
            Dialog built = buildDialog();
            // The reference is stored before show so that destroy and resume can reach the dialog.
            dialog = new WeakReference<Dialog>(built);
            shown = true;

            built.show();
        }
    }
}
