/*
 * Name and website of an authenticator's vendor, as JSON.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class VendorInfo {

    @Expose
    public String Name;
    @Expose
    public String Website;
}
