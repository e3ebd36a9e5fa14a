package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

/**
 * Both fields are optional filters; without Origin every website is listed.
 */
public class GetRegistrationsIn {

    @Expose
    public String Origin;
    @Expose
    public String UserID;
}
