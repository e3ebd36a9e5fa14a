/*
 * Input of an authenticator's Authenticate request, which Gson reads from AuthenticatorApi.In;
 * only fields marked @Expose are read or written.
 */
package com.garletra.android.framework.api;

import com.google.gson.annotations.Expose;

public class AuthenticateIn {

    @Expose
    public String Origin;
    // Optional: without it every user enrolled with the token for Origin is authenticated
    @Expose
    public String UserID;
    /**
     * Carries the server's challenge, in the same type that ParamsAsym1pass uses.
     */
    @Expose
    public AuthInfoType AuthInfo;
    // Optional transaction to confirm
    @Expose
    public TransactionType Transaction;
    /**
     * Boolean rather than boolean, so it stays null when the request leaves it out.
     */
    @Expose
    public TransactionDetailsButtonType TransactionDetailsButton;
    @Expose
    public ChangeTokenBtnType ChangeTokenBtn;

    public static class AuthInfoType {
        @Expose
        public ParamsAsym1pass.ChallengeType Challenge;
    }

    public static class TransactionType {
        @Expose
        public String Text;
    }

    public static class TransactionDetailsButtonType {
        @Expose
        public String ButtonText;
        @Expose
        public Boolean IsDisplayed;
    }

    /**
     * These fields are lower case, unlike TransactionDetailsButtonType, so their JSON keys are
     * buttonText and isEnabled.
     */
    public static class ChangeTokenBtnType {
        @Expose
        public String buttonText;
        @Expose
        public Boolean isEnabled;
    }
}
