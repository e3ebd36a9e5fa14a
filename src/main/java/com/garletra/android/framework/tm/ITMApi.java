/*
 * Entry point for TM requests: whole-request JSON processing, plus lookup of per-token APIs by id
 * or all together.
 */
package com.garletra.android.framework.tm;

import com.garletra.android.framework.types.TmException;

import java.util.List;

//
// Interface for the TM API.
//
public interface ITMApi {
  String process(String asmRequest) throws TmException;
  ITokenApi token(String tuid) throws TmException;
  List<ITokenApi> tokens() throws TmException;
}
