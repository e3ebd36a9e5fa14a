package com.garletra.android.framework.tm.core;

/**
 * Layout resource ID; must match the packaged layout's ID exactly.
 */
public final class R$layout {
  public static final int expand_slider = 2130903077;
}
