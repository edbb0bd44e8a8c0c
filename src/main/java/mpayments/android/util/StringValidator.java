/*
 * Checks an identifier against one shared precompiled pattern of 1 to 80 allowed characters.
 */
package mpayments.android.util;

import java.util.regex.Pattern;

/**
 * Validates identifiers the app hands to the library, such as a purchase request's client id.
 */
public final class StringValidator {

    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9._:@-]{1,80}");

    private StringValidator() {
    }

    /**
     * True for 1 to 80 letters, digits and the characters . _ : @ -
     */
    public static boolean isValid(String value) {
        // A null value gives false without reaching the matcher, and matches() must cover the
        // whole string, so "a b" fails on its space.
        return value != null && VALID.matcher(value).matches();
    }
}
