package com.garletra.android.framework.tm.core;

/**
 * String resource IDs: the values are lookup keys into packaged resources, not the text itself.
 */
public final class R$string {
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
