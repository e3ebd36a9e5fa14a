package com.garletra.android.framework.tm.core;

/**
 * Color resource IDs. Each value must equal the ID in the packaged resource table. Being constant
 * ints, they are copied into the code that uses them, so changing one means recompiling those
 * callers.
 */
public final class R$color {
  public static final int about_text_light_gray = 2131165207;
  public static final int black = 2131165195;
  public static final int blue = 2131165189;
  public static final int brown = 2131165190;
  public static final int dark_blue = 2131165191;
  public static final int dark_grey = 2131165194;
  public static final int grey = 2131165192;
  public static final int half_grey = 2131165193;
  public static final int light_black = 2131165196;
  public static final int light_blue = 2131165203;
  public static final int light_gray = 2131165201;
  public static final int mid_gray = 2131165200;
  public static final int orange = 2131165199;
  public static final int red = 2131165202;
  public static final int text_black = 2131165210;
  public static final int text_dark_grey = 2131165206;
  public static final int text_green = 2131165208;
  public static final int text_grey = 2131165205;
  public static final int text_highlighted = 2131165204;
  public static final int trans = 2131165209;
  public static final int white = 2131165197;
  public static final int yellow = 2131165198;
}
