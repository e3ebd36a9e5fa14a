package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class DsmGetLogsOut {

    // The log file, Base64 encoded; unset when there is no log
    @Expose
    public String Logs;
}
