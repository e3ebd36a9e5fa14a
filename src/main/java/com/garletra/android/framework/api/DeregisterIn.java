package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class DeregisterIn {

    @Expose
    public String Origin;
    // Empty or missing: every registration of the token for Origin is removed
    @Expose
    public String UserID;
}
