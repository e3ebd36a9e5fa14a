package com.garletra.android.framework.tm.core.inf;

public class ITmDbManager$DsmSeedParams
{
  public String mSeedId;
  public String mSeed;
  public String mOtpAlg;
  public String mTokenId;
  public String mUserId;


  /**
   * Argument order puts userId before tokenId, unlike the field order; all are Strings, so swapped
   * arguments still compile.
   */
  public ITmDbManager$DsmSeedParams(String seedId, String seed, String otpAlg, String userId, String tokenId)
  {
    this.mSeedId = seedId;
    this.mSeed = seed;
    this.mOtpAlg = otpAlg;
    this.mTokenId = tokenId;
    this.mUserId = userId;
  }
}
