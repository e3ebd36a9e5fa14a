/*
 * Protects a seed under a PIN and recovers it, and adds hashing, hex and key helpers that rely on
 * GTCore's SD-card functions. EncryptViaPIN turns the PIN bytes into chars, UTF-8 encodes them and
 * picks 16 of the resulting bytes as an AES key. It then writes the salt, the SHA-1 of the plain
 * seed and the AES ciphertext into one blob. DecryptViaPIN splits that blob at the same offsets,
 * rebuilds the key from the PIN, decrypts, and accepts the seed only if its SHA-1 matches the
 * stored digest. The salt comes from getRandomNumber unless mIsDebugMode is set, and getKey
 * fetches the database key through GTCore once into a static cache.
 */
package com.lorvalia.gtpin.core.prov;

import android.content.Context;

import com.garletra.android.framework.tm.core.inf.ICryptoModule;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import static com.garletra.android.framework.types.TmError.Error.FAILURE;
import static com.garletra.android.framework.types.TmError.Error.NOT_REGISTERED;

public class GTCryptoModule implements ICryptoModule {
	private static final String logTag = GTCryptoModule.class.getSimpleName();
	/**
	 * Number of salt bytes at the start of every protected blob.
	 */
	private static final int PKCS5_SALT_LENGTH = 8;
	/**
	 * Byte length of a SHA-1 digest; the blob reserves exactly this many bytes right after the
	 * salt.
	 */
	private static final int SHA1_DIGESTLENGTH = 20;
	/**
	 * When true, logData and the hex dumps of PINs, keys and seeds are written, and EncryptViaPIN
	 * uses an all-zero salt; it starts false.
	 */
	protected boolean mIsDebugMode = false;

	private Context context;
	
	/**
	 * Static, so the key fetched by getKey is shared by every instance for the life of the
	 * process; it stays null until a fetch succeeds.
	 */
	private static byte[] cachedDbKey = null;
	
	public GTCryptoModule(Context context){
		this.context = context;
		Logger.i( logTag, " GTCryptoModule :::: mContext ===="+this.context);
	}


	/**
	 * Writes a named buffer to the verbose log only when mIsDebugMode is true, and otherwise does
	 * nothing.
	 */
	private void logData(String dataName, byte[] data) {
		if (mIsDebugMode)
			Logger.v(logTag + "-Data", dataName, data);
	}

	/**
	 * Casts each byte to a char, which sign-extends: byte 0x31 becomes '1' (U+0031), but byte 0xE9
	 * (-23) becomes U+FFE9, which the later UTF-8 step encodes as the three bytes EF BF A9. Null
	 * in gives null out.
	 */
	public static char[] bytesToChars(byte[] bytes) {
		if (bytes != null) {
			char[] chars = new char[bytes.length];

			for (int i = 0; i < bytes.length; i++) {
				chars[i] = (char) bytes[i];
			}

			return chars;
		} else {
			return null;
		}
	}

	/**
	 * Appends every byte to the given stream, creating one when it is null, and returns that same
	 * stream; a null byte array leaves the stream untouched, so a null stream then stays null.
	 */
	public static ByteArrayOutputStream bytesToStream(byte[] bytes,
			ByteArrayOutputStream stream) {
		if (bytes != null) {
			if (stream == null) {
				stream = new ByteArrayOutputStream();
			}
			for (int i = 0; i < bytes.length; i++) {
				stream.write(bytes[i]);
			}
		}
		return stream;
	}


