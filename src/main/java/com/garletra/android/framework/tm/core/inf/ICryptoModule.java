/*
 * Declares byte-array helpers for hex encoding, SHA-1 hashing, and encryption and decryption under
 * a PIN; only the PIN methods throw TmException.
 */
package com.garletra.android.framework.tm.core.inf;

import com.garletra.android.framework.types.TmException;

public interface ICryptoModule
{
  String bytesToHexString(byte[] data);
  
  byte[] DecryptViaPIN(byte[] pin, byte[] encryptedData)
    throws TmException;
  
  byte[] sha1(byte[] data);
  
  byte[] EncryptViaPIN(byte[] pin, byte[] data)
    throws TmException;
}
