package com.garletra.android.framework.tm.core.inf;

public class ITmDbManager$UserParams
{
  public String mAccountName;
  public String mAuthScheme;
  public String mAuthSuite;
  public String mPrivateKey;
  public String mPublicKey;
  public String mUser;

  /**
   * All six are Strings, so a swapped pair compiles silently; order is user, account, suite,
   * scheme, public key, private key.
   */
  public ITmDbManager$UserParams(String user, String accountName, String authSuite,
                                 String authScheme, String publicKey, String privateKey)
  {
    this.mUser = user;
    this.mAccountName = accountName;
    this.mAuthSuite = authSuite;
    this.mAuthScheme = authScheme;
    this.mPublicKey = publicKey;
    this.mPrivateKey = privateKey;
  }
}
