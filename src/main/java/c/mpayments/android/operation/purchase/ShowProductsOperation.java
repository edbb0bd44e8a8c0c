/*
 * Builds and runs the purchase dialog, where the user picks a mobile or wallet price package and
 * then pays or cancels. run checks that the service info has at least one package, then
 * buildDialog lays out the views, picks a default package per list and the dialog is shown. Tab
 * buttons, package list dialogs and an info dialog all change shared fields: the selected
 * packages, the text views and the dropdownOpen flag. Pay, cancel and back each call destroy,
 * which dismisses every dialog still held, and then report onCompleted or onCanceled to the
 * listener. On devices older than Honeycomb with right_to_left set, texts go through
 * ArabicTextUtils with an Arabic typeface.
 */
package c.mpayments.android.operation.purchase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c.mpayments.android.operation.BaseOperation;
import c.mpayments.android.operation.OperationContext;
import c.mpayments.android.data.Transaction;
import c.mpayments.android.data.model.DefaultPackage;
import c.mpayments.android.data.model.PriceOption;
import mpayments.android.dialog.MessageDialog;
import mpayments.android.dialog.PaymentMethodDialog;
import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.Logger;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.TypefaceCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShowProductsOperation extends BaseOperation {

	public static final String LOG_TAG = "ShowProductsOperation";

	private int selectedIndex = -1;

	/**
	 * Set by run before the main dialog is shown and cleared by pay, cancel and back; resume
	 * re-shows the main dialog only while it is true.
	 */
	boolean dialogShown = false;
	/**
	 * When true, the tab listeners only swap button art and leave the transaction and the visible
	 * dropdown unchanged.
	 */
	boolean inProgress = false;

	/**
	 * Set when a package list dialog opens. Cleared on an item pick or when that list is
	 * cancelled. While it is set, the dropdowns open nothing and the pay, cancel and info buttons
	 * return at once.
	 */
	boolean dropdownOpen = false;
	/**
	 * Dialogs are held weakly and every use goes through get(); destroy dismisses and clears each
	 * one still reachable.
	 */
	private WeakReference<Dialog> mainDialogRef = null;

	WeakReference<PaymentMethodDialog> mobileDialogRef = null;
	WeakReference<PaymentMethodDialog> walletDialogRef = null;
	WeakReference<Dialog> infoDialogRef = null;

	TextView questionView;
	TextView chargingInfoView;
	TextView mobileDropdown;
	TextView walletDropdown;
	private int sdkVersion;
	private static final String WALLET_LABEL = "Wallet";
	private static final String MOBILE_LABEL = "Mobile";
	private static final String PACKAGE_PREFIX = "c.mpayments.android";
	private static final String DEFAULT_MOBILE_PACKAGE = "DefaultMobilePackage";
	private static final String DEFAULT_WALLET_PACKAGE = "DefaultWalletPackage";
	/**
	 * Replaced by the service info lists on each buildDialog; list item positions in the dropdown
	 * dialogs index these lists.
	 */
	List<PriceOption> mobilePackages = new ArrayList<>();
	List<PriceOption> walletPackages = new ArrayList<>();

	/**
	 * Current pick per list. buildDialog sets the defaults, and list clicks and tab clicks read or
	 * replace them.
	 */
	PriceOption selectedMobilePackage = null;
	PriceOption selectedWalletPackage = null;

	/**
	 * Assigned at the start of buildDialog; createPressedDrawable and the tab listeners read it,
	 * so they rely on a build having run.
	 */
	Context context;
	Typeface typeface;
	/**
	 * Read from the right_to_left string resource on each build; it chooses mirrored drawables and
	 * which side the logo sits on.
	 */
	private boolean rightToLeft = false;
	/**
	 * Created only when both package lists are non-empty, which is the only case where the tab
	 * listeners are attached.
	 */
	Button walletButton = null;
	Button mobileButton = null;

	public ShowProductsOperation(final OperationContext listener,
			final Transaction transaction) {
		super(listener, transaction);
	}

	/**
	 * Returns a background that shows pressed art while pressed and normal art otherwise.
	 * StateListDrawable uses the first state set that matches; the empty set matches any state, so
	 * it is added last as the fallback.
	 */
	final StateListDrawable createPressedDrawable(String normal, String pressed) {
		int[] stateSelected = new int[]{android.R.attr.state_pressed};
		int[] stateNormal = new int[]{-android.R.attr.state_pressed};
		StateListDrawable drawable = new StateListDrawable();

		drawable.addState(stateNormal, ResourceLoader.getDrawable(context, normal, true));
		drawable.addState(stateSelected, ResourceLoader.getDrawable(context, pressed, true));
		drawable.addState(new int[]{}, ResourceLoader.getDrawable(context, normal, false));

		return drawable;
	}

	private Dialog buildDialog() {

		// Context comes from the transaction so the dialog, views and resources share it.
		this.context = getTransaction().getContext();
		// Each build lays out its own views; an earlier dialog's views keep their parent.
		questionView = new TextView(context);
		chargingInfoView = new TextView(context);
		mobileDropdown = new TextView(context);
		walletDropdown = new TextView(context);
		final MessageDialog dialog = new MessageDialog(context);
		final RelativeLayout contentLayout = new RelativeLayout(context);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		contentLayout.setLayoutParams(params);
		contentLayout.setPadding(0, CommonUtils.dpToPx(context, 1), 0, CommonUtils.dpToPx(context, 1));

		final LinearLayout contentLayoutPaymentOptions = new LinearLayout(context);
		contentLayoutPaymentOptions.setOrientation(LinearLayout.VERTICAL);
		contentLayoutPaymentOptions.addView(contentLayout);

		// Lists are re-read from the service info on each build, so a rebuilt dialog starts from
		// the same source.
		mobilePackages = getTransaction().getServiceInfo().getMobilePackages();
		walletPackages = getTransaction().getServiceInfo().getWalletPackages();


		// Tabs appear only when both kinds of package exist; otherwise the dialog gets a title
		// instead. The tab row's id 6 is what the BELOW rules on the logo and question refer to.
		if (mobilePackages.size() > 0 && walletPackages.size() > 0) {
			LinearLayout example = new LinearLayout(this.context);
			// Configure linear layout for buttons

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			example.setId(6);
			example.setLayoutParams(layoutParams);
			example.setOrientation(LinearLayout.HORIZONTAL);
			example.setPadding(0, CommonUtils.dpToPx(context, 3), 0, 0);

			// Create buttons.
			LinearLayout.LayoutParams buttonParams =	new LinearLayout.LayoutParams(10, LinearLayout.LayoutParams.MATCH_PARENT, 10);
			walletButton = new Button(context);

			// Both buttons share one params object with equal weight, so they split the row
			// evenly.
			walletButton.setLayoutParams(buttonParams);
			walletButton.setText(ResourceLoader.getString(getTransaction().getContext(), "wallet"));
			walletButton.setBackgroundDrawable(createPressedDrawable("active_left", "press_left"));
			walletButton.setTextColor(Color.BLACK);
			walletButton.setShadowLayer(1, 0, 1, Color.WHITE);
			walletButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			walletButton.setId(198001509);
			walletButton.setOnClickListener(walletClickListener);

			mobileButton = new Button(context);
			mobileButton.setLayoutParams(buttonParams);
			mobileButton.setText(ResourceLoader.getString(getTransaction().getContext(), "mobile"));
			mobileButton.setBackgroundDrawable(createPressedDrawable("notactive_right", "press_right"));
			mobileButton.setTextColor(Color.BLACK);
			mobileButton.setShadowLayer(1, 0, 1, Color.WHITE);
			mobileButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mobileButton.setId(198001508);
			mobileButton.setOnClickListener(mobileClickListener);

			// The wallet tab starts active: its art is active and the mobile dropdown is hidden.
			// The wallet default chosen below is also stored on the transaction last.
			mobileDropdown.setVisibility(View.GONE);
			// And add them to layout.
			example.addView(walletButton);
			example.addView(mobileButton);

			// And finally to the content layout.
			contentLayout.addView(example);
		} else {
			// Title falls back from the request's title, to the service name, to the app_name
			// string.
			String title = getTransaction().getRequest().getTitleString();

			if (title == null) {
				if (getTransaction().getServiceInfo().getServiceName() == null) {
					title = ResourceLoader.getString(context, "app_name");
				} else {
					title = getTransaction().getServiceInfo().getServiceName();
				}
			}

			dialog.setTitle(title);
		}

		final ImageView logo = new ImageView(context);

		try {
			// Only the text "true", in any case, turns mirroring on. A missing resource throws,
			// and the catch keeps mirroring off.
			rightToLeft = "true".equalsIgnoreCase(ResourceLoader.getString(context, "right_to_left"));
		} catch(Exception e) {
			Logger.debug("There is no right_to_left string in resources. Set false.", LOG_TAG);
			Logger.error(e.getMessage(), LOG_TAG);
			rightToLeft = false;
		}

		sdkVersion = android.os.Build.VERSION.SDK_INT;

		// align question
		final RelativeLayout.LayoutParams questionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,	RelativeLayout.LayoutParams.WRAP_CONTENT);


		// MIN takes the first package and any other setting takes the last. With three packages
		// that is index 0 for MIN and index 2 otherwise.
		if(mobilePackages.size() > 0) {
			PriceOption tempPriceOption = null;
				if (DefaultPackage.MIN.equals(getTransaction().getRequest().getDefaultPackageByPrice())) {
					Logger.debug("Set MIN default price point.", LOG_TAG);
					tempPriceOption = getTransaction().getServiceInfo().getMobilePackages().get(0);
				} else {
					Logger.debug("Set MAX default price point.", LOG_TAG);
					tempPriceOption = getTransaction().getServiceInfo().getMobilePackages().get(getTransaction().getServiceInfo().getMobilePackages().size() - 1);
				}
			this.selectedMobilePackage = tempPriceOption;
			getTransaction().setSelectedPackage(this.selectedMobilePackage);
		}

		if (walletPackages.size() > 0) {
			PriceOption tempPriceOption = null;

				if (DefaultPackage.MIN.equals(getTransaction().getRequest().getDefaultPackageByPrice())) {
					Logger.debug("Set MIN default price point.", LOG_TAG);
					tempPriceOption = getTransaction().getServiceInfo().getWalletPackages().get(0);
				} else {
					Logger.debug("Set MAX default price point.", LOG_TAG);
					tempPriceOption = getTransaction().getServiceInfo().getWalletPackages().get(getTransaction().getServiceInfo().getWalletPackages().size() - 1);
				}
			this.selectedWalletPackage = tempPriceOption;
			// This runs after the mobile block, so with both lists non-empty the transaction ends
			// up holding the wallet default.
			getTransaction().setSelectedPackage(this.selectedWalletPackage);
		}

		// Old devices in right-to-left mode get an explicit Arabic typeface and reshaped text, and
		// are laid out with the logo on the right.
		if ((sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) && rightToLeft) {
			typeface = TypefaceCache.getTypeface(context, "DroidSansArabic.ttf");
			ArabicTextUtils.setTypeface(typeface);
			// alignRight to relative layout

			final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The logo (id 4) is pinned to the top right under the tab row, with margins on its
			// left and top.
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params2.addRule(RelativeLayout.BELOW, 6);
			params2.setMargins(CommonUtils.dpToPx(context, 10), CommonUtils.dpToPx(context, 10), 0, 0);
			logo.setLayoutParams(params2);
			logo.setId(4);
			logo.setImageDrawable(ResourceLoader.getDrawable(context, "centili"));

			// align question
			questionParams.addRule(RelativeLayout.ALIGN_TOP, 4);
			// The question sits left of the logo and spans to the left edge, with its text
			// right-aligned.
			questionParams.addRule(RelativeLayout.LEFT_OF, 4);
			questionParams.addRule(RelativeLayout.BELOW, 6);
			questionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			questionView.setLayoutParams(questionParams);
			questionView.setTypeface(typeface);
			questionView.setId(1);
			questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			questionView.setGravity(Gravity.RIGHT);
			questionView.setTextColor(Color.BLACK);
			questionView.setShadowLayer(1, 0, 1, Color.WHITE);
			// The pay_question format takes the formatted price and an empty second argument.
			questionView.setText(ArabicTextUtils.reshape(String.format(
					ResourceLoader.getString(context, "pay_question"),
					CommonUtils.formatPriceOption(getTransaction().getPriceOption()),
					"")));

			// align charging info
			final RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Charging info goes under the question (id 1), with its right edge matched to the
			// question's.
			params4.addRule(RelativeLayout.BELOW, 1);
			params4.addRule(RelativeLayout.ALIGN_RIGHT, 1);
			params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			chargingInfoView.setTypeface(typeface);
			chargingInfoView.setLayoutParams(params4);
			chargingInfoView.setId(3);
			chargingInfoView.setGravity(Gravity.RIGHT);
			chargingInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			chargingInfoView.setTextColor(Color.BLACK);
			chargingInfoView.setShadowLayer(1, 0, 1, Color.WHITE);
			// A wallet payment method picks the wallet charging note; any other method picks the
			// bill note.
			if (getTransaction().getPriceOption().getPaymentMethod()
					.equalsIgnoreCase("wallet")) {
				chargingInfoView
						.setText(ArabicTextUtils.reshape(ResourceLoader.getString(
								getTransaction().getContext(),
								"payment_bill_charging_info_wallet")));
			} else {
				chargingInfoView.setText(ArabicTextUtils.reshape(ResourceLoader.getString(
						getTransaction().getContext(), "payment_bill_charging_info")));
			}

		}  else {

			final RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The margins set here are replaced below when mirroring is on.
			params2.setMargins(0, CommonUtils.dpToPx(context, 10), CommonUtils.dpToPx(context, 10), 0);
			logo.setLayoutParams(params2);
			logo.setId(4);
			// Rules added to params2 and questionParams after setLayoutParams still take effect,
			// because the view keeps this same params object and RelativeLayout reads the rules
			// when it lays out.
			params2.addRule(RelativeLayout.BELOW, 6);
			logo.setImageDrawable(ResourceLoader.getDrawable(context, "centili"));

			// align question
			questionParams.addRule(RelativeLayout.BELOW, 6);
			questionView.setLayoutParams(questionParams);
			questionView.setId(1);
			questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			questionView.setTextColor(Color.BLACK);
			questionView.setShadowLayer(1, 0, 1, Color.WHITE);
			questionView.setText(String.format(
					ResourceLoader.getString(context, "pay_question"),
					CommonUtils.formatPriceOption(getTransaction().getPriceOption()),
					""));

//			chargingInfo
			final RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params4.addRule(RelativeLayout.BELOW, 1);

			chargingInfoView.setTypeface(typeface);
			chargingInfoView.setLayoutParams(params4);
			chargingInfoView.setId(3);
			chargingInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			chargingInfoView.setTextColor(Color.BLACK);
			chargingInfoView.setShadowLayer(1, 0, 1, Color.WHITE);

			if (getTransaction().getPriceOption().getPaymentMethod()
					.equalsIgnoreCase("wallet")) {
				chargingInfoView
						.setText(ResourceLoader.getString(
								getTransaction().getContext(),
								"payment_bill_charging_info_wallet"));
			} else {
				chargingInfoView.setText(ResourceLoader.getString(
						getTransaction().getContext(), "payment_bill_charging_info"));
			}

			// Mirrored: the logo goes right and the question fills leftward from it. Otherwise the
			// logo goes left and the question sits to its right.
			if (rightToLeft) {
				params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params2.setMargins(CommonUtils.dpToPx(context, 10), CommonUtils.dpToPx(context, 10), 0, 0);
				questionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params4.addRule(RelativeLayout.ALIGN_RIGHT, 1);
				params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				questionParams.addRule(RelativeLayout.LEFT_OF, 4);
			} else {
				params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				questionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params4.addRule(RelativeLayout.ALIGN_LEFT, 1);
				params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				questionParams.addRule(RelativeLayout.RIGHT_OF, 4);
			}

		}

			/* Purchase dialog dropdown mobile option */
			if (getTransaction().getServiceInfo().getMobilePackages().size() > 1) {

			// A dropdown is shown only with more than one mobile package, since one package leaves
			// nothing to choose. It also means selectedMobilePackage was set above.
			int[] stateSelected = new int[]{android.R.attr.state_pressed};
			int[] stateNormal = new int[]{-android.R.attr.state_pressed};

			StateListDrawable drawable = new StateListDrawable();

			// Pressed and normal dropdown art are mirrored when right-to-left; the empty state set
			// again comes last as the fallback.
			if (rightToLeft) {
				drawable.addState(stateNormal, ResourceLoader.getDrawable(context, "dropdown_rtl"));
				drawable.addState(stateSelected, ResourceLoader.getDrawable(context, "dropdown_pressed_rtl"));
				drawable.addState(new int[]{}, ResourceLoader.getDrawable(context, "dropdown_rtl"));
			} else {
				drawable.addState(stateNormal, ResourceLoader.getDrawable(context, "dropdown"));
				drawable.addState(stateSelected, ResourceLoader.getDrawable(context, "dropdown_pressed"));
				drawable.addState(new int[]{}, ResourceLoader.getDrawable(context, "dropdown"));
			}
			if ((sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) && rightToLeft) {
				/* Align right for Arabic mobile option */

				mobileDropdown.setTypeface(typeface);
				mobileDropdown.setGravity(Gravity.RIGHT);
				// Label format arguments are the amount, item name, formatted price and an empty
				// string.
				mobileDropdown.setText(
					ArabicTextUtils.reshape(
					String.format(
							ResourceLoader.getString(
									context,
									"purchase_dropdown_item"),
							selectedMobilePackage.getAmount().toString(),
							selectedMobilePackage.getItemName(),
							CommonUtils.formatPriceOption(
									selectedMobilePackage), "")
					)
				);
			} else {
				mobileDropdown.setGravity(Gravity.CENTER_VERTICAL);
				mobileDropdown.setText(String.format(ResourceLoader.getString(
						context, "purchase_dropdown_item"), selectedMobilePackage
						.getAmount().toString(),
						selectedMobilePackage.getItemName(),
						CommonUtils
								.formatPriceOption(selectedMobilePackage),
						""));
			}

			final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 15 dp above and 5 dp below separate the dropdown from the text block.
			params1.setMargins(0, CommonUtils.dpToPx(context, 15), 0, CommonUtils.dpToPx(context,5));
			mobileDropdown.setBackgroundDrawable(drawable);
			mobileDropdown.setLayoutParams(params1);
			mobileDropdown.setId(2);
			mobileDropdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mobileDropdown.setTextColor(Color.BLACK);
			// Single line with marquee ellipsizing keeps long labels to one row.
			mobileDropdown.setSingleLine();
			mobileDropdown.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mobileDropdown.setShadowLayer(1, 0, 1, Color.WHITE);
			mobileDropdown.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The flag stops a second list dialog from opening while one is up.
					if (!dropdownOpen) {
						PaymentMethodDialog d = createMobileDialog();
						mobileDialogRef = new WeakReference<>(d);
						mobileDialogRef.get().show();
						dropdownOpen = true;
					}
				}
			});
			contentLayoutPaymentOptions.addView(mobileDropdown);
		}
			/* Wallet popup */
		if (getTransaction().getServiceInfo().getWalletPackages().size() > 1) {

			// The wallet dropdown mirrors the mobile one and is built only with more than one
			// wallet package, so selectedWalletPackage is set.
			int[] stateSelected = new int[] { android.R.attr.state_pressed };
			int[] stateNormal = new int[] { -android.R.attr.state_pressed };

			StateListDrawable drawable = new StateListDrawable();

			if (rightToLeft) {
				drawable.addState(stateNormal, ResourceLoader.getDrawable(context, "dropdown_rtl"));
				drawable.addState(stateSelected, ResourceLoader.getDrawable(context, "dropdown_pressed_rtl"));
				drawable.addState(new int[] {}, ResourceLoader.getDrawable(context,	"dropdown_rtl"));
			}
			else {
				drawable.addState(stateNormal, ResourceLoader.getDrawable(context, "dropdown"));
				drawable.addState(stateSelected, ResourceLoader.getDrawable(context, "dropdown_pressed"));
				drawable.addState(new int[] {}, ResourceLoader.getDrawable(context,	"dropdown"));
			}
			// Same test as the mobile dropdown, reading the SDK level directly instead of the
			// cached sdkVersion.
			if (rightToLeft && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)) {

						/* Align right for Arabic wallet option */
				walletDropdown.setTypeface(typeface);
				walletDropdown.setGravity(Gravity.RIGHT);
				walletDropdown.setText(ArabicTextUtils
						.reshape(String.format(ResourceLoader.getString(context, "purchase_dropdown_item"),
								selectedWalletPackage.getAmount().toString(),
								selectedWalletPackage.getItemName(),
								CommonUtils.formatPriceOption(selectedWalletPackage), "")));
			} else {
				walletDropdown.setGravity(Gravity.CENTER_VERTICAL);
				walletDropdown.setText(String.format(ResourceLoader.getString(
						context, "purchase_dropdown_item"), selectedWalletPackage
						.getAmount().toString(), selectedWalletPackage.getItemName(),
						CommonUtils.formatPriceOption(selectedWalletPackage), ""));
			}

			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params1.setMargins(0, CommonUtils.dpToPx(context, 15), 0, CommonUtils.dpToPx(context, 5));
			walletDropdown.setBackgroundDrawable(drawable);
			walletDropdown.setLayoutParams(params1);
			walletDropdown.setId(2);
			walletDropdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			walletDropdown.setTextColor(Color.BLACK);
			walletDropdown.setSingleLine();
			walletDropdown.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			walletDropdown.setShadowLayer(1, 0, 1, Color.WHITE);
			walletDropdown.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (!dropdownOpen) {
						PaymentMethodDialog d = createWalletDialog();
						walletDialogRef = new WeakReference<>(d);
						walletDialogRef.get().show();
						dropdownOpen = true;
					}
				}
			});

			contentLayoutPaymentOptions.addView(walletDropdown);
		}

		// The payment options column, holding the text block and any dropdowns, becomes the dialog
		// body.
		dialog.setCustomContent(contentLayoutPaymentOptions);

		dialog.setLeftButton(
				ResourceLoader.getString(context, "pay"),
				new OnClickListener() {
					@Override
					public void onClick(final View v) {

						// Ignored while a package list is open, so the user can't pay mid-choice.
						if (dropdownOpen) {
							return;
						}
						// The transaction is marked not cancelled and the dialogs are torn down
						// before the listener hears of completion.
						getTransaction().setCancelled(false);
						dialogShown = false;
						destroy();
						getListener().onCompleted();
					}
				});

		dialog.setRightButton(ResourceLoader.getString(context, "cancel"),
				new OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Cancel follows the same guard, then marks the transaction cancelled
						// before destroy and onCanceled.
						if (dropdownOpen) {
							return;
						} else {
							dialogShown = false;
							getTransaction().setCancelled(true);
							destroy();
							getListener().onCanceled();
						}
					}
				});

		// The info button is added only when the request's info text is neither null nor empty.
		if (!TextUtils.isEmpty(getTransaction().getRequest().getInfo())) {
			dialog.setFullButton(ResourceLoader.getString(context, "info"),
					new OnClickListener() {
						@Override
						public void onClick(final View v) {
							if (dropdownOpen) {
								return;
							}
							Dialog infoDialog = createInfoDialog();
							infoDialogRef = new WeakReference<>(infoDialog);
							infoDialogRef.get().show();
						}
					});
		}

		// Back or a tap outside is handled like the cancel button but without the dropdownOpen
		// guard.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getTransaction().setCancelled(true);
				dialogShown = false;
				destroy();
				getListener().onCanceled();
			}
		});

		contentLayout.addView(logo);
		contentLayout.addView(questionView);
		contentLayout.addView(chargingInfoView);

		//chargingInfoView scrolls convert to links
		Linkify.addLinks(chargingInfoView, Linkify.ALL);
		return dialog;
	}

	/**
	 * Shows the request's info text. Closing it by its button or by back replaces the purchase
	 * dialog with a rebuilt one.
	 */
	final Dialog createInfoDialog() {
		MessageDialog infoDialog = new MessageDialog(getTransaction().getContext());

		infoDialog.setMessage(getTransaction().getRequest().getInfo());

		infoDialog.setRightButton(ResourceLoader.getString(getTransaction()
				.getContext(), "cancel"), new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// cancel rather than dismiss is used so the cancel listener below runs and the
				// purchase dialog is rebuilt.
				infoDialog.cancel();

			}
		});

		infoDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// buildDialog runs again, which picks the default packages anew, so earlier list
				// picks are replaced by the defaults.
				mainDialogRef.get().dismiss();
				mainDialogRef = new WeakReference<Dialog>(buildDialog());
				mainDialogRef.get().show();

			}
		});

		return infoDialog;
	}

	/**
	 * Builds the mobile package list dialog. Items are made from mobilePackages in order, so a
	 * click position maps straight back into that list. Old right-to-left devices get an inline
	 * handler with reshaped text; the rest use MobilePackageClickListener.
	 */
	final PaymentMethodDialog createMobileDialog() {

		PaymentMethodDialog dialog = new PaymentMethodDialog(getTransaction()
				.getContext());
		// A raw list is passed to setItems; each entry is a formatted label string.
		List items = new ArrayList();

		if ((sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) && rightToLeft) {
			for (PriceOption p : mobilePackages) {
				items.add(ArabicTextUtils.reshape(String.format(ResourceLoader
						.getString(getTransaction().getContext(),
								"purchase_dropdown_item"), p.getAmount().toString(), p
						.getItemName(), CommonUtils.formatPriceOption(p), "")));
			}
		} else {
			for (PriceOption p : mobilePackages) {
				items.add(String.format(ResourceLoader.getString(
						getTransaction().getContext(), "purchase_dropdown_item"), p.getAmount()
						.toString(), p.getItemName(), CommonUtils.formatPriceOption(p),
						""));
			}
		}

		// This handler matches MobilePackageClickListener but reshapes every text and applies the
		// Arabic typeface.
		if ((sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) && rightToLeft) {
			// right-to-left variant for old devices, texts go through the Arabic helper
			dialog.setItems(items, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					Logger.debug("User choose item at the position: " + position);

					if (mobileDialogRef.get() != null) {
						mobileDialogRef.get().dismiss();
						dropdownOpen = false;
					}

					final PriceOption option = mobilePackages.get(position);

					if (option.getPaymentMethod().equalsIgnoreCase("wallet")) {
						chargingInfoView.setText(ArabicTextUtils.reshape(ResourceLoader.getString(getTransaction().getContext(), "payment_bill_charging_info_wallet")));
					} else {
						chargingInfoView.setText(ArabicTextUtils.reshape(ResourceLoader.getString(getTransaction().getContext(), "payment_bill_charging_info")));
					}

					questionView.setTypeface(typeface);
					mobileDropdown.setTypeface(typeface);
					questionView.setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(getTransaction().getContext(), "pay_question"), CommonUtils.formatPriceOption(option), "")));
					mobileDropdown.setText(ArabicTextUtils.reshape(String.format(ResourceLoader.getString(getTransaction().getContext(), "purchase_dropdown_item"), option.getAmount().toString(), option.getItemName(), CommonUtils.formatPriceOption(option), "")));
					getTransaction().setSelectedPackage(option);
					selectedMobilePackage = option;
				}
			});
		} else {
			dialog.setItems(items, new MobilePackageClickListener(this));
		}

		// Back on the list clears the flag so the dropdown can be opened again.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dropdownOpen = false;
			}
		});

		return dialog;
	}

	/**
	 * Builds the wallet package list dialog the same way as the mobile one. Here old right-to-left
	 * devices use WalletPackageClickListener and all others get the inline handler.
	 */
	final PaymentMethodDialog createWalletDialog() {

		PaymentMethodDialog dialog = new PaymentMethodDialog(getTransaction()
				.getContext());
		List items = new ArrayList();

		if ((sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) && rightToLeft) {
			for (PriceOption p : walletPackages) {
				items.add(ArabicTextUtils.reshape(String.format(
						ResourceLoader.getString(getTransaction().getContext(),
								"purchase_dropdown_item"), p.getAmount().toString(), p
								.getItemName(), CommonUtils.formatPriceOption(p), "")));
			}
		} else {
			for (PriceOption p : walletPackages) {
				items.add(String.format(ResourceLoader.getString(
						getTransaction().getContext(), "purchase_dropdown_item"), p.getAmount()
						.toString(), p.getItemName(), CommonUtils.formatPriceOption(p),
						""));
			}
		}

		if ((sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) && rightToLeft) {
			dialog.setItems(items, new WalletPackageClickListener(this));
		} else {
			dialog.setItems(items, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					Logger.debug("User choose item at the position: " + position);

					if (walletDialogRef.get() != null) {
						walletDialogRef.get().dismiss();
						dropdownOpen = false;
					}

					// position indexes walletPackages, from which the items above were built in
					// order.
					final PriceOption option = walletPackages.get(position);

					if (option.getPaymentMethod().equalsIgnoreCase("wallet")) {
						chargingInfoView.setText(ResourceLoader.getString(getTransaction().getContext(), "payment_bill_charging_info_wallet"));
					} else {
						chargingInfoView.setText(ResourceLoader.getString(getTransaction().getContext(), "payment_bill_charging_info"));
					}

					questionView.setText(String.format(ResourceLoader.getString(getTransaction().getContext(), "pay_question"), CommonUtils.formatPriceOption(option), ""));
					walletDropdown.setText(String.format(ResourceLoader.getString(getTransaction().getContext(), "purchase_dropdown_item"), option.getAmount().toString(), option.getItemName(), CommonUtils.formatPriceOption(option), ""));
					getTransaction().setSelectedPackage(option);
					selectedWalletPackage = option;
				}
			});
		}

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dropdownOpen = false;
			}
		});

		return dialog;
	}

	@Override
	public void stop() {
	}

	@Override
	public void destroy() {
		// Each weak reference is dismissed, cleared and nulled only if its dialog is still
		// reachable, so a second call leaves the dialogs alone. The question and both dropdown
		// views are then dropped.
		Logger.debug("Destroying.", LOG_TAG);

		if (walletDialogRef != null && walletDialogRef.get() != null) {
			walletDialogRef.get().dismiss();
			walletDialogRef.clear();
			walletDialogRef = null;
		}

		if (mobileDialogRef != null && mobileDialogRef.get() != null) {
			mobileDialogRef.get().dismiss();
			mobileDialogRef.clear();
			mobileDialogRef = null;
		}

		if (mainDialogRef != null && mainDialogRef.get() != null) {
			mainDialogRef.get().dismiss();
			mainDialogRef.clear();
			mainDialogRef = null;
		}

		if (infoDialogRef != null && infoDialogRef.get() != null) {
			infoDialogRef.get().dismiss();
			infoDialogRef.clear();
			infoDialogRef = null;
		}

		questionView = null;
		mobileDropdown = null;
		walletDropdown = null;
	}

	@Override
	public void pause() {
		Logger.debug("Pausing", LOG_TAG);
	}

	@Override
	public void resume() {
		Logger.debug("Resuming", LOG_TAG);
		// While the purchase dialog is meant to be up, it is hidden and shown again on resume.
		if (dialogShown) {
			if (mainDialogRef != null) {
				mainDialogRef.get().hide();
				mainDialogRef.get().show();
			}
		}
	}

	@Override
	public void recreate() {
		Logger.debug("Recreating.", LOG_TAG);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void run() {

		Logger.debug("Starting operation ...", LOG_TAG);

		// With no service info or no packages at all, nothing is shown and no listener callback is
		// made from here.
		if (getTransaction().getServiceInfo() == null
				|| getTransaction().getServiceInfo().getMobilePackages().size()
				+ getTransaction().getServiceInfo().getWalletPackages().size() <= 0) {
			// if there is none packages
			Logger.debug("Imposible state. There is no mobile nor wallet packages",
					LOG_TAG);
		} else {
			// if there is packages try to show/draw them
			Dialog d = buildDialog();
			mainDialogRef = new WeakReference<Dialog>(d);
			// dialogShown is set before show so resume can re-show the dialog from then on.
			dialogShown = true;

			mainDialogRef.get().show();
		}
	}

	/**
	 * Switches the tab to wallet. While inProgress, only the art changes and the transaction's
	 * wallet flag and package keep their values.
	 */
	View.OnClickListener walletClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// WALLET PRESSED.
			walletButton.getBackground().setState(new int[]{});

			if (rightToLeft) {
				walletButton.setBackgroundDrawable(ResourceLoader.getDrawable(
								context, "active_left"));
				mobileButton.setBackgroundDrawable(ResourceLoader.getDrawable(
								context, "notactive_right"));
				createMobileDialog().dismiss();
			} else {
				walletButton.setBackgroundDrawable(ResourceLoader.getDrawable(
								context, "active_left"));
				mobileButton.setBackgroundDrawable(ResourceLoader.getDrawable(
								context, "notactive_right"));
				createMobileDialog().dismiss();
			}
			if (inProgress == true) {
				return;
			}
			getTransaction().setWalletSelected(true);
			// The wallet tab shows the wallet choice and pays it.
			walletDropdown.setVisibility(View.VISIBLE);
			mobileDropdown.setVisibility(View.GONE);
			// Tabs exist only when both lists are non-empty, so buildDialog has already set
			// selectedWalletPackage.
			getTransaction().setSelectedPackage(selectedWalletPackage);
			questionView.setText(String.format(ResourceLoader.getString(context, "pay_question"), CommonUtils.formatPriceOption(selectedWalletPackage), ""));
			// The wallet tab always shows the wallet charging note, without checking the package's
			// payment method.
			chargingInfoView.setText(ResourceLoader.getString(context, "payment_bill_charging_info_wallet"));
		}
	};

	/**
	 * Mirror of the wallet tab: mobile art becomes active, and unless inProgress the wallet flag is
	 * cleared and the mobile package selected.
	 */
	View.OnClickListener mobileClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// MOBILE PHONE PRESSED.

			mobileButton.getBackground().setState(new int[]{});

			if (rightToLeft) {
				mobileButton.setBackgroundDrawable(ResourceLoader.getDrawable(
								context, "active_right"));
				walletButton.setBackgroundDrawable(ResourceLoader.getDrawable(
								context, "notactive_left"));
				createWalletDialog().dismiss();
			} else {
				mobileButton.setBackgroundDrawable(ResourceLoader.getDrawable(
								context, "active_right"));
				walletButton.setBackgroundDrawable(ResourceLoader.getDrawable(
								context, "notactive_left"));
				createWalletDialog().dismiss();
			}
			if (inProgress == true) {
				return;
			}
			getTransaction().setWalletSelected(false);
			// The mobile tab shows the mobile choice and pays it.
			mobileDropdown.setVisibility(View.VISIBLE);
			walletDropdown.setVisibility(View.GONE);
			// selectedMobilePackage was set by buildDialog, because tabs require a non-empty
			// mobile list.
			getTransaction().setSelectedPackage(selectedMobilePackage);
			questionView.setText(String.format(ResourceLoader.getString(context, "pay_question"), CommonUtils.formatPriceOption(selectedMobilePackage), ""));
			// The mobile tab always shows the bill charging note.
			chargingInfoView.setText(ResourceLoader.getString(context, "payment_bill_charging_info"));
		}
	};
}