	/**
	 * Always throws NoSuchAlgorithmException whatever the curve, so no EC pair is produced.
	 */
	public static KeyPair generateECCKeyPair(String curve)
			throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException();
	}

	/**
	 * Builds a fresh 2048-bit RSA pair from the default JCA provider on every call.
	 */
	public static KeyPair generateRSAKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.genKeyPair();
	}

	/**
	 * Builds a string of exactly length chars in which each entry of array is added to 'a', e.g.
	 * {0, 2, 25} with length 3 gives "acz". If array has fewer entries, the remaining chars stay
	 * NUL, and array must not have more than length entries.
	 */
	public static String getDrowssap(int[] array, int length) {
		char[] dp = new char[length];
		int pos = 0;
		for (int i : array) {
			dp[pos++] = (char) ((char) i + 'a');
		}
		return String.valueOf(dp);
	}

	/*
	 * Hashes the data with the SHA-256 hash algorithm.
	 */
	public static byte[] sha256(byte[] data) {
		// Returns the 32-byte digest, or null when SHA-256 is unavailable, so callers must handle
		// null.
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
			digest.update(data);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(logTag, e);
			return null;
		}
		return digest.digest();
	}

	/**
	 * A bad or short input and any cipher failure give FAILURE. A decrypt that succeeds but whose
	 * SHA-1 differs from the stored digest gives NOT_REGISTERED. A wrong PIN can surface as
	 * either, depending on whether the cipher rejects the output first.
	 */
	@Override
	public byte[] DecryptViaPIN(byte[] pin, byte[] protectedBlob) throws TmException {
		/*
		 * 1. Decrypt the protected blob and get the seed. 2. Digest the
		 * seed. 3. Compare this digest with the stored digest value. 4.
		 * If they match, return the seed.
		 */
		MessageDigest messageDigest = null;
		byte[] decryptedSeed;
		Cipher cipher = null;


		Logger.d(logTag, "GT DecryptViaPIN:");
		if (mIsDebugMode)
			Logger.d(logTag, "GT DecryptViaPIN, pin="+ GTCore.bytesToHex(pin));
	    logData("PIN", pin);
		logData("Protected Blob", protectedBlob);

		if (pin == null || protectedBlob == null) {
			Logger.e(logTag, "DecryptViaPIN. Bad parameter");
			throw new TmException(FAILURE, "DecryptViaPIN. Bad parameter");
		}
		// Only the salt prefix is checked here; the full minimum length is enforced after the key
		// is built.
		if (protectedBlob.length < PKCS5_SALT_LENGTH) {
			Logger.e(logTag, "DecryptViaPIN. "
					+ "encryptedSeed length less than PKCS5_SALT_LENGTH: "
					+ PKCS5_SALT_LENGTH);
			throw new TmException(FAILURE,"DecryptViaPIN. "+ "encryptedSeed length less than PKCS5_SALT_LENGTH: "+ PKCS5_SALT_LENGTH);
		}

		// The blob is read as salt at offsets 0 to 7, the stored SHA-1 at 8 to 27 and the
		// ciphertext from 28 on, the layout EncryptViaPIN writes.
		byte[] salt = new byte[PKCS5_SALT_LENGTH];

		for (int i = 0; i < PKCS5_SALT_LENGTH; i++) {
			salt[i] = protectedBlob[i];
		}

		logData("Salt in DecryptViaPIN", salt);

		char[] pinCharArray = bytesToChars(pin);

		logData("Not calling hmacSha256 anymore, the pin is (in dec):", pin);
		Charset charset = Charset.forName("UTF-8");
		// The PIN goes from byte to char to UTF-8 exactly as in EncryptViaPIN; any difference
		// between the two paths would make stored blobs undecryptable.
		byte[] pinCharArrayBytes = charset.encode(CharBuffer.wrap(pinCharArray)).array();

		StringBuilder out = new StringBuilder();
		if(mIsDebugMode){
			for(int i = 0; i < pinCharArrayBytes.length; i++){
				out.append(String.format("%02X:", pinCharArrayBytes[i]));
			}
			Logger.d(logTag, "-DecryptViaPIN pinCharBytes= " + out.toString());	
		}
		// 16-byte key from every second PIN byte, wrapping around
		byte[] pinCharArrayBytes16 = new byte[16];
		// With a 6-byte encoded array, indices 0,2,4,6,8,... reduce to 0,2,4,0,2,4,..., so the key
		// repeats every three bytes; with 32 or more bytes nothing wraps and the key is bytes
		// 0,2,...,30.
		for(int i=0; i<pinCharArrayBytes16.length; i++){
			int ii = i*2;
			while(ii>=pinCharArrayBytes.length)
				ii = ii-pinCharArrayBytes.length;
			pinCharArrayBytes16[i] = pinCharArrayBytes[ii];
		}
		if(mIsDebugMode){
			out.setLength(0);
			for(int i = 0; i < pinCharArrayBytes16.length; i++){
				out.append(String.format("%02X:", pinCharArrayBytes16[i]));
			}
			Logger.d(logTag, "-DecryptViaPIN half of pinCharBytes16: " + out.toString());	
			logData("Decryption Key", pinCharArrayBytes16);
		}
			
		SecretKeySpec decryptionKey = new SecretKeySpec(pinCharArrayBytes16, "AES");

		// The blob must be longer than 28 bytes so the ciphertext is not empty: a 28-byte blob is
		// rejected, while a 44-byte blob leaves 16 ciphertext bytes starting at offset 28.
		if (protectedBlob.length <= (PKCS5_SALT_LENGTH + SHA1_DIGESTLENGTH)) {
			Logger.e(logTag, "DecryptViaPIN. Invalid encrypted seed length.\n");
			throw new TmException(FAILURE, "DecryptViaPIN. Invalid encrypted seed length.\n");
		}

		byte[] storedDigest = new byte[SHA1_DIGESTLENGTH];

		for (int i = 0; i < SHA1_DIGESTLENGTH; i++) {
			storedDigest[i] = protectedBlob[i + PKCS5_SALT_LENGTH];
		}

		byte[] encryptedSeed = new byte[protectedBlob.length - PKCS5_SALT_LENGTH - SHA1_DIGESTLENGTH];

		for (int i = 0; i < encryptedSeed.length; i++) {
			encryptedSeed[i] = protectedBlob[i +  PKCS5_SALT_LENGTH + SHA1_DIGESTLENGTH];
		}

		logData("Encrypted Seed", encryptedSeed);

		try {
			// The bare "AES" transformation takes the provider's default mode and padding, so it
			// must match the same string used in EncryptViaPIN.
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
			Logger.e(logTag, e);
			Logger.e(logTag, e.toString());
			throw new TmException(FAILURE, e.toString());
		} catch (NoSuchPaddingException e) {
			Logger.e(logTag, e);
			Logger.e(logTag, e.toString());
			throw new TmException(FAILURE, e.toString());
		}

		try {
			cipher.init(Cipher.DECRYPT_MODE, decryptionKey);
		} catch (InvalidKeyException e) {
			Logger.e(logTag, e);
			Logger.e(logTag, e.toString());
			throw new TmException(FAILURE, e.toString());
		}

		try {
			// A ciphertext length that does not fit the cipher raises IllegalBlockSizeException,
			// and a failed padding check raises BadPaddingException; both become FAILURE.
			decryptedSeed = cipher.doFinal(encryptedSeed);
		} catch (IllegalBlockSizeException e) {
			Logger.e(logTag, e);
			Logger.e(logTag, e.toString());
			throw new TmException(FAILURE, e.toString());
		} catch (BadPaddingException e) {
			Logger.e(logTag, e);
			Logger.e(logTag, e.toString());
			throw new TmException(FAILURE, e.toString());
		}

		logData(cipher.getAlgorithm() + " Decrypted Seed", decryptedSeed);

		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(decryptedSeed);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(logTag, e);
			Logger.e(logTag, e.toString());
			throw new TmException(FAILURE, e.toString());
		}

		byte[] calculatedDigest = messageDigest.digest();

		logData("Stored Digest", storedDigest);

		logData(messageDigest.getAlgorithm() + " Calculated Digest", calculatedDigest);

		// Arrays.equals compares all 20 bytes; a mismatch means the PIN gave a different plaintext
		// and is reported as NOT_REGISTERED with no message.
		if (Arrays.equals(calculatedDigest, storedDigest) != true) {
			throw new TmException(NOT_REGISTERED);
		}

		Logger.d(logTag,"DecryptViaPIN:Passed");

		return decryptedSeed;
	}

	/*
	 * Protects the seed with a key derived from the PIN. The protected blob
	 * consists of: 1. Salt (8 bytes) 2. Seed digest (SHA-1 of plain seed)
	 * 3. Encrypted seed.
	 */
	@Override
	public byte[] EncryptViaPIN(byte[] pin, byte[] plainSeed)throws TmException {

		Logger.d(logTag, "GT EncryptViaPIN:");
		if (mIsDebugMode)
			Logger.d(logTag, "GT EncryptViaPIN, pin="+ GTCore.bytesToHex(pin));
	    logData("PIN", pin);
		logData("Plain Seed", plainSeed);
		
		if (pin == null || plainSeed == null) {
			Logger.e(logTag, "EncryptViaPIN. Bad parameter");
			throw new TmException(FAILURE, "EncryptViaPIN. Bad parameter");
		}
		char[] pinCharArray = bytesToChars(pin);
		Logger.d(logTag, "Not calling hmacSha256 anymore, the pin is (in enc)" +pin);

		byte[] salt = new byte[PKCS5_SALT_LENGTH];// fixed zero salt in debug mode to allow auto tests
		if(mIsDebugMode){
			for(int i=0; i<salt.length; i++){
				salt[i] = 0;
		}	
		}
		else{
			try {
				// getRandomNumber returns null when GTCore has no instance or no SD card is
				// present, and throws IOException when the card call fails; both cases end in
				// FAILURE.
				salt = getRandomNumber(PKCS5_SALT_LENGTH);
				if (salt == null)
					throw new TmException(FAILURE, "EncryptViaPIN. No SD card for the salt");
			} catch (IOException e) {
				e.printStackTrace();
				throw new TmException(FAILURE, e.getMessage());
			}
		}
		
		logData("Salt", salt);

		/*
		 * Generate a SHA-1 hash of the plain seed. It is stored in the blob
		 * and used on decryption to verify the PIN.
		 */

		ByteArrayOutputStream encryptedSeedStream = null;
		ByteArrayOutputStream streamWithDigest = null;

		encryptedSeedStream = bytesToStream(salt, encryptedSeedStream);
		byte[] digest = null;
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(plainSeed);
			digest = messageDigest.digest();
			logData(messageDigest.getAlgorithm() + " digest of plain seed", digest);
		} catch (NoSuchAlgorithmException e) {
			throw new TmException(FAILURE, e.getMessage());
		}

		// bytesToStream returns the stream it was given, so encryptedSeedStream and
		// streamWithDigest are one object. The salt, the 20-byte digest and then the ciphertext
		// land in it in that order, matching the offsets DecryptViaPIN reads.
		streamWithDigest = bytesToStream(digest, encryptedSeedStream);

		byte[] pinCharArrayBytes; 
			Charset charset = Charset.forName("UTF-8");
			// This is the same conversion and 16-byte selection as in DecryptViaPIN, and the two
			// must stay identical.
			pinCharArrayBytes = charset.encode(CharBuffer.wrap(pinCharArray)).array();
			StringBuilder out = new StringBuilder();
			if(mIsDebugMode){
				for(int i = 0; i < pinCharArrayBytes.length; i++){
					out.append(String.format("%02X:", pinCharArrayBytes[i]));
				}
				Logger.d(logTag, "-EncryptViaPIN pinCharBytes= " + out.toString());
			}	
			
			// 16-byte key from every second PIN byte, wrapping around
			byte[] pinCharArrayBytes16 = new byte[16];
			for(int i=0; i<pinCharArrayBytes16.length; i++){
				int ii = i*2;
				while(ii>=pinCharArrayBytes.length)
					ii = ii-pinCharArrayBytes.length;
				pinCharArrayBytes16[i] = pinCharArrayBytes[ii];
				
			}
			if(mIsDebugMode){
				out.setLength(0);
				for(int i = 0; i < pinCharArrayBytes16.length; i++){
					out.append(String.format("%02X:", pinCharArrayBytes16[i]));
				}
				Logger.d(logTag, "-EncryptViaPIN half of pinCharBytes16: " + out.toString());	
				logData("Encryption Key", pinCharArrayBytes16);
			}
			
			
			SecretKeySpec encryptionKey = new SecretKeySpec(pinCharArrayBytes16, "AES");

			byte[] encryptedSeed = null;
			Cipher cipher = null;

			try {
			// Any JCA failure is rethrown as FAILURE with the exception's message, and the partly
			// filled stream is discarded rather than returned.
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, encryptionKey);
			encryptedSeed = cipher.doFinal(plainSeed);
			logData(cipher.getAlgorithm() + " Encrypted Seed", encryptedSeed);
			encryptedSeedStream = bytesToStream(encryptedSeed, streamWithDigest);
			} catch (NoSuchAlgorithmException e) {
			throw new TmException(FAILURE, e.getMessage());
			} catch (NoSuchPaddingException e) {
			throw new TmException(FAILURE, e.getMessage());
			} catch (InvalidKeyException e) {
			throw new TmException(FAILURE, e.getMessage());
			} catch (IllegalBlockSizeException e) {
			throw new TmException(FAILURE, e.getMessage());
			} catch (BadPaddingException e) {
			throw new TmException(FAILURE, e.getMessage());
			}
		
		// The blob length is 28 plus the ciphertext length.
		byte[] protectedBlob = encryptedSeedStream.toByteArray();

		logData("Protected Blob", protectedBlob);
		return protectedBlob;
	}


	@Override
	public String  bytesToHexString(byte[] bytes){
		// Masks each byte with 0xFF so negative bytes print as two digits and pads single digits
		// with a zero, e.g. {0x0A, -1} gives "0aff"; the output is lowercase, and an empty array
		// gives an empty string.
		if ( bytes==null ) return null;
		String ret = "";
		
		for ( int i = 0  ;  i < bytes.length ;  i++) {

			String s = Integer.toHexString((bytes[i]  & 0xFF  ));
			if(s.length()==1)
				ret+="0";
			ret+=s;

		    
		}
		
		return ret;
	}
	

	public byte[] getKey() throws IOException{ 
	    Logger.i(logTag, "GT CryptoModule :: getKey - will get db key from SD card ...");
	
	    // The key is fetched only while the cache is empty. dbKeySize[0] carries the 256-byte
	    // buffer capacity in and is read back as the key length, and that many bytes are copied. A
	    // nonzero result throws IOException and leaves the cache null, so the next call tries
	    // again.
	    if (cachedDbKey == null){
			byte[] dbKey = new byte[256];
			int[] dbKeySize = new int[2];
			dbKeySize[0] = dbKey.length;
		    int res = GTCore.getInstance().fetchDBKey(41, dbKey, dbKeySize);
		    Logger.d(logTag, "fetchDBKey returned = "+res);
		    if(res!=0){
		    
		    	throw new IOException("get dbkey getkey() from SD card error !!");
		    }else{
				Logger.d(logTag, "fetchDBKey dbKeySize = "+dbKeySize[0]);
				if(mIsDebugMode){
					StringBuilder out = new StringBuilder();
					for(int i = 0; i < dbKeySize[0]; i++){
					out.append(String.format("%02X:", dbKey[i]));
			    	}	
					Logger.d(logTag, "-fetchDBKey: " + out.toString());
				}

		    	cachedDbKey = Arrays.copyOf(dbKey, dbKeySize[0]);
		    }
	    }
	    // The cached array itself is returned, so a caller that changes it changes it for all
	    // later callers.
	    return cachedDbKey;
	}
	
	/**
	 * Gets random bytes from the SD card.
	 *
	 * @param len number of random bytes to get
	 * @return the random bytes, or null if no SD card is present
	 * @throws IOException if the SD card reports an error
	 */
	
	public byte[] getRandomNumber(int len) throws IOException{ 
	    byte[] randomNumber = null;
			GTCore  core = GTCore.getInstance();
		// When GTCore has no instance or reports no SD card, this returns null without an error;
		// otherwise it fills len bytes through JNI and throws IOException on a nonzero result.
		if(core!=null && core.ismFIDOSDCardPresent()){
			Logger.i(logTag, "GTCryptoModule :: getRandomKey, length="+len);
			randomNumber = new byte[len];
	      	int res = core.getRandomFromJNI(randomNumber, len);
	      	Logger.i(logTag, "GTCryptoModule :: getRandomKey returned ="+res);
	    	Logger.i(logTag, "GTCryptoModule :: getRandomKey key =  "+GTCore.bytesToHex(randomNumber));
	      
	      	if(res!=0){
	      		throw new IOException("Get Random number from SD card error !!");
	      	}
		}else{
			Logger.e(logTag, "GTCryptoModule :: getRandomKey, SD card not presetn !");
		}
	    
		return  randomNumber;
	}
	
	@Override
	public byte[] sha1(byte[] data) {
		MessageDigest digest = null;
		
		try {
			// Returns the 20-byte SHA-1 digest, the length reserved by SHA1_DIGESTLENGTH, or null
			// if the algorithm is unavailable.
			digest = MessageDigest.getInstance("SHA-1");
			digest.update(data);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(logTag , e);
			Logger.i(logTag, e.getMessage());
			return null;
		}
			
		return digest.digest();
	}
}
