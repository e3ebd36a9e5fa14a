/*
 * Input of Register: the website, the user and the registration modes the server offers.
 */
package com.garletra.android.framework.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

public class RegisterIn {

    @Expose
    public String Origin;
    @Expose
    public String UserID;
    @Expose
    public String AccountName;
    // In order of preference
    @Expose
    public List<PrefSuiteType> PreferedSuites;

    /**
     * Params stays raw JSON because its type depends on Mode.
     */
    public static class PrefSuiteType {
        @Expose
        public AuthenticatorApi.RegModeEnum Mode;
        // The mode's parameters, e.g. ParamsAsym1pass for Asym1pass
        @Expose
        public JsonObject Params;
    }
}
