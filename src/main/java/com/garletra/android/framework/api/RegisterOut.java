/*
 * Output of Register: the registration data for the server, with the mode and scheme used.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class RegisterOut {

    // Registration data for the server
    @Expose
    public String Data;
    @Expose
    public AuthenticatorApi.RegModeEnum Mode;
    @Expose
    public AuthenticatorApi.RegSchemeEnum Scheme;
}
