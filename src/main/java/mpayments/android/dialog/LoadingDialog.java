/*
 * Builds a progress dialog in code: a background layout holding an indeterminate horizontal
 * progress bar above a bold message line. The constructor reads the right_to_left string resource
 * to choose the frame order and, below API 11, an Arabic typeface. It puts four progress images
 * into a looping animation, which convertFrames turns into rounded, tiled frames that clip from
 * the left. setMessage then fills the text view, reshaping the text when the old right-to-left
 * path is active.
 */
package mpayments.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import mpayments.android.util.ArabicTextUtils;
import mpayments.android.util.CommonUtils;
import mpayments.android.util.ResourceLoader;
import mpayments.android.util.TypefaceCache;

public class LoadingDialog extends Dialog {
	/**
	 * Each frame shows for 100 ms, so one cycle of the four frames takes 400 ms.
	 */
	private static final int frameDuration = 100;
	/**
	 * Static, so it is shared by all instances, and each constructor overwrites it from the
	 * resource.
	 */
	private static boolean rightToLeft = false;

	private int sdkVersion;

	private TextView messageView = null;
	private Typeface arabicTypeface;

	public LoadingDialog(Context context) {
		super(context);
		super.setCanceledOnTouchOutside(false);
		// A window feature has to be requested before setContentView, which runs at the end of
		// this constructor; Android throws if content is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		View decor = window.getDecorView();
		// The transparent decor lets the dialog_loading_bg drawable give the visible shape in
		// place of the default window frame.
		decor.setBackgroundResource(android.R.color.transparent);

		sdkVersion = Build.VERSION.SDK_INT;
		String right_to_left = ResourceLoader.getString(context, "right_to_left");
		// Any value other than "true", in any letter case, including a null result, leaves
		// left-to-right mode on.
		rightToLeft = "true".equalsIgnoreCase(right_to_left);

		LinearLayout root = DialogLayoutFactory.createRootLayout(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(lp);
		layout.setBackgroundDrawable(ResourceLoader.getDrawable(context, "dialog_loading_bg"));

		messageView = new TextView(context);

		ProgressBar progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		AnimationDrawable animation = new AnimationDrawable();
		final Drawable background;
		final Drawable progress;
		// Only old platforms in right-to-left mode load the bundled Arabic font, and it is handed
		// to ArabicTextUtils before any setMessage call reshapes text.
		if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
			arabicTypeface = TypefaceCache.getTypeface(context, "DroidSansArabic.ttf");
			ArabicTextUtils.setTypeface(arabicTypeface);
			messageView.setGravity(Gravity.RIGHT);
		} else {
			messageView.setGravity(Gravity.CENTER_VERTICAL);
		}
		// frames run in reverse order for right-to-left layouts
		if (rightToLeft) {
			// Whatever the order, background is the first frame, and its intrinsic height later
			// sets the bar height.
			background = ResourceLoader.getDrawable(context, "progress_anim4");
			animation.addFrame(background, frameDuration);
			animation.addFrame(ResourceLoader.getDrawable(context, "progress_anim3"),
					frameDuration);
			animation.addFrame(ResourceLoader.getDrawable(context, "progress_anim2"),
					frameDuration);
			progress = ResourceLoader.getDrawable(context, "progress_anim1");
		} else {
			background = ResourceLoader.getDrawable(context, "progress_anim1");
			animation.addFrame(background, frameDuration);
			animation.addFrame(ResourceLoader.getDrawable(context, "progress_anim2"),
					frameDuration);
			animation.addFrame(ResourceLoader.getDrawable(context, "progress_anim3"),
					frameDuration);
			progress = ResourceLoader.getDrawable(context, "progress_anim4");
		}

		animation.addFrame(progress,
				frameDuration);
		// Looping rather than one-shot, so the indeterminate bar keeps cycling while the dialog is
		// shown.
		animation.setOneShot(false);

		Drawable progressDrawable = convertFrames(animation);
		lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The bar is exactly one frame image tall; a drawable with no intrinsic height returns -1,
		// which LayoutParams reads as FILL_PARENT.
		lp.height = background.getIntrinsicHeight();

		progressBar.setIndeterminate(true);
		progressBar.setLayoutParams(lp);
		progressBar.setIndeterminateDrawable(progressDrawable);
		layout.addView(progressBar);

		lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The 80 dp minimum keeps the box the same height for short or empty messages.
		messageView.setMinHeight(CommonUtils.dpToPx(context, 80.0f));
		messageView.setLayoutParams(lp);
		messageView.setId(5);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
		messageView.setTextColor(Color.BLACK);
		messageView.setTypeface(Typeface.DEFAULT_BOLD);
		messageView.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);
		layout.addView(messageView);

		root.addView(layout);

		setContentView(root);
		setCancelable(true);

	}

	/**
	 * Rebuilds an AnimationDrawable frame by frame, keeping each frame's duration and the one-shot
	 * flag, and returns any other drawable unchanged. Every frame and the whole animation get
	 * level 10000, the maximum, because a ClipDrawable at the default level 0 shows nothing; at
	 * 10000 it shows the full width.
	 */
	private Drawable convertFrames(Drawable drawable) {
		if (drawable instanceof AnimationDrawable) {
			AnimationDrawable animDrawable = (AnimationDrawable) drawable;
			int n = animDrawable.getNumberOfFrames();
			AnimationDrawable newAnimDrawable = new AnimationDrawable();
			newAnimDrawable.setOneShot(animDrawable.isOneShot());
			for (int i = 0; i < n; i++) {
				Drawable frame = createBitmapFrame(animDrawable.getFrame(i), true);
				frame.setLevel(10000);
				newAnimDrawable.addFrame(frame, animDrawable.getDuration(i));
			}
			newAnimDrawable.setLevel(10000);
			drawable = newAnimDrawable;
		}
		return drawable;
	}

	/**
	 * Paints the bitmap through a shader on a rounded rectangle: REPEAT tiles it sideways across
	 * any width and CLAMP repeats its edge rows vertically. With clip true the shape is wrapped in
	 * a ClipDrawable that shows from the left as much width as its level allows.
	 */
	private Drawable createBitmapFrame(Drawable drawable, boolean clip) {
		// Frames that are not bitmaps, or hold none (a missing image), are returned as they are,
		// without rounding or clipping.
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
			return drawable;
		}
		final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
		ShapeDrawable d = new ShapeDrawable(createRoundRectShape());
		drawable = d;
		BitmapShader bitmapShader = new BitmapShader(tileBitmap,
				Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
		d.getPaint().setShader(bitmapShader);
		return (clip) ? new ClipDrawable(drawable, Gravity.LEFT,
				ClipDrawable.HORIZONTAL) : drawable;
	}

	/**
	 * Radius 5 is in pixels, not dp, given as x and y values for each of the four corners; the
	 * null inset and inner radii give a solid shape.
	 */
	Shape createRoundRectShape() {
		float r = 5;
		return new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null,
				null);
	}

	public void setMessage(CharSequence message) {
		// Below API 11 with right-to-left on, the text is reshaped and drawn in the Arabic typeface.
		// Newer versions shape it themselves and keep the bold typeface.
		if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && rightToLeft) {
			messageView.setTypeface(arabicTypeface);
			// String.valueOf turns a null message into the text "null" on this path.
			messageView.setText(ArabicTextUtils.reshape(String.valueOf(message)));
		} else {
			messageView.setText(message);
		}
	}
}
