/*
 * Base for the conditions checked before a payment. Subclasses supply isMet and a log description,
 * and pass two resource keys to the constructor. getTitle and getMessage look those keys up
 * through ResourceLoader on every call, so nothing is cached. getActionIntent defaults to null,
 * and getActionLabel gives every subclass the same network_settings string unless it is
 * overridden.
 */
package c.mpayments.android.check;

import android.content.Context;
import android.content.Intent;

import mpayments.android.util.ResourceLoader;

/**
 * A condition the device must meet before a payment can start. When it is not met, the failure
 * dialog shows its title and message, and a button for its action when it has one.
 */
public abstract class Check {

    /**
     * Protected so subclasses can pass it to their own tests in isMet.
     */
    protected final Context context;

    private final String titleKey;

    private final String messageKey;

    protected Check(Context context, String titleKey, String messageKey) {
        this.context = context;
        this.titleKey = titleKey;
        this.messageKey = messageKey;
    }

    /**
     * Evaluated afresh on each call; no result is kept here.
     */
    public abstract boolean isMet();

    /**
     * What is checked, for the log.
     */
    public abstract String getDescription();

    public String getTitle() {
        return ResourceLoader.getString(context, titleKey);
    }

    public CharSequence getMessage() {
        return ResourceLoader.getString(context, messageKey);
    }

    /**
     * The settings screen that fixes the condition, or null when the user cannot fix it there.
     */
    public Intent getActionIntent() {
        return null;
    }

    public CharSequence getActionLabel() {
        return ResourceLoader.getString(context, "network_settings");
    }
}
