/*
 * Builds a message dialog entirely in code: an optional title, a scrolling content area, and a row
 * of up to three buttons called left, full and right. The constructor creates every view once,
 * hides the title and side buttons, and leaves only the full button visible with Close, which
 * dismisses through onClick. Each button setter stores its text and listener, records whether the
 * text is non-empty and calls updateButtonVisibility, which picks from those three flags the
 * buttons to show and their backgrounds. The right_to_left resource sets the button order and,
 * below API 11, Arabic reshaping.
 */
package mpayments.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.TypefaceCache;

/**
 * The dialog which can contains title, a message, and up to three buttons.<br/>
 * Example:<br/>
 * <code>
 * MessageDialog messageDialog = new MessageDialog(context);<br/>
 * messageDialog.setMessage(messages[position]);<br/>
 * messageDialog.setRightButton("Show me again", null);<br/>
 * messageDialog.setLeftButton("Forget it", this);<br/>
 * messageDialog.show();
 * </code>
 */
public class MessageDialog extends Dialog implements View.OnClickListener {

    private TextView titleView = null;

    private ScrollView contentScrollView = null;

    /**
     * Stays false until setFullButton gets non-empty text, although the full button starts
     * visible; so the first setLeftButton or setRightButton call hides Close unless setFullButton
     * was called too.
     */
    private boolean hasFullButtonText = false;

    /**
     * Like hasRightButtonText, set only by its setter from whether the text is non-empty, and read
     * only by updateButtonVisibility.
     */
    private boolean hasLeftButtonText = false;

    private boolean hasRightButtonText = false;

    /**
     * Starts visible with Close and this dialog as its listener, so before any setter runs it is
     * the only button and it dismisses the dialog.
     */
    private Button fullButton = null;

    private Button leftButton = null;

    private Button rightButton = null;

    /**
     * Read once in the constructor; it fixes the button order in the row and which button wears
     * the left or right background.
     */
    private boolean rightToLeft = false;

    private int sdkVersion;

    /**
     * Loaded only below API 11 in right-to-left mode; every use sits behind the same check, so it
     * is never applied while null.
     */
    private Typeface arabicTypeface;

    /**
     * Placeholder texts shown until a setter replaces them; at first only the Close text is
     * visible.
     */
    private static final String closeText = "Close";
    private static final String yesText = "Yes";
    private static final String noText = "No";

    /**
     * Kept for createButtonBackground and setMessage, which build drawables and views after the
     * constructor has run.
     */
    Context context;

