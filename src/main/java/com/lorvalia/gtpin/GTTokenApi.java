/*
 * Extends TokenApi's JSON request handling with three custom operations, ChangePin, GetDeviceInfo
 * and a guarded SetState, and passes every other request to the superclass. process parses the
 * request into AuthenticatorApi and refuses it unless GTCore reports the FIDO SD card. It then
 * dispatches on the Op string. Custom replies reuse the parsed request object with only Result
 * filled in, serialized back to JSON. The PinDsmToken does the PIN work and supplies tuid, and
 * core supplies the card check and the Android context.
 */
package com.lorvalia.gtpin;

import android.content.Intent;

import com.garletra.android.framework.api.AuthenticatorApi;
import com.garletra.android.framework.api.AuthenticatorApi.ResultType;
import com.garletra.android.framework.api.SetStateIn;
import com.garletra.android.framework.tm.IToken;
import com.garletra.android.framework.tm.TokenApi;
import com.garletra.android.framework.types.JsonObjectAdapter;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;
import com.google.gson.Gson;

/**
 * Token Api handling custom operations, standard ones go to TokenApi
 */

public class GTTokenApi extends TokenApi {
    /**
     * Matched case-sensitively with equals against the request's Op field in process.
     */
    public static final String ACTION_CHANGEPIN = "ChangePin";
    public static final String ACTION_GETDEVICEINFO = "GetDeviceInfo";
    public static final String ACTION_SETSTATE = "SetState";

    private final String tag = GTTokenApi.class.getSimpleName();

    private PinDsmToken pinToken;

    private GTCore core;

    /**
     * token must be a PinDsmToken, or the cast throws ClassCastException. This constructor
     * leaves core null.
     */
    public GTTokenApi(IToken token) {
        super(token);
        pinToken = (PinDsmToken) token;
    }

    /**
     * Constructor used by process: core supplies the SD card check and the context used by
     * GetDeviceInfo. token must be a PinDsmToken.
     */
    public GTTokenApi(GTCore pcore, IToken token) {
        super(token);
        pinToken = (PinDsmToken) token;
        core = pcore;
    }


    @Override
    public String process(String pstInParam) throws TmException {

        Logger.d(tag, "inside process(), InParam: " + pstInParam);

        Gson l_gson = JsonObjectAdapter.GsonBuilder().create();
        String pstJsonReply;

        try {
            AuthenticatorApi l_api = l_gson.fromJson(pstInParam, AuthenticatorApi.class);
            String pstMethod = l_api.Op;

            // if no SD card present, return custom error
            if (!core.ismFIDOSDCardPresent()) {
                // No SDCard present, RASE EXCEPTION
                GTFIDOApp.closeApp();

                // Thrown inside the try, so the TmException catch below logs it and rethrows it
                // unchanged instead of turning it into NOT_SUPPORTED. The app is closed before the
                // throw.
                throw new TmException(TmError.Error.BAD_TOKEN,
                        "No FIDO SD Card present !");
            }

            // The card check runs before dispatch, so every operation, including those handed to
            // super, fails with BAD_TOKEN when the card is missing. A null Op throws
            // NullPointerException here and ends as NOT_SUPPORTED.
            if (pstMethod.equals(ACTION_CHANGEPIN)) {

                Logger.d(tag, "called custom (CHANGEPIN) operation");
                // changePin's boolean maps to Success or Failure, and the reply is returned
                // normally in both cases.
                if (pinToken.changePin()) {
                    l_api.Result = AuthenticatorApi.ResultType.Success;
                } else {
                    l_api.Result = AuthenticatorApi.ResultType.Failure;
                }

                pstJsonReply = l_gson.toJson(l_api);

            } else if (pstMethod.equals(ACTION_SETSTATE)) {
                Logger.d(tag, "called SETSTATE operation");

                // If State or its Value is missing from the In payload, the dereference below
                // throws and the generic catch reports NOT_SUPPORTED.
                SetStateIn l_setStateIn = l_gson
                        .fromJson(l_api.In, SetStateIn.class);

                String l_stateValue = l_setStateIn.State.Value;

                // Only the exact lower-case value yes takes the custom path, because compareTo is
                // case-sensitive; Yes or any other value goes to super.process.
                if (l_stateValue.compareTo("yes") == 0) {
                    Logger.d(tag, "called SETSTATE operation, Enabled is yes, will check SDCard present ...");

                    // The card is checked again at the moment of enabling. On failure the reply
                    // carries Failure instead of throwing.
                    if (!core.ismFIDOSDCardPresent()) {
                        Logger.e(tag, "mGTCore.ismSDCardPresent() is false, cannot mark SetState to true ...");

                        l_api.Result = AuthenticatorApi.ResultType.Failure;
                    } else {
                        // SDCard present, do setState
                        Logger.d(tag, "mGTCore.ismSDCardPresent() is OK, will mark SetState to true ...");
                        pinToken.setState(l_gson.fromJson(l_api.In, SetStateIn.class));
                        l_api.Result = AuthenticatorApi.ResultType.Success;
                    }
                    pstJsonReply = l_gson.toJson(l_api);
                } else {
                    // treat like standard operation, call super
                    Logger.d(tag, "called SETSTATE operation, Enabled is NOT yes ...");
                    // super receives the original raw JSON, not the parsed object, and builds its
                    // own reply.
                    pstJsonReply = super.process(pstInParam);
                }

            } else if (pstMethod.equals(ACTION_GETDEVICEINFO)) {
                Logger.d(tag, "called GETDEVICEINFO operation");

                // The reply reports Success as soon as the activity is requested, without waiting
                // for it to show.
                Intent intent = new Intent(core.getmContext(), GTDevInfoActivity.class);
                // started from a context that may not be an activity, so a new task is needed
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                core.getmContext().startActivity(intent);

                l_api.Result = AuthenticatorApi.ResultType.Success;

                pstJsonReply = l_gson.toJson(l_api);

            } else {
                // treat like standard operation, call super
                Logger.d(tag, "called standard operation");
                pstJsonReply = super.process(pstInParam);

            }

            return pstJsonReply;
        } catch (TmException ex) {
            Logger.e(tag, "Got TmException! -- \n" + ex);
            throw ex;
        } catch (Exception ex) {
            // Any other failure, such as malformed JSON or a null field dereferenced above, is
            // replaced by a NOT_SUPPORTED TmException. The original exception is only logged, not
            // attached.
            Logger.e(tag, "Got exception ! -- \n" + ex);
            throw new TmException(TmError.Error.NOT_SUPPORTED,
                    "Invalid JSON Request(in GTTokenApi)");
        }

    }

    @Override
    public String tuid() {
        return pinToken.tuid();
    }

}
