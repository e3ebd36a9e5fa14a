/*
 * Output of GetState: the value of the state key asked for.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class GetStateOut {

    // "yes" or "no"
    @Expose
    public String Value;
}
