package com.garletra.android.framework.tm.core;

/**
 * Drawable resource IDs; values must match the packaged resources exactly.
 */
public final class R$drawable {
  public static final int btn_lock = 2130837609;
  public static final int btn_show_hide = 2130837610;
  public static final int fido_icon = 2130837624;
}
