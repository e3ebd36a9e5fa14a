/*
 * Contract each token implementation fulfils: a unique id plus typed operations. TokenApi decodes
 * a JSON request into one of the In types, calls the matching method here and encodes the returned
 * Out type as the response.
 */
package com.garletra.android.framework.tm;

import com.garletra.android.framework.api.AuthenticateIn;
import com.garletra.android.framework.api.AuthenticateOut;
import com.garletra.android.framework.api.DeregisterIn;
import com.garletra.android.framework.api.GetInfoOut;
import com.garletra.android.framework.api.GetRegistrationsIn;
import com.garletra.android.framework.api.GetRegistrationsOut;
import com.garletra.android.framework.api.GetStateIn;
import com.garletra.android.framework.api.GetStateOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.api.RegisterIn;
import com.garletra.android.framework.api.RegisterOut;
import com.garletra.android.framework.api.SetStateIn;
import com.garletra.android.framework.types.TmException;

//
// The token implementation interface.
//
public interface IToken {

  //
  // The token unique id.
  //
  String tuid();

  //
  // Operations.
  //
  AuthenticateOut authenticate(AuthenticateIn authenticateIn) throws TmException;
  /**
   * Returns nothing, so TokenApi still reports Success for this operation without setting an Out.
   */
  void deregister(DeregisterIn deregisterIn) throws TmException;
  GetInfoOut getInfo() throws TmException;
  /**
   * Unlike the other operations, this declares no TmException, so its failures can only be
   * unchecked exceptions.
   */
  GetRegistrationsOut getRegistrations(GetRegistrationsIn getRegistrationsIn);
  GetStateOut getState(GetStateIn getStateIn) throws TmException;
  /**
   * Takes no input; TokenApi ignores any In sent with a GetUI request.
   */
  GetUIOut getUI() throws TmException;
  RegisterOut register(RegisterIn registerIn) throws TmException;
  void setState(SetStateIn setStateIn) throws TmException;
}
