/*
 * Builds the one-line rows of the payment dropdown: each row is a single TextView made in code,
 * with a background that changes when pressed and a holder kept in the view's tag for reuse. The
 * right-to-left flag and the API level are read once in the constructor, so every row takes the
 * same branch. On platforms before API 11 with that flag on, rows get an Arabic typeface, right
 * gravity and reshaped text; in all other cases the plain string is shown.
 */
package mpayments.android.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.TypefaceCache;

import java.util.List;

class DropdownAdapter extends ArrayAdapter {

  private List items;
  private Context context;
  private boolean rightToLeft = false;  
  private int sdkVersion;
  
  public DropdownAdapter(Context context, List items) {
    super(context, android.R.layout.simple_list_item_1, items);
    
    // A missing resource or any value other than "true" (in any case) leaves the flag false.
    String flagStr = ResourceLoader.getString(context, "right_to_left");
    rightToLeft = "true".equalsIgnoreCase(flagStr);
    sdkVersion = android.os.Build.VERSION.SDK_INT;
    
    this.items = items;
    this.context = context;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View cellView;
    ItemViewHolder holder;
    // The list must hold Strings; any other element type fails this cast with a
    // ClassCastException.
    String text = (String) items.get(position);
    
    if (convertView == null) {
      int[] STATE_NORMAL = { -android.R.attr.state_pressed };
      int[] STATE_PRESSED = { android.R.attr.state_pressed };
      
      StateListDrawable bg = new StateListDrawable();
      
      bg.addState(STATE_NORMAL, ResourceLoader.getDrawable(context, "plate_bg"));
      bg.addState(STATE_PRESSED, ResourceLoader.getDrawable(context, "plate_hover"));
      // The empty state set matches any state, so it is added last as the fallback.
      bg.addState(new int[0], ResourceLoader.getDrawable(context, "plate_bg"));
      
      TextView label = new TextView(context);
      label.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
      label.setId(2);
      label.setTextAppearance(context, android.R.style.TextAppearance_Large);
      label.setTextColor(Color.BLACK);
      label.setGravity(Gravity.CENTER_VERTICAL);
      label.setShadowLayer(1, 0, 1, Color.WHITE);
      label.setBackgroundDrawable(bg);
      label.setPadding(CommonUtils.dpToPx(context, 10f), 0, CommonUtils.dpToPx(context, 10f), 0);
      label.setMaxLines(1);
      label.setSingleLine(true);
      // Long labels lose their middle rather than wrapping, which keeps every row one line high.
      label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
      label.setMaxHeight(CommonUtils.dpToPx(context, 30f));

      holder = new ItemViewHolder();
      holder.textView = label;
      cellView = holder.textView;
      cellView.setTag(holder);
    } 
    else {
      cellView = convertView;
      // A recycled row keeps the styling it got when it was created, so only the text and typeface
      // are set below.
      holder = (ItemViewHolder) convertView.getTag();
    }
    
    // Only before Android 3.0 (API 11)
    if (sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB && rightToLeft) { 
      Typeface tf = TypefaceCache.getTypeface(context, "DroidSansArabic.ttf");
      ArabicTextUtils.setTypeface(tf);

      holder.textView.setTypeface(tf);
      // Right gravity is never undone in the else branch, but the branch cannot change between
      // rows because both conditions are fixed per adapter.
      holder.textView.setGravity(Gravity.RIGHT);
      holder.textView.setText(ArabicTextUtils.reshape(text));
    }
    else {
      holder.textView.setText(text);
    }
    
    return cellView;
  }
}
