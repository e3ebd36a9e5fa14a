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
		// tm must be a GTCore; any other ITokenModule throws ClassCastException.
		core=(GTCore)tm;
	}

	@Override
	public String process(String arg0) throws TmException 
	{
		return super.process(arg0);
	}
	@Override
	public ITokenApi token(String arg0) throws TmException 
	{
		// Wraps the core's token together with the core.
		return new GTTokenApi(core, core.token(arg0));
	}

	@Override
	public List<ITokenApi> tokens() 
	{
		List<IToken> listit=core.tokens();
		List<ITokenApi> listita=new ArrayList<>();
		for(IToken iit:listit)
		{
			// As in token(), each wrapper is built together with the core.
			listita.add(new GTTokenApi(core, iit));
		}
		return listita;
		
	}

}
