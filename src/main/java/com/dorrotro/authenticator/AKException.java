package com.dorrotro.authenticator;

/**
 * Failure of an authenticator kernel operation.
 */
public class AKException extends Exception {

    private static final long serialVersionUID = 1L;

    public AKException(String message) {
        super(message);
    }
}
