/*
 * Defines the fixed set of result codes. Each enum constant wraps a small value object that pairs
 * a numeric code with a text label, and code() and text() read those two fields back.
 */
package com.garletra.android.framework.types;

public class TmError {

	public enum Error {
		/**
		 * Codes run from 0 to 11 in declaration order. The labels vary in case and spacing (for
		 * example "Service Unavailable" and "NO_MATCH"), so compare by constant or code rather
		 * than by text.
		 */
		SUCCESS			       (new ErrorValue(0,  "Success")),
		FAILURE                (new ErrorValue(1,  "Failure")),
		CANCELED               (new ErrorValue(2,  "Canceled")),
		NOT_SUPPORTED          (new ErrorValue(3,  "Not_supported")),
		BAD_TOKEN	           (new ErrorValue(4,  "Token_Not_Available")),
		NOT_REGISTERED	       (new ErrorValue(5,  "Token_Not_Registered")),
		TRANSACTION_MODIFIED   (new ErrorValue(6,  "Transaction_Modified")),
		NOT_IN_WHITELIST       (new ErrorValue(7,  "Not_In_Whitelist")),
		SERVICE_UNAVAILABLE    (new ErrorValue(8,  "Service Unavailable")),
		NO_MATCH	           (new ErrorValue(9,  "NO_MATCH")),
		UPDATE			       (new ErrorValue(10, "UPDATE")),
		CHANGE_TOKEN		   (new ErrorValue(11, "CHANGE_TOKEN"));

		private ErrorValue mErrorValue;

		private Error(ErrorValue errValue) { mErrorValue = errValue;  }
		
		final public int    code() { return mErrorValue.mCode;        }
		final public String text() { return mErrorValue.mName;        }

	}

	/**
	 * Holds the code and label pair that each Error constant wraps; Error reads both fields
	 * directly.
	 */
	static class ErrorValue {
		int    mCode;	
		String mName;

		public ErrorValue(int code, String name) { mCode = code; mName = name; }
	}
}
