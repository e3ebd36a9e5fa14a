package com.dorrotro.android.utils;

/**
 * Layout resource identifier, passed to an inflater to build the view tree.
 */
public final class R$layout {
    public static final int expand_slider = 2130903077;
}
