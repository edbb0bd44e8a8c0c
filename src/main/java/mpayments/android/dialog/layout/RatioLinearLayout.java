package mpayments.android.dialog.layout;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * A LinearLayout which widens itself based on a ratio provided for each orientation.<br/><br/>
 * 
 * The ratio defines the minimum share of the device screen width that the view will take when its width is
 * measured with AT_MOST. For example, a ratio of 0.9 (9/10) means that the view will be at least 90% of the
 * screen width wide.
 */
public class RatioLinearLayout extends LinearLayout {
  private float portraitRatio = 0.0f;
  private float landscapeRatio = 0.0f;

  public RatioLinearLayout(Context context) {
    super(context);
  }

  public RatioLinearLayout(Context context, float landscapeRatio, float portraitRatio) {
    super(context);
    this.landscapeRatio = landscapeRatio;
    this.portraitRatio = portraitRatio;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
    int windowWidth = displaymetrics.widthPixels;
    int windowHeight = displaymetrics.heightPixels;
    
    // A square screen counts as landscape.
    boolean portrait = windowWidth < windowHeight;

    int mode = MeasureSpec.getMode(widthMeasureSpec);
    // Measure normally first. The result is kept unless the width spec is AT_MOST, the ratio is
    // positive, and the measured width is below that share of the screen. Example: on a 1080 px
    // screen with ratio 0.9, content measuring 600 px is remeasured at exactly 972 px.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    // Pinning the measured height to EXACTLY keeps it unchanged in the second pass.
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

    float ratio = portrait ? portraitRatio : landscapeRatio;
    
    if (mode == MeasureSpec.AT_MOST && ratio > 0.0f) {
      float scaledWidth = windowWidth * ratio;
      if (width < scaledWidth) {
        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) scaledWidth, MeasureSpec.EXACTLY);
      }
      else
      {
        return;
      }
    }
    else
    {
      return;
    }
    
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
