package com.garletra.android.framework.tm;

import com.garletra.android.framework.types.TmException;

//
// Interface for the API of one token.
//
public interface ITokenApi {
  /**
   * Takes a JSON request for the token and returns the JSON response string.
   */
  String process(String asmRequest) throws TmException;
  String tuid();
}
