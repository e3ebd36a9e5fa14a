package com.garletra.android.framework.tm.core.inf;

import com.garletra.android.framework.types.TmException;

public abstract interface ICryptoModule
{
  public abstract String bytesToHexString(byte[] data);
  
  /**
   * Both PIN methods declare TmException for failure; sha1 and bytesToHexString declare none.
   */
  public abstract byte[] DecryptViaPIN(byte[] pin, byte[] encryptedData)
    throws TmException;
  
  public abstract byte[] sha1(byte[] data);
  
  public abstract byte[] EncryptViaPIN(byte[] pin, byte[] data)
    throws TmException;
}
