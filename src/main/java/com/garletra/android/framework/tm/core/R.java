package com.garletra.android.framework.tm.core;

public final class R {
  /**
   * Color resource IDs. Each value must equal the ID in the packaged resource table. Being constant
   * ints, they are copied into the code that uses them, so changing one means recompiling those
   * callers.
   */
  public static final class color {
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
  /**
   * Drawable resource IDs; values must match the packaged resources exactly.
   */
  public static final class drawable {
    public static final int btn_lock = 2130837609;
    public static final int btn_show_hide = 2130837610;
    public static final int fido_icon = 2130837624;
  }
  /**
   * View IDs; a value not matching the packaged layout makes findViewById return null.
   */
  public static final class id {
    public static final int btn_layout2 = 2131034223;
    public static final int domainTxt = 2131034218;
    public static final int fidoIcon = 2131034219;
    public static final int headerLayout1 = 2131034217;
    public static final int headerLayout2 = 2131034221;
    public static final int headerText = 2131034222;
    public static final int lock = 2131034220;
  }
  /**
   * Layout resource ID; must match the packaged layout's ID exactly.
   */
  public static final class layout {
    public static final int expand_slider = 2130903077;
  }
  /**
   * String resource IDs: the values are lookup keys into packaged resources, not the text itself.
   */
  public static final class string {
    public static final int app_name = 2131361834;
    public static final int close_app = 2131361838;
    public static final int fatal_error = 2131361837;
    public static final int not_responding = 2131361840;
    public static final int ok = 2131361836;
    public static final int please_wait = 2131361839;
    public static final int slide_txt = 2131361842;
    public static final int wait = 2131361841;
    public static final int warning = 2131361835;
  }
}
