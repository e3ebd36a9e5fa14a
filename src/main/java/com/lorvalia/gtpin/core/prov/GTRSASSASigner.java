package com.lorvalia.gtpin.core.prov;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTCore;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSAlgorithmProvider;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.ReadOnlyJWSHeader;
import com.nimbusds.jose.util.Base64URL;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * RSASSA signer ({@link JWSAlgorithm#RS256}). The signature is computed by
 * {@link GTCore} with the private key identified by its file ID.
 */
public class GTRSASSASigner implements JWSAlgorithmProvider, JWSSigner {
	
	/**
	 * The supported JWS algorithms by the RSA provider class.
	 */
	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS;


	/**
	 *  initialize the set
	 */
	static {
		Set<JWSAlgorithm> algs = new HashSet<JWSAlgorithm>();
		algs.add(JWSAlgorithm.RS256);

		SUPPORTED_ALGORITHMS = algs;
	}


	/**
	 * Gets the JWS signer and verifier for the specified RSASSA algorithm.
	 *
	 * @param jwsAlg The JWS algorithm. Must be supported and not
	 *               {@code null}.
	 *
	 * @return The JWS signer or verifier.
	 *
	 * @throws JOSEException If the specified algorithm is
	 *                                   not supported or significant crypto
	 *                                   exception was encountered.
	 */
	protected static Signature getRSASignerAndVerifier(final JWSAlgorithm jwsAlg)
			throws JOSEException {

		if (!jwsAlg.equals(JWSAlgorithm.RS256)) {
			throw new JOSEException("Unsupported RSASSA algorithm, only RS256 for SD Encrypter");
		}
		
		Signature signature = null;
		try {
			signature = Signature.getInstance("SHA256withRSA");
		} catch (NoSuchAlgorithmException e) {
			// Translate exception if the specified algorithm is not
			// supported by the available JCA providers
			throw new JOSEException("Unsupported RSASSA algorithm: "
					+ e.getMessage(), e);
		}

		return signature;
	}

	/**
	 * The log tag.
	 */
	private static final String logTag = GTRSASSASigner.class.getSimpleName();
	private int privateKeyFileId = -1;
	
	public GTRSASSASigner(int privateKeyFileId) 
	{
		super();
		this.privateKeyFileId = privateKeyFileId;
	}
	
	public int getPrivateKeyFileID() {
		return privateKeyFileId;
	}

	/**
	 * Signs the specified JWS header + payload.
	 *
	 * @param header       The JWS header. Must specify a supported
	 *                     RSASSA JWS algorithm. Must not be
	 *                     {@code null}.
	 * @param signingInput The input to sign (the header and payload).
	 *                     The payload must not be {@code null}.
	 *
	 * @return The resulting JWS signature, or {@code null} if the
	 *         signature generation failed.
	 *
	 * @throws JOSEException If the header specified an
	 *                                   unsupported JWS algorithm.
	 */
	@Override
	public Base64URL sign(final ReadOnlyJWSHeader header,
			final byte[] signingInput) throws JOSEException 
	{
		
		byte[] sigout = null;
		JWSAlgorithm jwsAlgorithm = header.getAlgorithm();
		// Check that the JWS algorithm is supported
		
		if (!supportedAlgorithms().contains(jwsAlgorithm)) 
		{
			throw new JOSEException("Algorithm is not supported in GTRSASSASigner!");
		}
		
		
		byte[] sig = new byte[256];
		int[] sigSize = new int[2];
		
		int[] inputDataSize = new int[2];
		inputDataSize[0] = signingInput.length;
		Logger.d(logTag, "sign, signingInput = " + GTCore.bytesToHex(signingInput));
		Logger.d(logTag, "sign, signingInput.length = " + signingInput.length);

		int res = GTCore.getInstance().signData(privateKeyFileId, signingInput, inputDataSize, sig, sigSize);
		if(res==0){
			Logger.d(logTag, "signData returned = "+res);
		    Logger.d(logTag,"signData sigSize[0] ="+sigSize[0]);
		    StringBuilder out = new StringBuilder();
			for(int i = 0; i < sigSize[0]; i++){
				out.append(String.format("%02X:", sig[i]));
		    }	
			Logger.d(logTag, "-signData: " + out.toString());
		    sigout = Arrays.copyOf(sig, sigSize[0]);
		    return  Base64URL.encode(sigout);
		}else{
			Logger.e(logTag, "calling signData() returned ERR : 0x"+Integer.toHexString(res));
		}
		return  null;
	}


	@Override
	public Set<JWSAlgorithm> supportedAlgorithms() {

		return SUPPORTED_ALGORITHMS;
	}
}
