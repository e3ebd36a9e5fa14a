/*
 * Declares one method, drop, whose empty body has no effect when called.
 */
package com.lorvalia.gtpin;

public class ABom {
    public void drop() {

    }

}
