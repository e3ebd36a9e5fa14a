/*
 * Wraps a TmError.Error in a checked exception whose message is the error's text, and error()
 * returns the constant.
 */
package com.garletra.android.framework.types;

public class TmException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private TmError.Error mError;
	
	public TmException(TmError.Error error) {
		super(error.text());
		mError = error;
	}

	public TmException(TmError.Error error, String message) {
		// For example, FAILURE with "timeout" gives "Failure (timeout)", and a null message gives
		// just "Failure".
		super(error.text() + (message != null ? " (" + message + ")" : ""));
		mError = error;
	}
	
	public TmError.Error error() { return mError; }
}
