package com.garletra.android.framework.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A request to one authenticator and its response, e.g. {"Op":"GetInfo"}. The request carries
 * Op and, for the operations that take input, In; the response carries Out and Result.
 */
public class AuthenticatorApi {

    // Operation name, one of OpType or a custom one such as "ChangePin"
    @Expose
    public String Op;
    // Operation input, parsed into the op's own type (RegisterIn, AuthenticateIn, ...)
    @Expose
    public JsonObject In;
    // Operation output
    @Expose
    public JsonObject Out;
    @Expose
    public ResultType Result;

    public enum OpType {
        GetInfo,
        Register,
        Authenticate,
        Deregister,
        GetRegistrations,
        SetState,
        GetState,
        GetUI
    }

    public enum ResultType {
        Success,
        Failure
    }

    public enum AuthFactorEnum {
        PIN
    }

    public enum AuthSchemeEnum {
        AUTH_JWS
    }

    public enum AuthSuiteEnum {
        RS256
    }

    public enum InstallEnum {
        Removable
    }

    /**
     * The mode goes by its protocol name both in JSON and in toString(), which TmCore compares
     * with TmCore.REG_ASYM.
     */
    public enum RegModeEnum {
        @SerializedName("OSTP-ASYM-1PASS")
        Asym1pass("OSTP-ASYM-1PASS");

        private final String mName;

        private RegModeEnum(String name) { mName = name; }

        @Override
        public String toString() { return mName; }
    }

    public enum RegSchemeEnum {
        REG_JWS
    }

    public enum SecTypeEnum {
        SecureModule
    }

    public enum StateEnum {
        Activated,
        Setup,
        Enabled
    }
}
