/*
 * Loads each font file from assets once per name and shares the resulting Typeface across the
 * process.
 */
package mpayments.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {

	private static final String TAG = "Typefaces";

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface getTypeface(Context context, String name) {

		// Locking the table stops concurrent callers from loading the same font twice. Failed
		// loads are not cached, so they return null and are retried on the next call.
		synchronized (cache) {
			if (!cache.containsKey(name)) {
				try {
					Typeface t = Typeface.createFromAsset(context.getAssets(),
							name);
					cache.put(name, t);
				} catch (Exception e) {
					Logger.debug("Could not get typeface '" + name
							+ "' because " + e.getMessage(), TAG);
					return null;
				}
			}
			return cache.get(name);
		}
	}
}
