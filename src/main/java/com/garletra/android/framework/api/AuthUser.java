package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

/**
 * One authenticated user in AuthenticateOut, with the data signed for it.
 */
public class AuthUser {

    @Expose
    public String UserID;
    @Expose
    public String AccountName;
    @Expose
    public AuthenticatorApi.AuthSuiteEnum Suite;
    @Expose
    public AuthenticatorApi.AuthSchemeEnum Scheme;
    @Expose
    public String Data;
}
