/*
 * Stands in for the FIDO microSD card and its native library gtpinNativeLib (a device, not
 * rebuilt). This class is the card itself: its state lives in the smart IO file (SMART_IO.CRD) in
 * the card's folder, a plain java.util.Properties file that is read and written again on each
 * call, so separate runs and processes see the same card. Deleting that file gives a new card.
 */
package com.lorvalia.gtpin.card;

import com.lorvalia.gtpin.GTFIDOApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The card's state in its smart IO file. Keys of the file:
 * <pre>
 * complete=1                     the card was made in full by createIoFile
 * pin=HEX                        the user PIN (pattern characters, e.g. "01258" as ASCII)
 * pin.tries=5, pin.left=5        PIN tries of a new card and tries left
 * puk.tries=10, puk.left=10      the same for the PUK
 * file.XXXX=HEX                  content of card file XXXX (hex id): 0061 serial number,
 *                                1310 PUK, 0027/0029 key files, EF files such as 0062
 * file.XXXX.capacity=N           capacity of an EF file made by SEFileInit
 * rsa.private.XXXX=BASE64        PKCS#8 RSA private key held by file XXXX
 * rsa.public.XXXX=BASE64         X.509 RSA public key held by file XXXX
 * rsa.pair.XXXX=YYYY             the other file of XXXX's key pair
 * </pre>
 */
final class Card {
    // result codes, named after the app's names and comments for them
    static final int OK = 0;
    static final int SDCRYPT_DEV_NOT_EXIST_ERROR = 0x0F00000E;
    static final int SDCRYPT_IO_FILE_INCOMPLETE_ERROR = 0x0F000015;
    static final int SDCRYPT_PIN_INCORRECT = 0x0F000021;
    static final int SDCRYPT_AUTH_BLOCKED = 0x0F000022;
    static final int SDCRYPT_DEV_NO_SPACE_ERROR = 0x0F00002A;
    static final int SDCRYPT_FILE_NOT_EXIST = 0x0F00002C;
    /** The stand-in's own code for a failed operation: bad signature, buffer too small. */
    static final int SDCRYPT_OPERATION_FAILED = 0x0F000001;

    // a new card, as its leaflet tells
    static final String FACTORY_PIN = "01258";
    static final String FACTORY_PUK = "12345678";
    static final int PIN_TRIES = 5;
    static final int PUK_TRIES = 10;
    static final int SERIAL_NUMBER_LENGTH = 8;
    static final int KEY_FILE_LENGTH = 32;
    static final int RSA_KEY_BITS = 2048;
    /** Capacity of an EF file made by SEFileInit. */
    static final int EF_CAPACITY = 0x10000;

    // card files
    static final int SERIAL_NUMBER_FILE = 0x61;
    static final int PUK_FILE = 0x1310;
    static final int ATTEST_PRIVATE_KEY_FILE = 0x59;
    static final int ATTEST_PUBLIC_KEY_FILE = 0x58;

    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();

    /** The smart IO path the app gave last; natives without a path use it. */
    private static String lastPath;

    private final File ioFile;
    private final Properties props;
    private boolean changed;

    interface Operation {
        int run(Card card) throws GeneralSecurityException;
    }

    private Card(File ioFile, Properties props) {
        this.ioFile = ioFile;
        this.props = props;
    }

    static void setPath(String smartIoPath) {
        lastPath = smartIoPath;
    }

    /** The IO file of the card in use: the last path given, else the app's own. */
    static File currentFile() {
        String path = lastPath != null ? lastPath : GTFIDOApp.getIoConnectString();
        return path == null ? null : new File(path);
    }

