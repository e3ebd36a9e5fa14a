package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The Params of a RegisterIn.PrefSuiteType whose Mode is Asym1pass.
 */
public class ParamsAsym1pass {

    // Suites the server accepts
    @Expose
    public List<AuthenticatorApi.AuthSuiteEnum> AuthSuites;
    @Expose
    public ChallengeType Challenge;

    public static class ChallengeType {
        @Expose
        public String Challenge;
    }
}
