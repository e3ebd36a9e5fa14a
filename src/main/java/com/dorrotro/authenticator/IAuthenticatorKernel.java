package com.dorrotro.authenticator;

/**
 * An authenticator kernel: makes the token's key pair and the registration response for a
 * server. Implementations are loaded by class name (GetInfoOut.Attestation.AkClassName) through
 * a public constructor taking (String dbFilePath, Context context, byte[] encPin).
 */
public interface IAuthenticatorKernel {

    /**
     * Result of register: the response for the server and the new key pair.
     */
    public static class RegisterData {
        public String mRegResponse;
        // Private key as the database stores it
        public String mPrivKey;
        public String mPubKey;
    }

    /**
     * Registers the token with a server. TmCore passes "" for aAttestationCert and aKeyHandle.
     *
     * @return the registration data, or null if none could be made
     */
    RegisterData register(String aAttestationPrivKey, String aAttestationCert, String aTokenId,
            String aPin, String aTAID, String aKeyHandle, String aChallenge, String aOrigin,
            String aUserID, String aSuite, String aAttestationPass) throws AKException;
}
