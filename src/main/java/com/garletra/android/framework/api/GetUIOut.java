package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * What a client shows for an authenticator. Icons are Base64 encoded images; Button starts
 * empty, ready to be filled.
 */
public class GetUIOut {

    @Expose
    public String Title;
    @Expose
    public String Text;
    @Expose
    public String Icon;
    @Expose
    public String BtnIcon;
    @Expose
    public String HelpURL;
    @Expose
    public AuthFactor AuthFactor;
    @Expose
    public List<Button> Button = new ArrayList<Button>();

    public static class AuthFactor {
        @Expose
        public AuthenticatorApi.AuthFactorEnum Id;
        @Expose
        public String Title;
        @Expose
        public String Text;
    }

    public static class Button {
        @Expose
        public int Id;
        @Expose
        public String Name;
        @Expose
        public boolean Enabled;
        // Asked before the action is run; unset for none
        @Expose
        public String ConfirmText;
        // The AuthenticatorApi request, as JSON, that the button sends
        @Expose
        public String Action;
    }
}
