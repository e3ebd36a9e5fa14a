/*
 * Output of Authenticate: one AuthUser for each user authenticated, with its signed data.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

import java.util.List;

public class AuthenticateOut {

    @Expose
    public List<AuthUser> Users;
}
