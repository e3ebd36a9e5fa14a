package com.dorrotro.android.utils;

/**
 * Drawable resource identifiers, for use with the platform's image lookup calls.
 */
public final class R$drawable {
    public static final int btn_lock = 2130837609;
    public static final int btn_show_hide = 2130837610;
    public static final int fido_icon = 2130837624;
}
