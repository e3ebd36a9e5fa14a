package com.garletra.android.framework.tm.core.inf;

import android.os.Bundle;

import com.garletra.android.framework.api.GetInfoOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.tm.core.GetInfoParams;
import com.garletra.android.framework.types.TmException;

public abstract interface ITmTS
{
  public abstract GetInfoOut TSGetTokenInfo()
    throws TmException;

  public abstract GetUIOut TSGetTokenUI()
    throws TmException;

  public abstract void TSEnroll(String userId, String url)
    throws TmException;

  public abstract String TSIdentify(final GetInfoParams params)
    throws TmException;

  /**
   * These two declare no TmException, so implementations cannot throw it as a checked exception
   * here.
   */
  public abstract Bundle TSGetAttestationKeys();

  public abstract byte[] TSGetEncPin();
}
