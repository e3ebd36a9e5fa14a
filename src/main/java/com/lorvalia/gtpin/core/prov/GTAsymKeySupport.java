/*
 * Builds signed JWS strings for a key registration step and a later authentication step, carrying
 * the generated key's public JWK and encoded key id between them in a caller's Bundle.
 * Registration makes an inner JWS whose header holds an RSA public key built from GTActivity
 * values and whose claims hold the challenge, user id, an origin hash and an optional TLS session
 * hash, signs it with key id 57, then wraps it as the "pub" claim of an outer JWS signed with the
 * attestation key id from the Bundle. Authentication reads the JWK and key id back and signs the
 * same claims with that key. Signing goes through GTRSASSASigner, and RS256 is the only accepted
 * algorithm.
 */
package com.lorvalia.gtpin.core.prov;

import android.os.Bundle;
import android.util.Base64;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTActivity;
import com.lorvalia.gtpin.GTCore;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWK;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.RSAKey;
import com.nimbusds.jose.Use;
import com.nimbusds.jose.util.Base64URL;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import net.minidev.json.JSONObject;

/**
 * Builds signed JWS data for registration and authentication with keys held by GTRSASSASigner.
 */
public class GTAsymKeySupport {

	private final static String TAG = GTAsymKeySupport.class.getSimpleName();

	/**
	 * Bundle keys under which registration stores genPubJwk and privKey and authentication reads
	 * them back.
	 */
	public final static String PUB_KEY = "PUB_KEY";
	public final static String PRIV_KEY = "PRIV_KEY";
	/**
	 * Bundle key holding the attestation key id read at registration.
	 */
	public final static String PRIKEY_FILEID = "PRIKEY_FID";

	private String userId;
	private String origin;
	private String challenge;
    private String algorithm;
	private String keyId;
	/**
	 * Holds only the URL-safe Base64 encoding of the 4-byte key id, not key material; for 57 it is
	 * AAAAOQ==.
	 */
	private String privKey;
	/**
	 * Base64 TLS session data; when null or empty the tsh claim is left out.
	 */
	private String tokenBinding;
	
	// fields of KeyPair
	private String genPubJwk;
	/**
	 * 0 means no key id is known yet.
	 */
	private int genKeyId = 0;
	
	/**
	 * 0 means registration produces no JWS and returns null.
	 */
	private int attestKeyFileId = 0;

	public GTAsymKeySupport(String userId, String origin,
                            String keyId, String challenge, String algorithm, String tlsSessionHash) {
		this.userId = userId;
		this.origin = origin;
		this.keyId = keyId;
		this.challenge = challenge;
        this.algorithm = algorithm; 
		this.tokenBinding = tlsSessionHash;
	}

	/**
	 * Wraps the PayloadJWS into a JWS signed with the attestation key.
	 * @return the serialized JWS, or null if no attestation key is set
	 * @throws NoSuchAlgorithmException
	 */
	private String createJWSWithAttestationKey() throws NoSuchAlgorithmException {
		Logger.d(TAG, "start createJWSWithAttestationKey() ...");

		String jwsString = null;
		
		// Without an attestation key id nothing is signed; getKeyRegistrationData still stores
		// whatever genPubJwk and privKey hold, null if never generated.
		if (attestKeyFileId != 0) {
			// PayloadJWS
			String regDataJWS = createJWSWithGeneratedKey();
			
			if (regDataJWS != null) {
				// construct payload
				JSONObject claims = new JSONObject();
				// The whole serialized inner JWS becomes the single "pub" claim, so the outer
				// signature covers the inner JWS string.
				claims.put("pub", regDataJWS);
				Payload payload = new Payload(claims);

				// create header
				JWSHeader jwsHeader = new JWSHeader(JWSAlgorithm.RS256);
				// The kid is the keyId given to the constructor, not genKeyId.
				jwsHeader.setKeyID(keyId);

				JWSObject jwsObject = new JWSObject(jwsHeader, payload);
				
				GTRSASSASigner signer = new GTRSASSASigner(attestKeyFileId);

				try {
					Logger.d(TAG, " in createJWSWithAttestationKey(), sign regDataJWS with GTRSASSASigner(mAttestPriveteKeyFileID) ...");
					jwsObject.sign(signer);
					
	            	jwsString = jwsObject.serialize();
				} catch (JOSEException e) {
					// A signing failure is only logged, so null is returned.
					Logger.e(TAG, e);
				}
			}
		}
		return jwsString;
	}