    /** Reads the card in the IO file; null when the file is missing, unreadable or incomplete. */
    static Card read(File ioFile) {
        if (ioFile == null || !ioFile.isFile())
            return null;
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(ioFile)) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        if (!"1".equals(props.getProperty("complete")))
            return null;
        return new Card(ioFile, props);
    }

    /**
     * Runs op on the card in use and writes the card back when op changed it.
     * No complete card gives SDCRYPT_IO_FILE_INCOMPLETE_ERROR.
     */
    static int with(Operation op) {
        synchronized (LOCK) {
            Card card = read(currentFile());
            if (card == null)
                return SDCRYPT_IO_FILE_INCOMPLETE_ERROR;
            int ret;
            try {
                ret = op.run(card);
            } catch (GeneralSecurityException e) {
                return SDCRYPT_OPERATION_FAILED;
            }
            if (card.changed && !card.write())
                return SDCRYPT_DEV_NOT_EXIST_ERROR;
            return ret;
        }
    }

    /** Makes a new card in ioFile. progress gets percent done + 1 as the steps finish. */
    static int create(File ioFile, AtomicInteger progress) throws GeneralSecurityException {
        Card card = new Card(ioFile, new Properties());
        card.setFile(SERIAL_NUMBER_FILE, randomBytes(SERIAL_NUMBER_LENGTH));
        progress.set(11);
        card.newKeyPair(ATTEST_PRIVATE_KEY_FILE, ATTEST_PUBLIC_KEY_FILE);
        progress.set(81);
        card.setFile(PUK_FILE, FACTORY_PUK.getBytes(StandardCharsets.US_ASCII));
        card.setString("pin", hex(FACTORY_PIN.getBytes(StandardCharsets.US_ASCII)));
        card.setInt("pin.tries", PIN_TRIES);
        card.setInt("pin.left", PIN_TRIES);
        card.setInt("puk.tries", PUK_TRIES);
        card.setInt("puk.left", PUK_TRIES);
        card.setString("complete", "1");
        progress.set(91);
        synchronized (LOCK) {
            File dir = ioFile.getAbsoluteFile().getParentFile();
            if (dir != null)
                dir.mkdirs();
            if (!card.write())
                return SDCRYPT_DEV_NOT_EXIST_ERROR;
        }
        progress.set(101);
        return OK;
    }

    /** Writes the whole card to a temporary file, then puts it in place of the IO file. */
    private boolean write() {
        File tmp = new File(ioFile.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            props.store(out, "FIDO card stand-in: smart IO file");
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(ioFile) || (ioFile.delete() && tmp.renameTo(ioFile));
    }

    // ---- PIN and PUK

    /** Checks the PIN; left[0] gets the PIN tries left. */
    int checkPin(byte[] pin, int[] left) {
        return checkCode("pin", pin, unhex(props.getProperty("pin")), left);
    }

    int pinTrials(int[] left) {
        left[0] = getInt("pin.left");
        return left[0] > 0 ? OK : SDCRYPT_AUTH_BLOCKED;
    }

    int changePin(byte[] oldPin, byte[] newPin, int[] left) {
        int ret = checkPin(oldPin, left);
        if (ret == OK)
            setString("pin", hex(newPin));
        return ret;
    }

    /** The PUK (file 1310) sets a new PIN and gives the PIN all its tries again. */
    int recoverPin(byte[] puk, byte[] newPin, int[] left) {
        int ret = checkCode("puk", puk, getFile(PUK_FILE), left);
        if (ret == OK) {
            setString("pin", hex(newPin));
            setInt("pin.left", getInt("pin.tries"));
            left[0] = getInt("pin.tries");
        }
        return ret;
    }

    /**
     * Checks a code (name "pin" or "puk") against the right one: a wrong one costs a try; the last
     * try used, or none left, means blocked; the right one gives all tries back. left[0] gets the
     * tries left.
     */
    private int checkCode(String name, byte[] given, byte[] right, int[] left) {
        int tries = getInt(name + ".tries");
        int remain = getInt(name + ".left");
        if (remain <= 0) {
            left[0] = 0;
            return SDCRYPT_AUTH_BLOCKED;
        }
        if (!Arrays.equals(given, right)) {
            remain--;
            setInt(name + ".left", remain);
            left[0] = remain;
            return remain > 0 ? SDCRYPT_PIN_INCORRECT : SDCRYPT_AUTH_BLOCKED;
        }
        if (remain != tries)
            setInt(name + ".left", tries);
        left[0] = tries;
        return OK;
    }

    // ---- files

    byte[] getFile(int id) {
        String value = props.getProperty(fileKey(id));
        return value == null ? null : unhex(value);
    }

    void setFile(int id, byte[] content) {
        props.setProperty(fileKey(id), hex(content));
        changed = true;
    }

    void deleteFile(int id) {
        props.remove(fileKey(id));
        props.remove(fileKey(id) + ".capacity");
        changed = true;
    }

    /** Capacity of an EF file: the one it was made with, else its content length. */
    int capacity(int id) {
        String value = props.getProperty(fileKey(id) + ".capacity");
        return value != null ? Integer.parseInt(value) : getFile(id).length;
    }

    /** Makes an empty EF file of the fixed capacity. */
    void initFile(int id) {
        setFile(id, new byte[0]);
        setInt(fileKey(id) + ".capacity", EF_CAPACITY);
    }

    /** Copies file id into buf; len[0] gets its length. */
    int readFile(int id, byte[] buf, int[] len) {
        byte[] content = getFile(id);
        if (content == null)
            return SDCRYPT_FILE_NOT_EXIST;
        if (content.length > buf.length)
            return SDCRYPT_OPERATION_FAILED;
        System.arraycopy(content, 0, buf, 0, content.length);
        len[0] = content.length;
        return OK;
    }

    // ---- RSA key pairs: the private key in one file, the public key in the other

    void newKeyPair(int privateFile, int publicFile) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(RSA_KEY_BITS, RANDOM);
        KeyPair pair = generator.generateKeyPair();
        for (int id : new int[] {privateFile, publicFile}) {
            Object other = props.remove("rsa.pair." + id(id));
            if (other != null)
                props.remove("rsa.pair." + other);
            props.remove("rsa.private." + id(id));
            props.remove("rsa.public." + id(id));
        }
        props.setProperty("rsa.private." + id(privateFile),
                Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        props.setProperty("rsa.public." + id(publicFile),
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        props.setProperty("rsa.pair." + id(privateFile), id(publicFile));
        props.setProperty("rsa.pair." + id(publicFile), id(privateFile));
        changed = true;
    }

    boolean hasKeyPair(int privateFile, int publicFile) {
        return id(publicFile).equals(props.getProperty("rsa.pair." + id(privateFile)))
                && privateKeyOf(privateFile) != null && publicKeyOf(publicFile) != null;
    }

    /** The private key of the pair that file belongs to, or null. */
    PrivateKey privateKeyOf(int file) {
        String value = pairValue("rsa.private.", file);
        try {
            return value == null ? null : KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(value)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The public key of the pair that file belongs to, or null. */
    RSAPublicKey publicKeyOf(int file) {
        String value = pairValue("rsa.public.", file);
        try {
            return value == null ? null : (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(value)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private String pairValue(String prefix, int file) {
        String value = props.getProperty(prefix + id(file));
        String other = props.getProperty("rsa.pair." + id(file));
        if (value == null && other != null)
            value = props.getProperty(prefix + other);
        return value;
    }

    static byte[] sign(PrivateKey key, byte[] data, int length) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data, 0, length);
        return signature.sign();
    }

    static boolean verify(PublicKey key, byte[] data, int length, byte[] sig, int sigLength)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(data, 0, length);
        return signature.verify(sig, 0, sigLength);
    }

    /** A big integer as unsigned big-endian bytes, without a leading sign byte. */
    static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0)
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        return bytes;
    }

    // ---- device info

    String describe() {
        TreeSet<String> files = new TreeSet<String>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("file.") && !key.endsWith(".capacity"))
                files.add(key.substring(5));
            else if (key.startsWith("rsa.private.") || key.startsWith("rsa.public."))
                files.add(key.substring(key.lastIndexOf('.') + 1));
        }
        byte[] serial = getFile(SERIAL_NUMBER_FILE);
        return "FIDO card SN: " + (serial == null ? "-" : hex(serial))
                + ", PIN tries left: " + getInt("pin.left") + "/" + getInt("pin.tries")
                + ", PUK tries left: " + getInt("puk.left") + "/" + getInt("puk.tries")
                + ", files: " + String.join(" ", files);
    }

    // ---- helpers

    private int getInt(String key) {
        return Integer.parseInt(props.getProperty(key, "0"));
    }

    private void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    private void setString(String key, String value) {
        props.setProperty(key, value);
        changed = true;
    }

    private static String fileKey(int id) {
        return "file." + id(id);
    }

    private static String id(int id) {
        return String.format("%04X", id);
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
