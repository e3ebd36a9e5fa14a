/*
 * Adapts GTCore to the TMApi token interface. Each token from the core is wrapped in a GTTokenApi
 * together with the core, and process requests go unchanged to TMApi.
 */
package com.lorvalia.gtpin;

import android.content.Context;

import com.garletra.android.framework.tm.IToken;
import com.garletra.android.framework.tm.ITokenApi;
import com.garletra.android.framework.tm.ITokenModule;
import com.garletra.android.framework.tm.TMApi;
import com.garletra.android.framework.types.TmException;

import java.util.ArrayList;
import java.util.List;

public class GTTmApi extends TMApi{
	private GTCore core;

	public GTTmApi(ITokenModule tm, Context context) {
		super(tm, context);
		// The cast means any token module other than GTCore throws ClassCastException here.
		core=(GTCore)tm;
	}

	@Override
	public String process(String request) throws TmException 
	{
		return super.process(request);
	}
	@Override
	public ITokenApi token(String tuid) throws TmException 
	{
		return new GTTokenApi(core, core.token(tuid));
	}

	@Override
	public List<ITokenApi> tokens() 
	{
		// The list order from the core is kept.
		List<IToken> tokens=core.tokens();
		List<ITokenApi> tokenApis=new ArrayList<>();
		for(IToken token:tokens)
		{
			// As in token(), each wrapper is built together with the core.
			tokenApis.add(new GTTokenApi(core, token));
		}
		return tokenApis;
		
	}

}
