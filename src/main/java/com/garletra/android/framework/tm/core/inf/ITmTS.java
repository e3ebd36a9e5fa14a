/*
 * Declares the token service: reading token info and UI, enrolling a user for a URL, identifying
 * from GetInfoParams, and returning attestation keys in a Bundle and a PIN byte array, the last
 * two without TmException.
 */
package com.garletra.android.framework.tm.core.inf;

import android.os.Bundle;

import com.garletra.android.framework.api.GetInfoOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.tm.core.GetInfoParams;
import com.garletra.android.framework.types.TmException;

public interface ITmTS
{
  GetInfoOut TSGetTokenInfo()
    throws TmException;

  GetUIOut TSGetTokenUI()
    throws TmException;

  void TSEnroll(String userId, String url)
    throws TmException;

  String TSIdentify(final GetInfoParams params)
    throws TmException;

  Bundle TSGetAttestationKeys();

  byte[] TSGetEncPin();
}
