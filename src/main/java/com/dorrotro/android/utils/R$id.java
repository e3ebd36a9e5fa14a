package com.dorrotro.android.utils;

/**
 * View identifiers for finding views in an inflated layout, for example with findViewById.
 */
public final class R$id {
    public static final int btn_layout2 = 2131034223;
    public static final int domainTxt = 2131034218;
    public static final int fidoIcon = 2131034219;
    public static final int headerLayout1 = 2131034217;
    public static final int headerLayout2 = 2131034221;
    public static final int headerText = 2131034222;
    public static final int lock = 2131034220;
}
