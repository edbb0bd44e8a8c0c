/*
 * Dialog that shows one list of payment choices, with Mobile and Wallet tab buttons above it. The
 * constructor builds the tab row hidden and backs the list with an empty DropdownAdapter.
 * setItemGroups, or setItems for a single group, then chooses which group fills the adapter and
 * records that choice in selectedIndex. It shows the tabs only when both groups are non-empty and
 * attaches the caller's click listener. Tab clicks go to MobileClickListener and
 * WalletClickListener, which receive this dialog.
 */
package mpayments.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import mpayments.android.util.CommonUtils;
import mpayments.android.util.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing a list of items, with Mobile/Wallet tabs shown only when both item groups are present.
 */
public class PaymentMethodDialog extends Dialog {
  ListView listView;
  Context context;
  
  /**
   * These hold whatever was last passed to setItemGroups, and either may be null.
   */
  List primaryItems;
  List secondaryItems;
  
  private LinearLayout tabLayout;
  private Button mobileButton = null;
  private Button walletButton = null;
  private boolean rightToLeft = false;
  private int sdkVersion;
  /**
   * A value of 0 means the primary group is on screen and 1 means the secondary group.
   */
  int selectedIndex = 0;
  
  /**
   * These listeners are built by field initializers, which run after Dialog's constructor but
   * before the body below, so context, the buttons and the list are still null when they receive
   * this.
   */
  private View.OnClickListener mobileListener = new MobileClickListener(this); 
  private View.OnClickListener walletListener = new WalletClickListener(this); 
  
  DropdownAdapter adapter;

  public PaymentMethodDialog(Context context) {
    super(context);
    this.context = context;
    
    super.setCanceledOnTouchOutside(false);
    
    String flagStr = ResourceLoader.getString(context, "right_to_left");
    rightToLeft = "true".equalsIgnoreCase(flagStr);
    sdkVersion = android.os.Build.VERSION.SDK_INT;

    // A transparent decor view leaves only baseLayout's own background visible.
    getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

    final LinearLayout baseLayout = DialogLayoutFactory.createRootLayout(context);
    
    baseLayout.setBackgroundDrawable(ResourceLoader.getDrawable(context, "dropdown_list_bg"));
    
    tabLayout = new LinearLayout(context);
    LayoutParams tabLayoutParams = new LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    tabLayout.setId(6);
    tabLayout.setLayoutParams(tabLayoutParams);
    tabLayout.setOrientation(LinearLayout.HORIZONTAL);
    
    // One params object with the same weight is shared by both buttons, so they split the tab row
    // in equal halves.
    final LayoutParams centerPartition = 
        new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 10.0f);
    mobileButton = new Button(context);
    mobileButton.setLayoutParams(centerPartition);
    mobileButton.setText("Mobile");
    StateListDrawable btnBg1 = createButtonBackground("left_btn", "left_btn_pressed");
    mobileButton.setBackgroundDrawable(btnBg1);
    mobileButton.setTextColor(Color.WHITE);
    mobileButton.setId(198001508);
    mobileButton.setOnClickListener(mobileListener);
    
    walletButton = new Button(context);
    walletButton.setLayoutParams(centerPartition);
    walletButton.setText("Wallet");
    StateListDrawable btnBg2 = createButtonBackground("right_btn", "right_btn_pressed");
    walletButton.setBackgroundDrawable(btnBg2);
    walletButton.setTextColor(Color.WHITE);
    walletButton.setId(198001509);
    walletButton.setOnClickListener(walletListener);
    
    tabLayout.addView(mobileButton);
    tabLayout.addView(walletButton);
    // The tab row stays hidden until setItemGroups finds both groups non-empty.
    tabLayout.setVisibility(View.GONE);
    
