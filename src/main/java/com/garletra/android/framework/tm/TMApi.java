package com.garletra.android.framework.tm;

import android.content.Context;

import com.garletra.android.framework.api.DsmApi;
import com.garletra.android.framework.types.JsonObjectAdapter;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class TMApi implements ITMApi {

	// Members
	private Context mContext; // Application context
	private ITokenModule mTokenModule; // The token library

	// Constructor
	public TMApi(ITokenModule module) {
		// mContext stays null with this constructor.
		mTokenModule = module;
	}

	public TMApi(ITokenModule module, Context context) {
		mContext = context;
		mTokenModule = module;
	}

	//
	// Process a DSM request to authenticator-independent commands and
	// operate them on the local authenticators.
	//
	@Override
	public String process(String request) throws TmException {
		Logger.d("LOCAL_ASM_JSON_MSG", request);
		Gson gson = JsonObjectAdapter.GsonBuilder().create();
		DsmApi dsm = gson.fromJson(request, DsmApi.class);

		// An empty or null request gives a null dsm, so this throws NullPointerException rather
		// than TmException.
		if (dsm.Op == null) // Gson reads an op outside DsmApi.OpType as null
			throw new TmException(TmError.Error.NOT_SUPPORTED, "TMApi.process(Unsupported operation type) " + request);
		switch (dsm.Op) {
			case GetInfo: // Get info on the local authenticators
				// The cast needs getInfo to serialize to a JSON object, otherwise it throws
				// ClassCastException.
				dsm.Out = (JsonObject)gson.toJsonTree(mTokenModule.getInfo());
				dsm.Result = DsmApi.ResultType.Success;
				break;
			case GetLogs: // Get the logs
				dsm.Out = (JsonObject)gson.toJsonTree(mTokenModule.getLogs());
				dsm.Result = DsmApi.ResultType.Success;
				break;
			default: // The command type is not supported
				// Result is set only for supported ops; anything else ends here with the op name
				// in the message.
				throw new TmException(TmError.Error.NOT_SUPPORTED, "TMApi.process(Unsupported operation type) " + dsm.Op);
		}

		String response = gson.toJson(dsm);
		Logger.d("LOCAL_ASM_JSON_MSG", response);

		return response;
	}

	//
	// Create the API object for the token with the given id.
	//
	@Override
	public ITokenApi token(String tuid) throws TmException {
		// The TokenApi wraps whatever token the module returns for this id.
		return new TokenApi(mTokenModule.token(tuid));
	}

	//
	// Get the APIs of all the tokens.
	//
	@Override
	public List<ITokenApi> tokens() {
		List<IToken> tokens = mTokenModule.tokens();
		List<ITokenApi> tokenApis = new ArrayList<>();
		for (IToken token : tokens) {
			tokenApis.add(new TokenApi(token));
		}
		return tokenApis;
	}
}
