package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class GetStateIn {

    @Expose
    public AuthenticatorApi.StateEnum Key;
    // Origin and UserID narrow the Setup state to one website and user
    @Expose
    public String Origin;
    @Expose
    public String UserID;
}
