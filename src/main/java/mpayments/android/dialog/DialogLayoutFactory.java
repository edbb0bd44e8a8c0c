/*
 * Creates the padded vertical root that the library's dialogs place their content in. It is built
 * on RatioLinearLayout, with one width share for landscape and another for portrait.
 */
package mpayments.android.dialog;

import android.content.Context;
import android.widget.LinearLayout;

import mpayments.android.dialog.layout.RatioLinearLayout;
import mpayments.android.util.CommonUtils;

/**
 * Builds the root layout of the library's dialogs: a vertical layout that takes at least a fixed
 * share of the screen width.
 */
final class DialogLayoutFactory {

    /**
     * With the share described above, a 1200 px wide landscape screen gives a root at least 720 px
     * wide.
     */
    private static final float LANDSCAPE_RATIO = 0.6f;

    /**
     * On a 720 px wide portrait screen this gives at least 648 px.
     */
    private static final float PORTRAIT_RATIO = 0.9f;

    private DialogLayoutFactory() {
    }

    static LinearLayout createRootLayout(Context context) {
        LinearLayout layout = new RatioLinearLayout(context, LANDSCAPE_RATIO, PORTRAIT_RATIO);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 8 dp converted to pixels for the screen density, so the inset keeps one physical size on
        // every screen. The same value is used for all four sides.
        int padding = CommonUtils.dpToPx(context, 8f);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }
}
