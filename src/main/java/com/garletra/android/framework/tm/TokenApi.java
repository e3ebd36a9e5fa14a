/*
 * Decodes one JSON request for a single token, runs the matching IToken operation and returns the
 * same envelope, re-encoded with Out and a Success result. The envelope's Op string selects the
 * case, In is parsed into that operation's input type, and the returned object becomes Out.
 * Failures leave only as exceptions. A TmException from the token passes through, malformed JSON
 * becomes NOT_SUPPORTED, and a NullPointerException becomes FAILURE.
 */
package com.garletra.android.framework.tm;

import com.garletra.android.framework.api.AuthenticateIn;
import com.garletra.android.framework.api.AuthenticateOut;
import com.garletra.android.framework.api.AuthenticatorApi;
import com.garletra.android.framework.api.DeregisterIn;
import com.garletra.android.framework.api.GetRegistrationsIn;
import com.garletra.android.framework.api.GetRegistrationsOut;
import com.garletra.android.framework.api.GetStateIn;
import com.garletra.android.framework.api.GetStateOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.api.RegisterIn;
import com.garletra.android.framework.api.RegisterOut;
import com.garletra.android.framework.api.SetStateIn;
import com.garletra.android.framework.types.JsonObjectAdapter;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class TokenApi implements ITokenApi {

  // Constants
  private static final String TAG = TokenApi.class.getSimpleName();

  // The token implementation
  private IToken mToken;

  //
  // Wrap a token implementation
  //
  public TokenApi(IToken token) {
    // Every call delegates to this token. A null token surfaces in process as a FAILURE
    // TmException, because mToken.getClass() throws, and in tuid as a NullPointerException.
    mToken = token;
  }

  // Process ASM request
  @Override
  public String process(String asmRequest) throws TmException {
    try {
      Logger.d(TAG, "In: " + asmRequest);
      Logger.d(TAG, "Type: " + mToken.getClass());
      Gson gson = JsonObjectAdapter.GsonBuilder().create();
      AuthenticatorApi asmOp = gson.fromJson(asmRequest, AuthenticatorApi.class);
      // A missing Op, or an empty request that decodes to null, ends in a NullPointerException,
      // which is reported as FAILURE. An Op name outside OpType makes valueOf throw
      // IllegalArgumentException, which no catch below handles.
      switch (AuthenticatorApi.OpType.valueOf(asmOp.Op)) {
        case GetInfo: // Get info on the authenticator
          Logger.d(TAG, "*** got op  GetInfo ***");
          asmOp.Out = (JsonObject)gson.toJsonTree(mToken.getInfo());
          break;
        case Register: // Register
          Logger.d(TAG, "*** got op  Register ***");
          // In is parsed separately for each operation. If the request has no In, fromJson of a
          // null tree yields null, and the token receives a null input.
          RegisterIn registerIn = gson.fromJson(asmOp.In, RegisterIn.class);
          RegisterOut registerOut = mToken.register(registerIn);
          asmOp.Out = (JsonObject)gson.toJsonTree(registerOut);
          break;
        case Authenticate: // Authenticate
          Logger.d(TAG, "*** got op  Authenticate ***");
          AuthenticateIn authenticateIn = gson.fromJson(asmOp.In, AuthenticateIn.class);
          AuthenticateOut authenticateOut = mToken.authenticate(authenticateIn);
          asmOp.Out = (JsonObject)gson.toJsonTree(authenticateOut);
          break;
        case Deregister: // Deregister
          Logger.d(TAG, "*** got op  Deregister ***");
          DeregisterIn deregisterIn = gson.fromJson(asmOp.In, DeregisterIn.class);
          // Deregister and SetState set no Out, so any Out field present in the request is sent
          // back unchanged.
          mToken.deregister(deregisterIn);
          break;
        case GetRegistrations: // Get the registrations
          Logger.d(TAG, "*** got op  GetRegistrations ***");
          GetRegistrationsIn getRegistrationsIn = gson.fromJson(asmOp.In, GetRegistrationsIn.class);
          GetRegistrationsOut getRegistrationsOut = mToken.getRegistrations(getRegistrationsIn);
          asmOp.Out = (JsonObject)gson.toJsonTree(getRegistrationsOut);
          break;
        case SetState: // Set the authenticator's state
          Logger.d(TAG, "*** got op  SetState ***");
          SetStateIn setStateIn = gson.fromJson(asmOp.In, SetStateIn.class);
          mToken.setState(setStateIn);
          break;
        case GetState: // Get the authenticator's state
          Logger.d(TAG, "*** got op  GetState ***");
          GetStateIn getStateIn = gson.fromJson(asmOp.In, GetStateIn.class);
          GetStateOut getStateOut = mToken.getState(getStateIn);
          asmOp.Out = (JsonObject)gson.toJsonTree(getStateOut);
          break;
        case GetUI: // Get the authenticator's user interface
          Logger.d(TAG, "*** got op  GetUI ***");
          GetUIOut getUIOut = mToken.getUI();
          asmOp.Out = (JsonObject)gson.toJsonTree(getUIOut);
          break;
      }
      asmOp.In = null; // Don't echo the input in the response
      // Reached only when the token call returned normally, so a failed operation never produces a
      // Success response.
      asmOp.Result = AuthenticatorApi.ResultType.Success;

      String asmResponse = gson.toJson(asmOp);
      Logger.d(TAG, "Out: " + asmResponse);
      return asmResponse;
    }
    catch (TmException e) {
      Logger.e(TAG, e);
      // Rethrown unchanged after logging, so the token's own error code is what TMServiceImpl
      // returns.
      throw e;
    }
    catch (JsonParseException e) {
      Logger.e(TAG, e);
      // The parser's detail is kept in the log only; the caller gets a fixed message.
      throw new TmException(TmError.Error.NOT_SUPPORTED, "Invalid JSON Request");
    }
    catch (NullPointerException e) {
      Logger.e(TAG, e);
      // String.valueOf uses the exception's toString, so the message carries its class name and
      // any detail text.
      throw new TmException(TmError.Error.FAILURE, String.valueOf(e));
    }
  }

  //
  // Get token's unique id.
  //
  @Override
  public String tuid() {
    return mToken.tuid();
  }
}
