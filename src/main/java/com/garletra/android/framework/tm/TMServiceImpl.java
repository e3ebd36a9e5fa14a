/*
 * Binder-side adapter that reads a JSON request from a Bundle, hands it to an ITMApi and writes
 * the reply back into the same Bundle. Each call returns SUCCESS, or the error code carried by a
 * TmException. Callers must therefore check the returned int before reading OUT_PARAM.
 */
package com.garletra.android.framework.tm;

import android.os.Bundle;

import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;

import java.util.List;

// AIDL stub implementation of the TM service
public class TMServiceImpl extends ITMService.Stub {
    // Constants
    private static final String TAG = TMServiceImpl.class.getSimpleName();
    /**
     * Status returned when no TmException occurred; every other value returned here comes from
     * TmError codes.
     */
    private static final int SUCCESS = 0;

    /**
     * Bundle keys: the request is read from IN_PARAM, and the response is stored under OUT_PARAM
     * in the caller's own Bundle.
     */
    public static final String IN_PARAM = "IN_PARAM";
    public static final String OUT_PARAM = "OUT_PARAM";

    // Members
    private ITMApi mTMApi; // The TM API

    // Constructor
    public TMServiceImpl(ITMApi tm) {
        mTMApi = tm;
    }

    //
    // Process a DSM request to authenticator-independent commands and
    // operate them on the local authenticators.
    //
	@Override
	public int processTM(Bundle params) {
        int result = SUCCESS;
        try {
            String req = params.getString(IN_PARAM);
            Logger.d("ASM_JSON_MSG", req);
            String resp = mTMApi.process(req);
            // Skipped when process throws, so on failure OUT_PARAM keeps whatever the Bundle
            // already held.
            params.putString(OUT_PARAM, resp);
            Logger.d("ASM_JSON_MSG", resp);
        }
        catch (TmException e) {
            Logger.e(TAG, "DsmServiceImpl.processTM exception: " + e.getMessage());
            // Converts the exception into a status code instead of rethrowing it, so errors reach
            // the caller only as the return value.
            result = e.error().code();
        }
        return result;
	}

    //
    // Process a request directed to a given authenticator
    //
	@Override
	public int processToken(String tuid, Bundle params) {
        int result = SUCCESS;
        try {
            String req = params.getString(IN_PARAM);
            // The token is resolved on every call; a TmException from this lookup, or from
            // processing, returns its code and leaves OUT_PARAM unset.
            ITokenApi token = mTMApi.token(tuid);
            String resp = token.process(req);
            params.putString(OUT_PARAM, resp);
        }
        catch (TmException e) {
            Logger.e(TAG, "DsmServiceImpl.processToken exception: " + e.getMessage());
            result = e.error().code();
        }
        return result;
	}

    @Override
    public int tokens(List<String> tuids) {
        Logger.i(TAG, "tokens");
        // A null list is rejected with an unchecked exception, not with an error code.
        if (tuids == null) {
            throw new IllegalArgumentException("Unexpected null list.");
        }
        int result = SUCCESS;
        try {
            List<ITokenApi> tokens = mTMApi.tokens();
            for (ITokenApi token: tokens) {
                // Appends to the caller's list without clearing it, so any entries already there
                // stay ahead of the ids.
                tuids.add(token.tuid());
            }
        }
        catch (TmException e) {
            Logger.e(TAG, "DsmServiceImpl.tokens exception: " + e.getMessage());
            result = e.error().code();
        }
        return result;
    }
}