	/**
	 * 
	 * PayloadJWS
	 * @return the serialized JWS, or null if signing failed
	 * @throws NoSuchAlgorithmException
	 */
	private String createJWSWithGeneratedKey() throws NoSuchAlgorithmException {
		Logger.d(TAG, "start createJWSWithGeneratedKey() ...");

		String jwsString = null;
		
		// only RS256 is supported
		if (!algorithm.equals("RS256"))
			throw new NoSuchAlgorithmException("Only RS256 in SDEncrypter for now !!");

		JWSAlgorithm jwsAlgorithm = JWSAlgorithm.RS256;
		JWSHeader jwsHeader = new JWSHeader(jwsAlgorithm);
		
		RSAKey rsaPublicJwk;

		// Both are set only after an earlier generation or an auth load on this instance, so a
		// second registration call on the same object throws here.
		if (genPubJwk != null && genKeyId != 0)
			throw new NoSuchAlgorithmException("mGenPubJWK not supposed to be null (not really a NoSuchAlgorithmException) !!");

		Logger.d(TAG, " mGenPubJWK == null, supposed to generate RSA Keypair() ...");

		if (!algorithm.equals("RS256"))
			throw new NoSuchAlgorithmException("Only RS256 in SDEncrypter for now !!");

		// add publicKey to JWS Header
		Base64URL modulus = Base64URL.encode(GTActivity.pubKeyN);
		Base64URL exponent = Base64URL.encode(GTActivity.pubKeyE);
		rsaPublicJwk = new RSAKey(modulus, exponent, Use.SIGNATURE, null, "a");
		// The JSON form is kept so getKeyRegistrationData can hand it to the caller for the auth
		// step.
		genPubJwk = rsaPublicJwk.toJSONString();
		genKeyId = 57;
		
		// Big-endian 4 bytes: 57 becomes 00 00 00 39, which URL-safe Base64 encodes as AAAAOQ==;
		// getSignedDataInAuth reverses this to recover 57.
		byte[] keyid_bytes = ByteBuffer.allocate(4).putInt(genKeyId).array();
		privKey = Base64.encodeToString(keyid_bytes, Base64.URL_SAFE);

		jwsHeader.setJWK(rsaPublicJwk);
		
		JSONObject claims = new JSONObject();
		claims.put("chl", challenge);
		claims.put("uid", userId);
		Logger.i(TAG, "in createJWSWithGeneratedKey(), challenge= " + challenge);
		Logger.i(TAG, "in createJWSWithGeneratedKey(), userid= " + userId);
		try {
			// hash the origin using sha256
			byte[] orh = GTCryptoModule.sha256(origin.getBytes("US-ASCII"));
			Base64URL orhEncoded = Base64URL.encode(orh);
			claims.put("orh", orhEncoded);

			Logger.i(TAG, "in createJWSWithGeneratedKey(), orh=encodedURL= " + orhEncoded);

			if(tokenBinding != null && tokenBinding.length() > 0) {
				// hash the decoded tls session data using sha256
				byte[] tlsSessionBytes = Base64.decode(tokenBinding, Base64.DEFAULT);
				byte[] tlsSessionHash = GTCryptoModule.sha256(tlsSessionBytes);
				Base64URL tlsSessionEncoded = Base64URL.encode(tlsSessionHash);

				claims.put("tsh", tlsSessionEncoded);
			}
		} catch (UnsupportedEncodingException e) {
			Logger.e(TAG, e);
		}

		Payload payload = new Payload(claims);

		JWSObject jwsObject = new JWSObject(jwsHeader, payload);

		// Only RS256 gets past the earlier checks, so this branch always runs and the JWS is
		// always signed before serialize.
		if (algorithm.equals("RS256") || algorithm.equals("RS512"))
		{
			try {
				// Signs with key id 57, the same value just stored in genKeyId and encoded into
				// privKey.
				GTRSASSASigner signer = new GTRSASSASigner(57);
				Logger.d(TAG, " in createJWSWithGeneratedKey(), sign pubDataJWS with GTRSASSASigner(rsaPrivateKeyFileID) ...");
				jwsObject.sign(signer);
			} catch (JOSEException e) {
				Logger.e(TAG, e);
				// Returning null here makes createJWSWithAttestationKey skip its own signature and
				// return null too.
				return null;
			}
		}
		
		jwsString = jwsObject.serialize();
		return jwsString;
	}
	

