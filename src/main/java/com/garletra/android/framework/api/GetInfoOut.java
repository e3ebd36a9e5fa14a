package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of one authenticator. Attestation and the lists start empty, ready to be filled.
 */
public class GetInfoOut {

    @Expose
    public AuthenticatorApi.AuthFactorEnum AuthFactor;
    @Expose
    public String Description;
    @Expose
    public AuthenticatorApi.InstallEnum Install;
    @Expose
    public AuthenticatorApi.SecTypeEnum SecType;
    // Whether the authenticator has its own secure display
    @Expose
    public boolean SecDisplay;
    @Expose
    public AttestationType Attestation = new AttestationType();
    @Expose
    public List<AuthenticatorApi.AuthSuiteEnum> AuthSuites = new ArrayList<AuthenticatorApi.AuthSuiteEnum>();
    @Expose
    public List<AuthenticatorApi.RegModeEnum> RegModes = new ArrayList<AuthenticatorApi.RegModeEnum>();
    @Expose
    public List<AuthenticatorApi.AuthSchemeEnum> AuthSchemes = new ArrayList<AuthenticatorApi.AuthSchemeEnum>();
    @Expose
    public List<AuthenticatorApi.RegSchemeEnum> RegSchemes = new ArrayList<AuthenticatorApi.RegSchemeEnum>();
    @Expose
    public List<VendorInfo> Vendors;

    public static class AttestationType {
        // Token attestation id
        @Expose
        public String TAID;
        // Class of the IAuthenticatorKernel that TmCore.TmToken loads for registration
        @Expose
        public String AkClassName;
        @Expose
        public VendorInfo Vendor = new VendorInfo();
    }
}
