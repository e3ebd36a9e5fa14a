/*
 * Input of SetState: one state key and its new value, wrapped in State.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class SetStateIn {

    @Expose
    public StateType State;

    public static class StateType {
        @Expose
        public AuthenticatorApi.StateEnum Key;
        // "yes" or "no"
        @Expose
        public String Value;
    }
}
