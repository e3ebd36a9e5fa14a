package com.garletra.android.framework.tm;

import com.garletra.android.framework.api.DsmGetInfoOut;
import com.garletra.android.framework.api.DsmGetLogsOut;
import com.garletra.android.framework.types.TmException;

import java.util.List;

//
// Interface of a token library: the tokens it holds and its own info and logs.
//
public interface ITokenModule {
  DsmGetInfoOut getInfo();
  DsmGetLogsOut getLogs();
  IToken token(String tuid) throws TmException;
  List<IToken> tokens();
}