    listView = new ListView(context);
    LinearLayout.LayoutParams listViewParams
        = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    listViewParams.setMargins(0, 0, 0, 0);
    listView.setLayoutParams(listViewParams);
    listView.setBackgroundResource(android.R.color.white);
    listView.setDivider(null);
    listView.setCacheColorHint(Color.WHITE);
    listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    listView.setPadding(0, 0, 0, 0);
    
    // The adapter gets its own empty ArrayList, so later adds fill that list and never change the
    // caller's lists.
    adapter = new DropdownAdapter(context, new ArrayList());
    listView.setAdapter(adapter);
    
    // From API 11 onward, right-to-left handling only moves the scrollbar to the left; older
    // versions rely on DropdownAdapter's Arabic rendering instead.
    if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
      CommonUtils.showScrollbarOnLeft(listView);
    }
    
    baseLayout.addView(tabLayout);
    baseLayout.addView(listView);
    
    setContentView(baseLayout);
    
    // With this call the Back key still cancels the dialog, while the earlier call keeps outside
    // touches from closing it.
    setCancelable(true);
  }
  
  /** 
   * Generates a StateListDrawable for the button background. 
   * @param enabledImage filename of the image used when the button is not pressed
   * @param pressedImage filename of the image used when the button is pressed
   * @return The generated StateListDrawable.
   */
  private StateListDrawable createButtonBackground(String enabledImage, String pressedImage) {
    int[] STATE_NORMAL = { -android.R.attr.state_pressed };
    int[] STATE_PRESSED = { android.R.attr.state_pressed };
    
    StateListDrawable bg = new StateListDrawable();
    bg.addState(STATE_NORMAL, ResourceLoader.getDrawable(context, enabledImage, true));
    bg.addState(STATE_PRESSED, ResourceLoader.getDrawable(context, pressedImage, true));
    // The empty state set is added last so that it acts as the fallback for any state not matched
    // above.
    bg.addState(new int[0], ResourceLoader.getDrawable(context, enabledImage, false));

    return bg;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public void setItems(List items, AdapterView.OnItemClickListener listener) {
    // Because there is no secondary group, the tabs are never shown, and any non-empty list sets
    // selectedIndex to 0.
    setItemGroups(items, null, listener);
  }

  /**
   * A non-empty primary group always wins (selectedIndex 0); otherwise a non-empty secondary group
   * is shown (selectedIndex 1). With both empty, the primary list is used as given (a null one as
   * an empty list) and selectedIndex keeps its earlier value.
   */
  public void setItemGroups(List primaryItems, List secondaryItems,
        AdapterView.OnItemClickListener listener) {
    // For example, primary [a] with secondary [b, c] gives selectedIndex 0, shows a, and makes the
    // tabs visible. Primary [] with secondary [b] gives selectedIndex 1, shows b, and hides the
    // tabs.
    this.primaryItems = primaryItems;
    this.secondaryItems = secondaryItems;
    
    List sourceList = null;
    
    if (primaryItems != null && primaryItems.size() > 0) {
      selectedIndex = 0;
      sourceList = primaryItems;
    }
    else if (secondaryItems != null && secondaryItems.size() > 0) {
      selectedIndex = 1;
      sourceList = secondaryItems;
    }
    else {
      sourceList = primaryItems != null ? primaryItems : new ArrayList();
    }

    if (primaryItems != null && primaryItems.size() > 0
        && secondaryItems != null && secondaryItems.size() > 0) {
      tabLayout.setVisibility(View.VISIBLE);
    }
    else {
      tabLayout.setVisibility(View.GONE);
    }
    
    // Elements are copied into the adapter one by one; the unchecked cast means a non-String
    // element throws inside this loop.
    adapter.clear();
    for (String item : (List<String>) sourceList) {
      adapter.add(item);
    }
    adapter.notifyDataSetChanged();
    
    // Each call replaces the previous listener. The position it receives indexes the group now
    // shown, and getSelectedIndex tells which group that is.
    listView.setOnItemClickListener(listener);
  }
}