    /**
     * Create dialog.
     *
     * @param context the context
     */
    public MessageDialog(Context context) {
        super(context);
        this.context = context;
        // Touches outside are ignored, while setCancelable(true) further down still lets the back
        // key cancel.
        super.setCanceledOnTouchOutside(false);
        Window window = getWindow();
        View decor = window.getDecorView();

        //set transparent background
        decor.setBackgroundResource(android.R.color.transparent);

        LinearLayout rootLayout = DialogLayoutFactory.createRootLayout(context);
        LinearLayout dialogLayout = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        dialogLayout.setLayoutParams(params);
        dialogLayout.setBackgroundDrawable(ResourceLoader.getDrawable(context, "dialog_bg"));
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        sdkVersion = Build.VERSION.SDK_INT;
        String right_to_left = ResourceLoader.getString(context, "right_to_left");
        rightToLeft = "true".equalsIgnoreCase(right_to_left);
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
            arabicTypeface = TypefaceCache.getTypeface(context, "DroidSansArabic.ttf");
            ArabicTextUtils.setTypeface(arabicTypeface);
        }
        // Both branches build the same tree; this old right-to-left branch right-aligns the title,
        // keeps the default typeface instead of bold, always orders the buttons right, full, left
        // and leaves the scrollbar where it is.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
            titleView = new TextView(context);
            LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(lp);
            titleView.setGravity(Gravity.RIGHT);
            titleView.setId(1);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            titleView.setMaxLines(5);
            titleView.setTextColor(Color.parseColor("#FF303030"));
            titleView.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);
            titleView.setBackgroundDrawable(ResourceLoader.getDrawable(context, "dialog_input"));
            // GONE takes no space, so without a title the content starts at the top; setTitle
            // makes it visible.
            titleView.setVisibility(View.GONE);

            dialogLayout.addView(titleView);

            contentScrollView = new ScrollView(context);
            lp = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT, 1f);
            contentScrollView.setLayoutParams(lp);
            contentScrollView.setId(2);
            dialogLayout.addView(contentScrollView);

            //Add button and buttons layout
            LinearLayout buttonsLayout = new LinearLayout(context);
            lp = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);

            buttonsLayout.setId(3);
            buttonsLayout.setLayoutParams(lp);
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The 3 dp top padding separates the buttons from the content.
            buttonsLayout.setPadding(0, CommonUtils.dpToPx(context, 3f), 0, 0);

            // One LayoutParams object is shared by all three buttons: each has width 10 px and
            // weight 10, so the visible buttons split the row equally, and GONE buttons take no
            // share.
            lp = new LayoutParams(10, LayoutParams.WRAP_CONTENT, 10);
            leftButton = new Button(context);
            leftButton.setLayoutParams(lp);
            leftButton.setText(yesText);
            leftButton.setBackgroundDrawable(createButtonBackground("left_btn",
                    "left_btn_pressed"));
            leftButton.setTextColor(Color.WHITE);
            leftButton.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);

            leftButton.setId(198001504);
            leftButton.setVisibility(View.GONE);

            fullButton = new Button(context);
            fullButton.setLayoutParams(lp);
            fullButton.setText(closeText);
            fullButton.setBackgroundDrawable(createButtonBackground("full_btn",
                    "full_btn_pressed"));
            fullButton.setTextColor(Color.WHITE);
            fullButton.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);

            fullButton.setId(198001505);
            // Dismisses through onClick until setFullButton replaces this listener.
            fullButton.setOnClickListener(this);

            rightButton = new Button(context);
            rightButton.setLayoutParams(lp);
            rightButton.setText(noText);
            rightButton.setBackgroundDrawable(createButtonBackground("right_btn",
                    "right_btn_pressed"));
            rightButton.setTextColor(Color.WHITE);
            rightButton.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);

            rightButton.setId(198001506);
            rightButton.setVisibility(View.GONE);

            // The right button goes first, so it sits at the left end of the row.
            buttonsLayout.addView(rightButton);
            buttonsLayout.addView(fullButton);
            buttonsLayout.addView(leftButton);

            dialogLayout.addView(buttonsLayout);


            rootLayout.addView(dialogLayout);

            setContentView(rootLayout);

            setCancelable(true);

            WindowManager.LayoutParams winLayoutParams = getWindow()
                    .getAttributes();
            // Dims the screen behind the dialog on the 0 to 1 scale.
            winLayoutParams.dimAmount = 0.6f;
            getWindow().setAttributes(winLayoutParams);

            //collapse the first child of the enclosing layout (the dialog's own title area)
            LinearLayout parentLayout = findParentLinearLayout(rootLayout);
            // After setContentView the root has a parent, so the search climbs the decor tree;
            // with no enclosing LinearLayout nothing is collapsed.
            if (parentLayout == null)
                return;
            // When the root is itself the first child there is no separate area above it to
            // collapse.
            if (parentLayout.getChildAt(0) == rootLayout)
                return;

            View view = parentLayout.getChildAt(0);
            LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) (view
                    .getLayoutParams());
            // Height 0 hides that child while keeping it in the tree; the cast relies on a
            // LinearLayout giving its children LinearLayout.LayoutParams.
            lp0.height = 0;
            view.setLayoutParams(lp0);
        } else {
            // Newer platforms, or left-to-right on any platform: the title is bold, and
            // rightToLeft sets the button order and the scrollbar side.
            titleView = new TextView(context);
            LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(lp);
            titleView.setId(1);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            titleView.setMaxLines(5);
            titleView.setTextColor(Color.parseColor("#FF303030"));
            titleView.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setBackgroundDrawable(ResourceLoader.getDrawable(context, "dialog_input"));
            titleView.setVisibility(View.GONE);

            dialogLayout.addView(titleView);

            contentScrollView = new ScrollView(context);
            lp = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT, 1f);
            contentScrollView.setLayoutParams(lp);
            contentScrollView.setId(2);
            dialogLayout.addView(contentScrollView);

            //Add button and buttons layout
            LinearLayout buttonsLayout = new LinearLayout(context);
            lp = new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);

            buttonsLayout.setId(3);
            buttonsLayout.setLayoutParams(lp);
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonsLayout.setPadding(0, CommonUtils.dpToPx(context, 3f), 0, 0);

            lp = new LayoutParams(10, LayoutParams.WRAP_CONTENT, 10);
            leftButton = new Button(context);
            leftButton.setLayoutParams(lp);
            leftButton.setText(yesText);
            leftButton.setBackgroundDrawable(createButtonBackground("left_btn",
                    "left_btn_pressed"));
            leftButton.setTextColor(Color.WHITE);
            leftButton.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);

            leftButton.setId(198001504);
            leftButton.setVisibility(View.GONE);

            fullButton = new Button(context);
            fullButton.setLayoutParams(lp);
            fullButton.setText(closeText);
            fullButton.setBackgroundDrawable(createButtonBackground("full_btn",
                    "full_btn_pressed"));
            fullButton.setTextColor(Color.WHITE);
            fullButton.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);

            fullButton.setId(198001505);
            fullButton.setOnClickListener(this);

            rightButton = new Button(context);
            rightButton.setLayoutParams(lp);
            rightButton.setText(noText);
            rightButton.setBackgroundDrawable(createButtonBackground("right_btn",
                    "right_btn_pressed"));
            rightButton.setTextColor(Color.WHITE);
            rightButton.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);

            rightButton.setId(198001506);
            rightButton.setVisibility(View.GONE);

            if (rightToLeft) {
                // The right button goes first so it sits leftmost, mirroring the left-to-right
                // row, and the scrollbar moves to the left edge.
                buttonsLayout.addView(rightButton);
                buttonsLayout.addView(fullButton);
                buttonsLayout.addView(leftButton);
                CommonUtils.showScrollbarOnLeft(contentScrollView);
            } else {
                buttonsLayout.addView(leftButton);
                buttonsLayout.addView(fullButton);
                buttonsLayout.addView(rightButton);
            }
            dialogLayout.addView(buttonsLayout);

            rootLayout.addView(dialogLayout);

            setContentView(rootLayout);

            setCancelable(true);

            WindowManager.LayoutParams winLayoutParams = getWindow()
                    .getAttributes();
            winLayoutParams.dimAmount = 0.6f;
            getWindow().setAttributes(winLayoutParams);

            //collapse the first child of the enclosing layout (the dialog's own title area)
            LinearLayout parentLayout = findParentLinearLayout(rootLayout);
            if (parentLayout == null)
                return;
            if (parentLayout.getChildAt(0) == rootLayout)
                return;

            View view = parentLayout.getChildAt(0);
            LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) (view
                    .getLayoutParams());
            lp0.height = 0;
            view.setLayoutParams(lp0);
        }
    }

    /**
     * The negative attribute means not pressed. StateListDrawable uses the first entry whose
     * states match, so an unpressed button shows nameNormal and a pressed one namePressed; the
     * empty-state entry, loaded with false as the last argument, comes last.
     */
    private StateListDrawable createButtonBackground(String nameNormal,
                                                     String namePressed) {
        int pressed[] = {android.R.attr.state_pressed};
        int normal[] = {-android.R.attr.state_pressed};
        StateListDrawable btnDrawableGroup = new StateListDrawable();
        btnDrawableGroup.addState(normal, ResourceLoader.getDrawable(context, nameNormal, true));
        btnDrawableGroup.addState(pressed,
                ResourceLoader.getDrawable(context, namePressed, true));
        btnDrawableGroup.addState(new int[]{}, ResourceLoader.getDrawable(context, nameNormal, false));
        return btnDrawableGroup;
    }

    /**
     * Turns the three has-text flags into a layout: one button gets the full-width background, two
     * get the left and right pieces, three get left, middle and right. rightToLeft swaps which
     * button object wears the left or right background, not its place in the row. With left and
     * right set and rightToLeft false, leftButton wears left_btn and rightButton right_btn; with
     * it true the two swap.
     */
    private void updateButtonVisibility() {
        Button btnFull = null;
        Button btnLeft = null;
        Button btnRight = null;
        Button btnMiddle = null;
        // All three buttons are hidden first, and each reappears only if chosen below.
        fullButton.setVisibility(View.GONE);
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        //show 1 button - left, with full width background
        if (hasLeftButtonText && !hasRightButtonText
                && !hasFullButtonText) {
            // Only the left button has text, so it takes the whole row with the full-width
            // background.
            btnFull = leftButton;
        } else {
            //show 1 button - right, with full width background
            if (!hasLeftButtonText && hasRightButtonText
                    && !hasFullButtonText) {
                btnFull = rightButton;
            } else {
                // False only when the full button alone has text, which the else branch shows at
                // full width. When no flag is set this test is true but no inner case matches, so
                // every button stays hidden.
                if (hasLeftButtonText || hasRightButtonText
                        || !hasFullButtonText) {
                    //show 2 buttons - left, right
                    if (hasLeftButtonText && hasRightButtonText
                            && !hasFullButtonText) {
                        //rtl - left = noText, right = yesText
                        //otherwise - left = yesText, right = noText
                        if (!rightToLeft) {
                            btnLeft = leftButton;
                            btnRight = rightButton;
                        } else {
                            btnRight = leftButton;
                            btnLeft = rightButton;
                        }
                    } else {
                        //show 2 buttons: left and full
                        if (hasLeftButtonText && !hasRightButtonText
                                && hasFullButtonText) {
                            //rtl - left = closeText, right = yesText
                            //otherwise - left = yesText, right = closeText
                            if (rightToLeft) {
                                btnRight = leftButton;
                                btnLeft = fullButton;
                            } else {
                                btnLeft = leftButton;
                                btnRight = fullButton;
                            }

                        } else {
                            //show 2 buttons: right and full
                            if (!hasLeftButtonText && hasRightButtonText
                                    && hasFullButtonText) {
                                //rtl - left = noText, right = closeText
                                //otherwise - left = closeText, right = noText
                                if (!rightToLeft) {
                                    btnLeft = fullButton;
                                    btnRight = rightButton;
                                } else {
                                    btnRight = fullButton;
                                    btnLeft = rightButton;
                                }
                            } else {
                                //show 3 buttons
                                if (hasLeftButtonText && hasRightButtonText
                                        && hasFullButtonText) {
                                    //rtl - left = noText, middle = closeText, right = yesText
                                    //otherwise - left = yesText, middle = closeText, right = noText
                                    if (rightToLeft) {
                                        btnRight = leftButton;
                                        btnMiddle = fullButton;
                                        btnLeft = rightButton;
                                    } else {
                                        btnLeft = leftButton;
                                        btnMiddle = fullButton;
                                        btnRight = rightButton;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    btnFull = fullButton;
                }
            }
        }
        // Backgrounds are rebuilt on each call because a button's role can change: leftButton
        // wears full_btn when alone but left_btn beside rightButton.
        if (btnLeft != null) {
            btnLeft.setBackgroundDrawable(createButtonBackground("left_btn",
                    "left_btn_pressed"));
            btnLeft.setVisibility(View.VISIBLE);
        }

        if (btnRight != null) {
            btnRight.setBackgroundDrawable(createButtonBackground(
                    "right_btn", "right_btn_pressed"));
            btnRight.setVisibility(View.VISIBLE);
        }

        if (btnMiddle != null) {
            btnMiddle.setBackgroundDrawable(createButtonBackground("middle_btn",
                    "middle_btn_pressed"));
            btnMiddle.setVisibility(View.VISIBLE);
        }

        if (btnFull != null) {
            btnFull.setBackgroundDrawable(createButtonBackground("full_btn",
                    "full_btn_pressed"));
            btnFull.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Walks up the parent chain and returns the first LinearLayout ancestor, or null once a parent
     * is missing or is not a View; the recursion depth equals the depth of the view tree.
     */
    private LinearLayout findParentLinearLayout(View v) {
        LinearLayout linearLayout = null;
        ViewParent parent = v.getParent();
        if (parent == null)
            return null;

        if (parent instanceof LinearLayout) {
            linearLayout = (LinearLayout) parent;
        } else {
            if (parent instanceof View) {
                linearLayout = findParentLinearLayout((View) parent);
            }
        }
        return linearLayout;
    }

    /**
     * Set custom content of dialog
     *
     * @param view View instance to be used as a content of dialog.
     */
    public void setCustomContent(View view) {
        // A ScrollView accepts only one child, so the old content is removed first; setMessage
        // does the same.
        contentScrollView.removeAllViews();
        contentScrollView.addView(view);
    }

    /**
     * Set dialog's message from a CharSequence.
     *
     * @param text the message.
     */
    public void setMessage(CharSequence text) {
        contentScrollView.removeAllViews();
        // Each call builds a fresh TextView, so a message or custom view from an earlier call is
        // dropped.
        TextView textView = new TextView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The 7 dp margins above and below keep the text off the title and the buttons.
        lp.setMargins(0, CommonUtils.dpToPx(context, 7.0f), 0,
                CommonUtils.dpToPx(context, 7.0f));
        textView.setLayoutParams(lp);
        textView.setId(2);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        textView.setTextColor(Color.BLACK);
        textView.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
            textView.setGravity(Gravity.RIGHT);
            textView.setTypeface(arabicTypeface);
            // String.valueOf turns a null text into "null" before reshaping.
            text = ArabicTextUtils.reshape(String.valueOf(text));
        }
        textView.setText(text);
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses into
        // tappable links, and on the reshaped path it runs on the reshaped text.
        Linkify.addLinks(textView, Linkify.ALL);
        contentScrollView.addView(textView);
    }

    /**
     * Set a leftButton button.
     *
     * @param text     button text
     * @param listener button's listener
     */
    public void setLeftButton(CharSequence text,
                              View.OnClickListener listener) {
        // Like the message and title, button text is reshaped only below API 11 with
        // right-to-left on.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
            leftButton.setTypeface(arabicTypeface);
            leftButton.setText(ArabicTextUtils.reshape(String.valueOf(text)));
        } else {
            leftButton.setText(text);
        }
        // A null listener leaves the button doing nothing when clicked.
        leftButton.setOnClickListener(listener);

        // Null or empty text counts as no button: setLeftButton("Yes", l) followed by
        // setLeftButton(null, l) hides it on the next update.
        hasLeftButtonText = !TextUtils.isEmpty(text);

        updateButtonVisibility();
    }

    /**
     * Set a rightButton button.
     *
     * @param text     button text
     * @param listener button's listener
     */
    public void setRightButton(CharSequence text,
                               View.OnClickListener listener) {
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
            rightButton.setTypeface(arabicTypeface);
            rightButton.setText(ArabicTextUtils.reshape(String.valueOf(text)));
        } else {
            rightButton.setText(text);
        }
        rightButton.setOnClickListener(listener);

        // Null or empty text hides the right button on the update below, as for the left button.
        hasRightButtonText = !TextUtils.isEmpty(text);

        updateButtonVisibility();
    }

    /**
     * Set full button.
     *
     * @param text     button text
     * @param listener button's listener
     */
    public void setFullButton(CharSequence text,
                              View.OnClickListener listener) {
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
            fullButton.setTypeface(arabicTypeface);
            fullButton.setText(ArabicTextUtils.reshape(String.valueOf(text)));
        } else {
            fullButton.setText(text);
        }

        // This replaces the dialog itself as listener, so afterwards a click on the full button
        // dismisses only if the given listener does so.
        fullButton.setOnClickListener(listener);

        // Empty text here, with no side buttons set, leaves every button hidden after the update.
        hasFullButtonText = !TextUtils.isEmpty(text);

        updateButtonVisibility();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The reshaped path calls toString on the title, so it needs a non-null title there; the
        // other path hands the title straight to setText.
        if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
            titleView.setTypeface(arabicTypeface);
            titleView.setText(ArabicTextUtils.reshape(title.toString()));
        } else {
            titleView.setText(title);
        }
        // Once shown, nothing here hides the title again, so an empty title still shows an empty
        // bar.
        titleView.setVisibility(View.VISIBLE);
    }

}
