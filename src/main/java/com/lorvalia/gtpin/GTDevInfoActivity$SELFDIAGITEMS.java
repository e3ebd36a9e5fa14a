package com.lorvalia.gtpin;

/**
 * Indices match positions in diagItemNames and diagResults.
 */
public enum GTDevInfoActivity$SELFDIAGITEMS {
    FIRST_RUN(0),SELF_TEST(1),SIGN_VERIFY_TEST(2),GET_SERIAL(3),REGISTRATION_TEST(4);

    private final int index;
    private GTDevInfoActivity$SELFDIAGITEMS(int index) {
        this.index = index;
    }
    public final int getIndex() {
        return index;
    }
}
