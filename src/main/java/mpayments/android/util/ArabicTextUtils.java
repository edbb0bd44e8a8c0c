/*
 * Turns Arabic letters into their joined presentation forms with ICU's ArabicShaping, but only
 * once a typeface has been set; until then reshape returns its input unchanged. The typeface sits
 * in a static field shared by every caller, so setting it once turns reshaping on everywhere.
 * Passing null turns it off again.
 */
package mpayments.android.util;

import android.graphics.Typeface;
import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

/**
 * Prepares right-to-left text for platforms that draw Arabic letters without joining them: once
 * the bundled Arabic typeface is set, reshape replaces each letter by its joined presentation
 * form, which that typeface draws.
 */
public final class ArabicTextUtils {

    private static Typeface typeface;

    private ArabicTextUtils() {
    }

    /**
     * The typeface the reshaped text is drawn with. Without one (null), reshape leaves text as it
     * is.
     */
    public static void setTypeface(Typeface arabicTypeface) {
        typeface = arabicTypeface;
    }

    public static String reshape(String text) {
        if (typeface == null || text == null) {
            return text;
        }
        try {
            // The text is read in logical order and only letter shapes are changed.
            return new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL)
                    .shape(text);
        } catch (ArabicShapingException e) {
            // A shaping failure is logged, and the input is handed back, so non-null input always
            // gives a string back.
            Logger.error(e);
            return text;
        }
    }
}