	/**
	 * 
	 * PayloadJWS
	 * @return the serialized JWS, or null if signing failed
	 * @throws NoSuchAlgorithmException
	 */
	private String createJWSWithGeneratedKeyInAuth() throws NoSuchAlgorithmException {
		int signKeyId = 0;
		Logger.d(TAG, "start createJWSWithGeneratedKeyInAuth() ...");

		String jwsString = null;
		
		// only RS256 is supported
		if (!algorithm.equals("RS256"))
			throw new NoSuchAlgorithmException("Only RS256 in SDEncrypter for now !!");

		JWSAlgorithm jwsAlgorithm = JWSAlgorithm.RS256;
		JWSHeader jwsHeader = new JWSHeader(jwsAlgorithm);
		
		JWK rsaPublicJwk = null;
		try {
			// If parsing or key id decoding throws, the error is only logged and the JWS is built
			// with a null JWK and signKeyId left at 0.
			rsaPublicJwk = JWK.parse(genPubJwk);

			// getSignedDataInAuth already fills genKeyId, so this decode runs only when that left
			// it at 0.
			if (genKeyId == 0) {
				byte[] keyIdBytes = Base64.decode(privKey.getBytes(), Base64.URL_SAFE);
				
				String keyidHex = GTCore.bytesToHex(keyIdBytes);
				genKeyId = Integer.parseInt(keyidHex, 16);	
			}
			signKeyId = genKeyId;
		} catch (Exception e) {
			Logger.e(TAG, e);
		}

		jwsHeader.setJWK(rsaPublicJwk);
		
		JSONObject claims = new JSONObject();
		claims.put("chl", challenge);
		claims.put("uid", userId);
		Logger.i(TAG, "in createJWSWithGeneratedKeyInAuth(), challenge= " + challenge);
		Logger.i(TAG, "in createJWSWithGeneratedKeyInAuth(), userid= " + userId);
		try {
			// hash the origin using sha256
			byte[] orh = GTCryptoModule.sha256(origin.getBytes("US-ASCII"));
			Base64URL orhEncoded = Base64URL.encode(orh);
			claims.put("orh", orhEncoded);
			Logger.i(TAG, "in createJWSWithGeneratedKeyInAuth(), orh=encodedURL= " + orhEncoded);
			
			if(tokenBinding != null && tokenBinding.length() > 0) {
				// hash the decoded tls session data using sha256
				byte[] tlsSessionBytes = Base64.decode(tokenBinding, Base64.DEFAULT);
				byte[] tlsSessionHash = GTCryptoModule.sha256(tlsSessionBytes);
				Base64URL tlsSessionEncoded = Base64URL.encode(tlsSessionHash);

				claims.put("tsh", tlsSessionEncoded);
				// tch is added only together with tsh, so it appears just when TLS session data
				// was given.
				claims.put("tch", "3");
			}
		} catch (UnsupportedEncodingException e) {
			Logger.e(TAG, e);
		}

		Payload payload = new Payload(claims);

		JWSObject jwsObject = new JWSObject(jwsHeader, payload);

		// As in registration, only RS256 reaches here, so signing always happens and a failure
		// returns null.
		if (algorithm.equals("RS256") || algorithm.equals("RS512"))
		{
			try {
				GTRSASSASigner signer = new GTRSASSASigner(signKeyId);
				Logger.d(TAG, " in createJWSWithGeneratedKeyInAuth(), sign pubDataJWS with GTRSASSASigner(rsaPrivateKeyFileID) ...");
				jwsObject.sign(signer);
			} catch (JOSEException e) {
				Logger.e(TAG, e);
				return null;
			}
		}
		
		jwsString = jwsObject.serialize();
		return jwsString;
	}
	
	/**
	 * Register
	 * @param extras holds the attestation key file id; receives the public JWK and key id
	 * @return the signed registration data, or null
	 * @throws NoSuchAlgorithmException
	 */
	public String getKeyRegistrationData(Bundle extras) throws NoSuchAlgorithmException{
		String signedRegistrationData = null;
		// A null Bundle returns null and stores no key data.
		if (extras != null) {
			attestKeyFileId = extras.getInt(PRIKEY_FILEID);

			signedRegistrationData = createJWSWithAttestationKey();
			// Written after signing so getSignedDataInAuth can read the same JWK and key id back
			// under these keys.
			extras.putString(PUB_KEY, genPubJwk);
			extras.putString(PRIV_KEY, privKey);

		}
		return signedRegistrationData;
	}

	/**
	 * Auth
	 * @param extras holds the public JWK and key id stored at registration
	 * @return the signed data, or null
	 */
	public String getSignedDataInAuth(Bundle extras) throws NoSuchAlgorithmException{
		Logger.d(TAG, "Start getSignedData ...");
		String signedData = null;

		genPubJwk = extras.getString(PUB_KEY);
		privKey = extras.getString(PRIV_KEY);

		// AAAAOQ== decodes to 00 00 00 39, hex 00000039, parsed base 16 to 57. This is outside any
		// try, so a missing PRIV_KEY or a key id whose hex exceeds 7fffffff throws out of this
		// method.
		byte[] keyIdBytes = Base64.decode(privKey, Base64.URL_SAFE);
		String keyidHex = GTCore.bytesToHex(keyIdBytes);
		genKeyId = Integer.parseInt(keyidHex, 16);

		// A missing JWK or a key id of 0 logs an error and returns null without signing.
		if (genPubJwk != null && genKeyId != 0) {
			signedData = createJWSWithGeneratedKeyInAuth();
		} else {
			Logger.e(TAG, "in getSignedDataInAuth(), mGenPubJWK not supposed to be null !!");
		}
		Logger.d(TAG, "return signedData=\n" + signedData);

		return signedData;
	}
}
