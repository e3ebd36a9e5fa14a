/*
 * Stands in for the FIDO microSD card and its native library gtpinNativeLib (a device, not
 * rebuilt): the natives that GTCore declares, answered by the card kept in the smart IO file.
 */
package com.lorvalia.gtpin.card;

import com.lorvalia.gtpin.GTCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

@Implements(GTCore.class)
public class ShadowGTCore {
    /** Recorded by setKitkatFunction. */
    static boolean kitkatFunction;

    /** 0 for a complete IO file, SDCRYPT_IO_FILE_INCOMPLETE_ERROR when it is missing or incomplete. */
    @Implementation
    protected static int checkSDpresentFromJNI(String smartIoPath) {
        Card.setPath(smartIoPath);
        synchronized (Card.LOCK) {
            return Card.read(Card.currentFile()) != null ? Card.OK : Card.SDCRYPT_IO_FILE_INCOMPLETE_ERROR;
        }
    }

    @Implementation
    protected static void setKitkatFunction(boolean isKitKat) {
        kitkatFunction = isKitKat;
    }

    /** A line about the card, or a text starting with "err" when the IO file can't be read. */
    @Implementation
    protected String callDevInfoFromJNI(String smartIoPath) {
        synchronized (Card.LOCK) {
            Card card = Card.read(smartIoPath == null ? null : new File(smartIoPath));
            return card != null ? card.describe() : "err: no complete smart IO file at " + smartIoPath;
        }
    }

    @Implementation
    protected int getPinTrials(int[] pinTrials) {
        return Card.with(card -> card.pinTrials(pinTrials));
    }

    @Implementation
    protected int verifyCardPIN(byte[] aPin, int[] pinTryLeft) {
        return Card.with(card -> card.checkPin(aPin, pinTryLeft));
    }

    @Implementation
    protected int changeCardPIN(byte[] oldPin, byte[] newPin, int[] pinTryLeft) {
        return Card.with(card -> card.changePin(oldPin, newPin, pinTryLeft));
    }

    /**
     * The app's only caller (unnamed/PinChangeClickListener) passes the PUK first and the new PIN
     * second; pinTryLeft[0] gets the PUK tries left after a wrong PUK, the PIN tries on success.
     */
    @Implementation
    protected int recoverPIN(byte[] puk, byte[] newPin, int[] pinTryLeft) {
        return Card.with(card -> card.recoverPin(puk, newPin, pinTryLeft));
    }

    /** Reads a card file (e.g. the PUK file 0x1310) after checking the PIN. */
    @Implementation
    protected int readFileWithPin(int inputId, byte[] retFile, int[] len, byte[] aPIN) {
        return Card.with(card -> {
            int ret = card.checkPin(aPIN, new int[2]);
            return ret != Card.OK ? ret : card.readFile(inputId, retFile, len);
        });
    }

    @Implementation
    protected int readSerialNumber(int inputId, byte[] retFile, int[] len) {
        return Card.with(card -> card.readFile(inputId, retFile, len));
    }

    /** A key file of random bytes: a new one when initFlag is 1, else the one there (made if none). */
    @Implementation
    protected int keyfileInit(String FileID, int inputId, int initFlag) {
        return Card.with(card -> {
            if (initFlag == 1 || card.getFile(inputId) == null)
                card.setFile(inputId, Card.randomBytes(Card.KEY_FILE_LENGTH));
            return Card.OK;
        });
    }

    @Implementation
    protected int fetchDBKey(int kSecDbKeyFile, byte[] aDbEncKey, int[] len) {
        return Card.with(card -> card.readFile(kSecDbKeyFile, aDbEncKey, len));
    }

    @Implementation
    protected int getRandomFromJNI(byte[] retBuf, int bufLen) {
        return Card.with(card -> {
            if (bufLen > retBuf.length)
                return Card.SDCRYPT_OPERATION_FAILED;
            System.arraycopy(Card.randomBytes(bufLen), 0, retBuf, 0, bufLen);
            return Card.OK;
        });
    }

    /**
     * The RSA 2048 key pair of files kSecPrivKeyFile and kSecPubKeyFile: a new one when initFlag
     * is 1, else the one they hold (made if none). E and N go out as unsigned big-endian bytes,
     * their lengths in pubKeyENSize[0] and pubKeyENSize[1].
     */
    @Implementation
    protected int generateRSAKeyPair(int kSecPrivKeyFile, int kSecPubKeyFile, byte[] pubKeyE,
            byte[] pubKeyN, int[] pubKeyENSize, int initFlag) {
        return Card.with(card -> {
            if (initFlag == 1 || !card.hasKeyPair(kSecPrivKeyFile, kSecPubKeyFile))
                card.newKeyPair(kSecPrivKeyFile, kSecPubKeyFile);
            RSAPublicKey key = card.publicKeyOf(kSecPubKeyFile);
            byte[] e = Card.unsigned(key.getPublicExponent());
            byte[] n = Card.unsigned(key.getModulus());
            if (e.length > pubKeyE.length || n.length > pubKeyN.length)
                return Card.SDCRYPT_OPERATION_FAILED;
            System.arraycopy(e, 0, pubKeyE, 0, e.length);
            System.arraycopy(n, 0, pubKeyN, 0, n.length);
            pubKeyENSize[0] = e.length;
            pubKeyENSize[1] = n.length;
            return Card.OK;
        });
    }

    /** Signs in[0..inLen[0]) SHA256withRSA with the private key of the pair that file belongs to. */
    @Implementation
    protected int signData(int kSecFileReadSign, byte[] in, int[] inLen, byte[] out, int[] outL) {
        return Card.with(card -> {
            PrivateKey key = card.privateKeyOf(kSecFileReadSign);
            if (key == null)
                return Card.SDCRYPT_FILE_NOT_EXIST;
            byte[] sig = Card.sign(key, in, inLen[0]);
            if (sig.length > out.length)
                return Card.SDCRYPT_OPERATION_FAILED;
            System.arraycopy(sig, 0, out, 0, sig.length);
            outL[0] = sig.length;
            return Card.OK;
        });
    }

    /** Checks out[0..outL[0]) over in[0..inLen[0]) with the public key of the pair; non-zero on mismatch. */
    @Implementation
    protected int verifySignedData(int kSecFileReadSign, byte[] in, int[] inLen, byte[] out, int[] outL) {
        return Card.with(card -> {
            RSAPublicKey key = card.publicKeyOf(kSecFileReadSign);
            if (key == null)
                return Card.SDCRYPT_FILE_NOT_EXIST;
            return Card.verify(key, in, inLen[0], out, outL[0]) ? Card.OK : Card.SDCRYPT_OPERATION_FAILED;
        });
    }
}
