package com.garletra.android.framework.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

/**
 * A request to the token manager itself, e.g. {"Op":"GetLogs"}, and its response.
 */
public class DsmApi {

    @Expose
    public OpType Op;
    @Expose
    public JsonObject Out;
    @Expose
    public ResultType Result;

    public enum OpType {
        GetInfo,
        GetLogs
    }

    public enum ResultType {
        Success
    }
}
