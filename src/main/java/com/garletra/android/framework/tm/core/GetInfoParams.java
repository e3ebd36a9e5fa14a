package com.garletra.android.framework.tm.core;

/**
 * What the token's input screen is asked to show while identifying the user: the transaction
 * to confirm, the website, the transaction details button and the change token button.
 */
public class GetInfoParams {

    private String mTransactionText;
    private String mUrl;
    private Boolean mTransactionDetailsButtonIsDisplayed;
    private String mTransactionDetailsButtonText;
    private String mChangeTokenButtonText;
    private Boolean mChangeTokenButtonIsEnabled;

    public GetInfoParams() {
    }

    public GetInfoParams(String aTransactionText, String aUrl) {
        mTransactionText = aTransactionText;
        mUrl = aUrl;
    }

    public GetInfoParams(String aTransactionText, String aUrl,
            Boolean aTransactionDetailsButtonIsDisplayed, String aTransactionDetailsButtonText,
            String aChangeTokenButtonText, Boolean aChangeTokenButtonIsEnabled) {
        mTransactionText = aTransactionText;
        mUrl = aUrl;
        mTransactionDetailsButtonIsDisplayed = aTransactionDetailsButtonIsDisplayed;
        mTransactionDetailsButtonText = aTransactionDetailsButtonText;
        mChangeTokenButtonText = aChangeTokenButtonText;
        mChangeTokenButtonIsEnabled = aChangeTokenButtonIsEnabled;
    }

    // Null unless given to the constructor
    public Boolean getChangeTokenButtonIsEnabled() {
        return mChangeTokenButtonIsEnabled;
    }

    public String getChangeTokenButtonText() {
        return mChangeTokenButtonText;
    }
}
