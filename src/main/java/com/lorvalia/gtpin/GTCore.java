/*
 * Keeps one shared core object that links the app to a secure SD card through a native library.
 * The card is used for presence checks, PIN checks and changes, key-file setup, key-pair
 * generation and serial-number reads. The private constructor runs three steps in order:
 * checkSetFIDOSDCardPresentStatus, then checkSetFirstRunAndInitFromConstructor, then initialize.
 * initialize builds a GTDbManager, which reads and writes the XML database in a card file through
 * SEFileAccess, takes the device ID from the card serial number and registers one PinDsmToken for
 * it. Static state (mInstance, mFIDOSDCardPresent, pinVerified) is shared by every caller and is
 * reset by stopGTService and nullGTCoreInstance.
 */
package com.lorvalia.gtpin;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.garletra.android.framework.api.AuthenticatorApi;
import com.garletra.android.framework.api.SetStateIn;
import com.garletra.android.framework.api.SetStateIn.StateType;
import com.garletra.android.framework.tm.IToken;
import com.garletra.android.framework.tm.core.TmCore;
import com.garletra.android.framework.tm.core.inf.ITmEncryptDecrypt;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.core.prov.GTCryptoModule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

public class GTCore extends TmCore {

    /**
     * The three triggers handled by handleNewOrCardInsertRemovedEvent; only INSERTED and REMOVED
     * lead to any action.
     */
    public enum CheckSDCardMode {
        NEWFROM_CONSTRUCTOR,
        INSERTED,
        REMOVED
    }

    /**
     * Gates most logging in this class; some error paths log no matter what. When true, initialize
     * also turns Logger output on.
     */
    public static boolean DEBUG_MODE = false;

    public static  boolean mCardLocked = false;
    static {
    	// Runs once, when the class is first initialized, and binds every native method below; if
    	// the library cannot be found, loading the class fails with UnsatisfiedLinkError.
    	System.loadLibrary("gtpinNativeLib");
    }

    static final String logTag = GTCore.class.getSimpleName();

    /**
     * Native entry points. Callers in this class treat an int result of 0 as success, and pass
     * small int arrays as out-parameters for lengths and PIN trial counts.
     */
    public native String callDevInfoFromJNI(String smartIoPath);
    public static native int checkSDpresentFromJNI(String smartIoPath);
    public native int keyfileInit(String FileID, int inputId, int initFlag);
    public native int getPinTrials(int[] pinTrials);
    public native int verifyCardPIN(byte[] aPin, int[] pinTryLeft);
    public native int changeCardPIN(byte[] oldPin, byte[] newPin, int[] pinTryLeft);
    public native int recoverPIN(byte[] newPin, byte[] recoverData, int[] pinTryLeft);
    public native int readFileWithPin(int inputId, byte[] retFile, int[] len, byte[] aPIN);
    public native int readSerialNumber(int inputId, byte[] retFile, int[] len);
    public static native void setKitkatFunction (boolean isKitKat);
    public native int fetchDBKey(int kSecDbKeyFile, byte[] aDbEncKey, int[] len);

    public native int signData(int kSecFileReadSign, byte[] in, int[] inLen, byte[] out, int[] outL);

    public native int generateRSAKeyPair(int kSecPrivKeyFile, int kSecPubKeyFile, byte[] pubKeyE, byte[] pubKeyN, int[] pubKeyENSize, int initFlag);

    public native int softHmac(byte[] key, byte[] in, byte[] out, int[] outL);

    public native int getRandomFromJNI(byte[] retBuf, int bufLen);

    public native int verifySignedData(int kSecFileReadSign, byte[] in, int[] inLen, byte[] out, int[] outL);

	/**
	 * Only read and written through the accessors below; nothing else here updates it.
	 */
	private int pinTrialsLeft = 0; //default to 0

    /**
     * Holds the caller's array by reference. Only the accessors below touch it.
     */
    private byte[] pinEnteredAndVerified = null;
    /**
     * Three-state flag: -1 means undetermined or no usable card, 0 means the database file opened,
     * 1 means it was missing (first run). It is set by checkSetFirstRunAndInitFromConstructor and
     * read by initKeyFileAndSetPubkeyInfo and stopGTService.
     */
    private int firstRunFlag = -1; //initialization value, 0 = false, 1 = true.

    /**
     * Shared with GTDbManager. dbInitialize creates it when it is null, and LoadEncFile sets it
     * back to null after an IOException, which forces a reopen later.
     */
    SEFileAccess dbFile;

    /**
     * Set from the device ID in initialize and cleared by GTDbManager.dbUnInitialize. While it is
     * null, initialize rebuilds the DB manager and outerIsTokenRegistered calls initialize first.
     */
    String mTokenId = null;

	public static final String PATTERN_PREFS_NAME = "GTPinPref";
	public static final int PIN_MAX_LENGTH = 64;
	public static final int PIN_MIN_LENGTH = 4;

	/**
	 * Lookup table for bytesToHex; index n gives the uppercase hex digit of nibble n.
	 */
	public static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
    /**
     * Logs only when DEBUG_MODE is on; super.finalize() is in finally, so it runs even if logging
     * throws.
     */
    @Override
    protected void finalize() throws Throwable {
    	try{
    		if( DEBUG_MODE ) 
            Logger.e(logTag, "GTCore instance: "+ this.toString()+" finalize() called" );
            if( DEBUG_MODE ) 
            Logger.e(logTag, "GTCore mInstance="+ mInstance );
    	}catch( Throwable f ) {
    		throw f;
    	}finally {
    		super.finalize();
    	}
    }
    
    /**
     * Turns each byte into two uppercase hex digits, high nibble first. The & 255 masks off sign
     * extension. For example, byte -1 gives v=255, which becomes "FF", and 0x0A becomes "0A", so
     * {0x0A,-1} gives "0A0F" wrong? no: "0AFF". An empty array gives "", which GetDeviceID relies
     * on.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[(bytes.length * 2)];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 255;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[(j * 2) + 1] = hexArray[v & 15];
        }
        return new String(hexChars);
    }
    
    /**
     * Returns 0 on success, the first nonzero native code otherwise, or -1 for a RuntimeException.
     * The two keyfileInit calls run only when firstRunFlag is 1. After a good generateRSAKeyPair,
     * the result is copied into GTActivity.pubKeyE and pubKeyN. If the serial number is still
     * unknown it is then read, and that read's code becomes the return value even though the keys
     * were already set.
     */
    public int initKeyFileAndSetPubkeyInfo() {
		if (DEBUG_MODE)
			Logger.d(GTCore.logTag, "in initKeyFileAndSetPubkeyInfo(), will set aPubKeyE and aPubKeyN ...");
        int nRet;
        // Native file identifiers. 97 is also the serial file read in
        // reReadSerialNumberFromFileAndSetVar.
        int patternEncKeyFileID  = 39;
        int fidoDBEncKeyFileID   = 41;
        int ECC_377_priKeyFileID = 56;
        int ECC_377_pubKeyFileID = 57;
        int serialNumberFileID   = 97;

        StringBuilder sb = null;
        // The builder exists only in debug mode. Every append and log on it below is also guarded
        // by DEBUG_MODE, so it is never used while null.
        if (DEBUG_MODE) sb = new StringBuilder();

        // With firstRunFlag 0 or -1 the key files are not initialized, and the flow goes straight
        // to key-pair generation with that flag.
        if(firstRunFlag == 1) {
            nRet = keyfileInit("TESTPATTERN_KEYFILE", patternEncKeyFileID, firstRunFlag);        	
        	if (DEBUG_MODE) Logger.d(logTag, "patternEncKeyFileID: "+patternEncKeyFileID+" - keyfileInit returned = " + nRet);
        	if( nRet != 0 ) {
        		return nRet;
        	}
        	
            nRet = keyfileInit("TESTPATTERN_DBKEYFILE", fidoDBEncKeyFileID, firstRunFlag);        	
        	if (DEBUG_MODE) Logger.d(logTag, "fidoDBEncKeyFileID: "+fidoDBEncKeyFileID+" - keyfileInit returned = " + nRet);
        	if( nRet != 0 ) {
        		return nRet;
        	}
        }
        
    	try {
            // Fixed-size buffers for the native call to fill. The number of bytes actually copied
            // comes from GTActivity.pubKeyENSize[0] for E and [1] for N.
            byte[] PUBKEY_E = new byte[64];
            byte[] PUBKEY_N = new byte[256];
	        nRet = generateRSAKeyPair(ECC_377_priKeyFileID, ECC_377_pubKeyFileID, PUBKEY_E, PUBKEY_N, GTActivity.pubKeyENSize, firstRunFlag);
	        if (DEBUG_MODE) Logger.d(logTag, "generateRSAKeyPair returned = " + nRet);
	        if (DEBUG_MODE) Logger.d(logTag, "pubKeyE size = " + GTActivity.pubKeyENSize[0]);
	        if( nRet == 0 ) {//only when 0 we setup the var to avoid wrong use
	            // Allocated only when null, so later calls write into the array created the first
	            // time.
	            if (GTActivity.pubKeyE == null) {
	                GTActivity.pubKeyE = new byte[GTActivity.pubKeyENSize[0]];
	            }
				if (DEBUG_MODE) sb = new StringBuilder();
	            for (int i = 0; i < GTActivity.pubKeyENSize[0]; i++) {
	                GTActivity.pubKeyE[i] = PUBKEY_E[i];
					if (DEBUG_MODE) sb.append(String.format("%02X:", PUBKEY_E[i]));
	            }
				if (DEBUG_MODE) Logger.d(GTCore.logTag, "-pubKeyE: " + sb.toString());
				if (DEBUG_MODE) Logger.d(GTCore.logTag, "pubkeyN size = " + GTActivity.pubKeyENSize[1]);
	            if (GTActivity.pubKeyN == null) {
	                GTActivity.pubKeyN = new byte[GTActivity.pubKeyENSize[1]];
	            }
				// Clears the E dump so the builder can be reused for N.
				if (DEBUG_MODE) sb.setLength(0);
	
	            for (int i = 0; i < GTActivity.pubKeyENSize[1]; i++) {
	                GTActivity.pubKeyN[i] = PUBKEY_N[i];
					if (DEBUG_MODE) sb.append(String.format("%02X:", PUBKEY_N[i]));
	            }
	            if (DEBUG_MODE) Logger.d(GTCore.logTag, "-pubKeyN: " + sb.toString());
	            
				if (DEBUG_MODE) sb.setLength(0);

	            // Skipped when an earlier read, for example from checkSetFIDOSDCardPresentStatus,
	            // already filled the serial number.
	            if (mSerialNumber.length == 0) {
		            int[] snLen = new int[2];
		            byte[] SERIAL_NUMBER = new byte[256];

		            nRet = readSerialNumber(serialNumberFileID, SERIAL_NUMBER, snLen);
		            if(nRet == 0) {
		                if (DEBUG_MODE) Logger.d(logTag, "serial number size: "+ snLen[0]);
		                // Copies exactly snLen[0] bytes, so the device ID later made by bytesToHex
		                // has no trailing padding from the 256-byte buffer.
		                mSerialNumber = new byte[snLen[0]];
		                if (DEBUG_MODE) Logger.d(logTag, "serial number is: \n");
		                for (int i=0; i< snLen[0]; i++) {
		                    mSerialNumber[i] = SERIAL_NUMBER[i];
							if (DEBUG_MODE) sb.append(String.format("%02X:", SERIAL_NUMBER[i]));
		                }
		    			if (DEBUG_MODE) Logger.d(GTCore.logTag, "        " +sb.toString());
		            }
	            }
	        }//with nRet == 0
        }catch (RuntimeException e) {
        	// Any RuntimeException from the native calls or the copies is turned into -1, the same
        	// value as OP_FAIL. For example, a reported size larger than a buffer raises
        	// ArrayIndexOutOfBoundsException and ends up here.
        	if( DEBUG_MODE)
        		Logger.e(logTag, "Got RuntimeException !!");
        	if( DEBUG_MODE)
        		Logger.e(logTag, e);
        	nRet = -1;
        }
        return nRet;
    }

	/**
	 * Only logs; it restarts nothing.
	 */
	protected void restartGTService() {
		if(DEBUG_MODE) Logger.w(logTag, "restartGTService() called ...");
	}
	
	/**
	 * Static, so the value is shared across instances and survives replacing mInstance.
	 * callingJNItoChangePIN sets it true; stopGTService and uninitialize clear it.
	 */
	private static boolean pinVerified = false;
	protected boolean ismPinVerified() {
		return pinVerified;
	}
	protected void setmPinVerified(boolean aBoolean) {
		pinVerified = aBoolean;
	}
	
	protected byte[] getmPinEnteredAndVerified() {
		return pinEnteredAndVerified;
	}
	protected void setmPinEnteredAndVerified(byte[] pinEnteredAndVerified) {
		this.pinEnteredAndVerified = pinEnteredAndVerified;
	}
	
	public int getmFirstRunFlag() {
		return firstRunFlag;
	}
	public void setmFirstRunFlag(int isFirstRun) {
		this.firstRunFlag = isFirstRun;
	}
	public int getmPinTrialsLeft() {
		return pinTrialsLeft;
	}
	public void setmPinTrialsLeft(int pinTrialsLeft) {
		this.pinTrialsLeft = pinTrialsLeft;
	}
	
	/**
	 * Null until initialize has run, and again after dbUnInitialize.
	 */
	public String getTokenID()
    {
        return mTokenId;
    }

    public Context getmContext() {
		return mContext;
	}
	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * Service reference that stopGTService stops through the singleton.
	 */
	private GTService gtService;
	protected void setmGTService(GTService aGTService) {
		if( DEBUG_MODE ) 
			Logger.w(logTag, "setting GTService into GTCore --------------");
		if( DEBUG_MODE ) 
			Logger.w(logTag, " setting GTService:");
		if( DEBUG_MODE ) 
			Logger.w(logTag, aGTService.toString());
		if( DEBUG_MODE ) 
			Logger.w(logTag, " into GTCore:");
		if( DEBUG_MODE ) 
			Logger.w(logTag, mInstance.toString());
		this.gtService = aGTService;
	}
	
    /**
     * Static card-present flag. It is set only inside checkSetFIDOSDCardPresentStatus, and cleared
     * there, by initialize when the device ID is empty, and by stopGTService.
     */
    private static boolean mFIDOSDCardPresent = false;
    /**
     * Serializes the native card check and serial read done in checkSetFIDOSDCardPresentStatus.
     */
    private static final Object sdCardLock = new Object();
	public boolean ismFIDOSDCardPresent() {
		return mFIDOSDCardPresent;
	}
    
    /**
     * An empty array means the serial number is not known yet. Both read paths go to the card only
     * in that state.
     */
    public byte[] mSerialNumber = new byte[] {};
    private static GTCore mInstance;
    private static final Object instanceLock = new Object();
    /**
     * Lazy creation under instanceLock. The constructor does card I/O while the lock is held, so
     * the first call can block other callers until the card checks finish.
     */
    public static GTCore getInstance() {    	
    	synchronized( instanceLock ) {
	    	if(mInstance == null ) {
	    		if( DEBUG_MODE ) 
	    			Logger.w(logTag, "****************************************************");
	    		if( DEBUG_MODE ) 
	    			Logger.w(logTag, "** VVVVV in getInstance(),mInstance is null, new one now" );
				mInstance = new GTCore();
	    		if( DEBUG_MODE ) 
	    			Logger.w(logTag, "** ^^^^^ in getInstance(),mInstance after new =" + mInstance.toString() );
	    		if( DEBUG_MODE ) 
	    			Logger.w(logTag, "** ^^^^^ in getInstance(),mGTService ="+(mInstance.gtService==null? null:mInstance.gtService.toString() ));
	    		if( DEBUG_MODE ) 
	    			Logger.w(logTag, "****************************************************");
	    	}
    		return mInstance;
    	}
    }    	

    /**
     * The next getInstance builds a new object and runs all the card checks again.
     */
    public static void nullGTCoreInstance() {
    	synchronized( instanceLock ) {
    		mInstance = null;
    	}
    }

    /**
     * Stops the service, then clears the static card and PIN flags. The singleton and the core
     * held by GTService are dropped only when firstRunFlag is 0. On a first run or an undetermined
     * state, the object and its state are kept.
     */
    public static void stopGTService(){
    	if( DEBUG_MODE ) Logger.w(logTag, "stopGTService() called ...");
    	
    	if( mInstance !=null ) {
    		if(mInstance.gtService !=null ){
    			if(DEBUG_MODE) 
    				Logger.w(logTag, "mInstance.mGTService= "+ mInstance.gtService + ", calling its stopSelf() ...");

	    		mInstance.gtService.removeNotification();
    			mInstance.gtService.stopSelf();
    			
    		} else if(DEBUG_MODE) 
    			Logger.e(logTag, "mInstance.mGTService==null, looks like service is not running at all ?? ...");
    		mFIDOSDCardPresent = false;
    		pinVerified = false;
			if(mInstance.getmFirstRunFlag() == 0) {//only when not first run
				if(DEBUG_MODE) 
					Logger.w(logTag, "not FIRSTRUN, will null mInstance = "+mInstance);
				mInstance = null;
				if(DEBUG_MODE) 
					Logger.w(logTag, "not FIRSTRUN, will null the mCore in GTService = "+mInstance);
				GTService.nullGTcoreInGTService();
			}
    	}else {
    		if(DEBUG_MODE) 
    			Logger.e(logTag, "stopGTService() called ... but mInstance==null, shouldn't happen ... ??");
    	}
    }
    
    public static final int OP_OK   = 0;
    public static final int OP_FAIL = -1;

    /**
     * Returns OP_OK only when the native check returned 0. Every other path returns OP_FAIL. The
     * three named error codes start UI, and the remaining nonzero codes just clear the present
     * flag. If the path is null, or one of the named errors occurs, mFIDOSDCardPresent is left as
     * it was.
     */
    protected int checkSetFIDOSDCardPresentStatus() {
    	int ret = OP_FAIL;
    	boolean isAboveKITKAT = GTFIDOApp.isOSKitKatAbove();

    	if(DEBUG_MODE) 
    		Logger.i("GTCore.checkSetFIDOSDCardPresentStatus", "** synchronized to call checkSDpresentFromJNI() and reReadSerialNumberFromFileAndSetVar() ...");
       	synchronized( GTCore.sdCardLock ) {
       		if(DEBUG_MODE) 
       			Logger.w("GTCore.checkSetFIDOSDCardPresentStatus", "calling GTCore.setKitkatFunction() to set to: " + isAboveKITKAT);
        	// Passed to native before any card access in this block.
        	GTCore.setKitkatFunction( isAboveKITKAT );

        	GTFIDOApp.initSdDirs();
        	
        	String smartIoPath = GTFIDOApp.getIoConnectString();
            if( smartIoPath == null ) {
            	if(DEBUG_MODE) 
            		Logger.e("GTCore.checkSetFIDOSDCardPresentStatus", "got smartIoPath null, exit !");
            }else {
            	if(DEBUG_MODE) 
            		Logger.i("GTCore.checkSetFIDOSDCardPresentStatus", "got smartIoPath = "+smartIoPath);

	        	// returns 0 on success, otherwise an SDCRYPT_* error code
	        	int retInt = checkSDpresentFromJNI( smartIoPath );
	        	if(DEBUG_MODE) 
	        		Logger.i("GTCore.checkSetFIDOSDCardPresentStatus", "calling checkSDpresentFromJNI(smartIoPath) got retInt : "+Integer.toHexString( retInt ));
	        	// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context
	        	// that may not be an Activity.
	        	if( retInt == IOFileCreator.SDCRYPT_IO_FILE_INCOMPLETE_ERROR ) {
	    			if( DEBUG_MODE )	Logger.e("GTCore.checkSetFIDOSDCardPresentStatus", "got return SDCRYPT_IO_FILE_INCOMPLETE_ERROR!");	        			
					Context ctx = GTFIDOApp.getContext();
					Intent intent = new Intent(ctx, SmartIOActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
	        	}else if( retInt == IOFileCreator.SDCRYPT_DEV_NO_SPACE_ERROR ) {
	    			if( DEBUG_MODE )	Logger.e("GTCore.checkSetFIDOSDCardPresentStatus", "got return SDCRYPT_DEV_NO_SPACE_ERROR !");	        			
					Context ctx = GTFIDOApp.getContext();
					String mAlertMsg = ctx.getString(R.string.not_enough_space_msg);
					AlertActivity.showThenCloseApp(ctx, mAlertMsg);
	        	} else if( retInt == IOFileCreator.SDCRYPT_IO_FILE_FRAGMENTED_ERROR ) {
	    			if( DEBUG_MODE )	Logger.e("GTCore.checkSetFIDOSDCardPresentStatus", "got return SDCRYPT_IO_FILE_FRAGMENTED_ERROR!");	        			
					Context ctx = GTFIDOApp.getContext();
					String mAlertMsg = ctx.getResources().getString( R.string.sd_removed_and_reinsert_msg );
					AlertActivity.showThenCloseApp(ctx, mAlertMsg);
	            }else if( retInt == 0 ) {            
    				if(DEBUG_MODE) 
    					Logger.i("GTCore.checkSetFIDOSDCardPresentStatus", "** Found SD card OK.");

					// A card that answers but has no readable serial still gives OP_OK, with the
					// present flag set to false.
					String SerialStr = reReadSerialNumberFromFileAndSetVar();

					if(SerialStr.length() > 0) {                
						if(DEBUG_MODE) 
							Logger.d("GTCore.checkSetFIDOSDCardPresentStatus", "** Got SerialStr= "+SerialStr);
						if(DEBUG_MODE) 
							Logger.d("GTCore.checkSetFIDOSDCardPresentStatus", "setting mFIDOSDCardPresent = true !");
						mFIDOSDCardPresent = true;
					}else {//no serial number, not a FIDO card
						if(DEBUG_MODE) 
							Logger.e("GTCore.checkSetFIDOSDCardPresentStatus", "** No Serial Number File, probably not FIDO SD card !");
						mFIDOSDCardPresent = false;
					}
					ret = OP_OK;
	            }else {
	        		if(DEBUG_MODE) 
	        			Logger.e("GTCore.checkSetFIDOSDCardPresentStatus", "** xxx SD card not exist !! ... ");
		        	mFIDOSDCardPresent = false;
	            }
            }//if smartIoPath != null
		} //synchronized		        	
        return ret;
    }//end method
    
    /**
     * Sets firstRunFlag to -1 when external storage is not mounted or no card was flagged present.
     * Otherwise it tries to open the database file when dbFile is null or this is a first run:
     * success gives 0, FileNotFoundException gives 1, and IOException gives -1. In the remaining
     * case the flag and file are left unchanged.
     */
    protected void checkSetFirstRunAndInitFromConstructor() {
        if(DEBUG_MODE) 
        	Logger.w(logTag, "in checkSetFirstRunAndInitFromConstructor(), will set firstRunFlag based on xmlDB content ...");

    	if( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if(DEBUG_MODE) 
            	Logger.e(logTag, " media is NOT mounted, something is wrong ! ...");
            firstRunFlag = -1;
    	}else if( !mFIDOSDCardPresent ) {//no FIDO card found, skip
            if(DEBUG_MODE) 
            	Logger.e(logTag, " mFIDOSDCardPresent is FALSE, no FIDO card present ! ...");
            firstRunFlag = -1;             
    	}else if( dbFile == null || firstRunFlag == 1 ) {
            if(DEBUG_MODE) 
            	Logger.w(logTag, "mGTDBFile is null or firstRun==1 ("+dbFile+" : firstRUN=="+firstRunFlag+"), will call new to initialize one ...");
        	try {
	            dbFile = new SEFileAccess(GTActivity.FIDO_DB_FILE_ID);
	            dbFile.checkExistAndInit();
	    		firstRunFlag = 0;
        	}catch(FileNotFoundException e) {
                if(DEBUG_MODE) 
                	Logger.e(logTag, "Got FileNotFoundException when new SEFileAccess(98), it's firstRun, will creat an EF first ...");
        		firstRunFlag = 1;
        	}catch(IOException e) {
                Logger.e(logTag, "Got IOException when new SEFileAccess(98)");
                Logger.e(logTag, e);
				// A first run that was already detected is kept, so initKeyFileAndSetPubkeyInfo
				// still creates the key files.
				if( firstRunFlag != 1 )
					firstRunFlag = -1;
        	}
    	}else {
            if(DEBUG_MODE) 
            	Logger.w(logTag, "mGTDBFile is !=null, it's: "+dbFile);
            if(DEBUG_MODE) 
            	Logger.w(logTag, "firstRUN is: "+ firstRunFlag);
    	}
    }

    /**
     * Returns the serial as hex bytes, each followed by a colon. For example, {0x0A,0xFF} gives
     * "0A:FF:". A failed native read resets mSerialNumber to empty and returns "". A cached serial
     * is formatted without touching the card.
     */
    public String reReadSerialNumberFromFileAndSetVar() {
        StringBuilder sb = new StringBuilder();
        if(mSerialNumber.length == 0) {
            if(DEBUG_MODE) 
            	Logger.w(logTag, "** mSerialNumber.length==0, will re-read from sd card ! ");

        	int[] snLen = new int[2];
        	byte[] serialNumBytes = new byte[256];
        	int serialNumberFileId = 97;
    		int result = readSerialNumber(serialNumberFileId, serialNumBytes, snLen);
            if(result !=0) {
                if(DEBUG_MODE) 
                	Logger.e(logTag, "** ERR in getSerialNumber(), calling readSerialNumber() got ret = "+result);
                mSerialNumber = new byte[]{};
                sb.setLength(0);
            }else {
                if(DEBUG_MODE) 
                	Logger.d(logTag, "** serial number size: "+ snLen[0]);
                mSerialNumber = new byte[snLen[0]];
                if(DEBUG_MODE) 
                	Logger.d(logTag, "** serial number is: \n");
                for (int i=0; i< snLen[0]; i++) {
                    mSerialNumber[i] = serialNumBytes[i];
                    sb.append(String.format("%02X:", serialNumBytes[i]));
                }
    			if( DEBUG_MODE ) 
    				Logger.d(logTag, "        " +sb.toString());
            }                                
        }else {
        	for (int i=0; i<mSerialNumber.length; i++) {
                sb.append(String.format("%02X:", mSerialNumber[i]));
            }
        }
        return sb.toString();
    }

	/**
	 * When the native call returns 0, the result is pinTrial[0]; for example, 0 with pinTrial[0]=3
	 * returns 3. Any other native code, including the card-locked one, is returned unchanged, so
	 * callers have to tell trial counts apart from error codes.
	 */
	public int getSDPinTrials() {
    	int pinTrialsRemain = 0;
    	int[] pinTrial = new int[2];

    	// returns the trials left on success, otherwise the error code
    	pinTrialsRemain = getPinTrials(pinTrial);
    	if (pinTrialsRemain == 0) {//OK
    		if(DEBUG_MODE) Logger.d(GTCore.logTag, "getPinTrials OK = "+pinTrialsRemain +", left pin trial ="+pinTrial[0]);
    		pinTrialsRemain = pinTrial[0];
    	}else if(pinTrialsRemain == 0x0F000022) {//card locked
    		if(DEBUG_MODE) Logger.e(GTCore.logTag, "getPinTrials, card locked error !!"+ pinTrialsRemain );
    	}else {
    		if(DEBUG_MODE) Logger.e(GTCore.logTag, "getPinTrials ERR returned = "+pinTrialsRemain +", left pin trial ="+pinTrial[0]);
    	}
    	return pinTrialsRemain;
	}
	
	/**
	 * If the card check fails, the object is left with dbFile null and firstRunFlag -1. A
	 * TmException from initialize is only logged, so getInstance always returns an object.
	 */
	private GTCore() {
		if(DEBUG_MODE) Logger.d(logTag, "** ----- in constructor, calling setFIDOSDCardPresentStatus() to set flags ...");
		
		int nRet = this.checkSetFIDOSDCardPresentStatus();
		if( nRet == OP_FAIL ) {
	    	if(DEBUG_MODE) Logger.e(logTag, "sdCardExist check OP_FAIL, not going further !");
	    	if(DEBUG_MODE) Logger.e(logTag, "** ----- err and outof constructor, -----------------------------------------");
		}else {
			checkSetFirstRunAndInitFromConstructor();
			
			if(DEBUG_MODE) Logger.v(logTag, "in constructor, firstRunFlag set to: "+ firstRunFlag);
			
	        if( mFIDOSDCardPresent ) {
	    	    try {
	    	    	if( DEBUG_MODE) Logger.w(logTag, "** ----- doing initilize task of 98 to save time for later ..." );
	    	    	initialize(String.valueOf(GTActivity.FIDO_DB_FILE_ID), null, null);//mContext is null here
	    	    }catch(TmException e) {
	    	    	Logger.e(logTag, "constructor calling initalize got TmException !");
	    	    	Logger.e(logTag, e);
	    	    }
	    	}
	        if(DEBUG_MODE) Logger.d(logTag, "** ----- outof constructor, ----------------------------------------------------");        
		}
	}

    /**
     * Stores the context and path. It rebuilds and loads the DB manager whenever mDbManager or
     * mTokenId is null, so a call after dbUnInitialize reloads from the card. Then it resolves the
     * device ID, finds or adds the matching PinDsmToken, and disables that token when no card is
     * flagged present.
     */
    @Override
    public void initialize(String directoryPath, ITmEncryptDecrypt xmlEncryptDecrypt, Context ctx) throws TmException
    {
        if(DEBUG_MODE) Logger.setLogEnabled(DEBUG_MODE);
        if(DEBUG_MODE) Logger.i(logTag, "inside GTCore.initialize(),  directoryPath = "+ directoryPath + " )" );        
        
        Logger.initLogger(ctx);
        mContext = ctx;
        mDbFilePath = directoryPath;
        
        if (mDbManager == null || mTokenId == null) {
            if(DEBUG_MODE) Logger.w(logTag, "inside GTCore.initialize(),  mDbManager is: "+ (mDbManager == null ? "NULL" : mDbManager) 
            		+" mTokenId is: " +(mTokenId == null ? "NULL" : mTokenId )+ ", will new one ..." );
        	
	        mDbManager = new GTDbManager(this);
	        mDbManager.dbInitialize(mDbFilePath, xmlEncryptDecrypt);
	        mDbManager.load();
        }
        
        // Created only once, so the context given on the first call stays with the module. From
        // the constructor that context is null.
        if (mCryptoModule == null) {
            if(DEBUG_MODE) Logger.w(logTag, "inside GTCore.initialize(),  mCryptoModule is null, will new one ..." );
        	mCryptoModule = new GTCryptoModule( ctx );			            	
        }

	    String deviceId = mDbManager.GetDeviceID();
	    mTokenId = deviceId;
	    if(DEBUG_MODE) Logger.i(logTag, "tokenId= "+ deviceId );
	    IToken pinToken = null;
	    if (deviceId.length() > 0){
	    	boolean exists = false;
	        // Looking the token up by tuid keeps repeated initialize calls from adding the same
	        // device twice.
	        for (IToken token : mTokenList) {
	            if (token.tuid().equals(deviceId)) {
	                pinToken = token;
	                exists = true;
	                break;
	            }
	        }
	        if (!exists){
	             pinToken = new PinDsmToken(this, deviceId, this);
	             mTokenList.add(pinToken);
	        }
	    }else {
	    	if( DEBUG_MODE) 
	    		Logger.e(logTag, "tokenId.length()<=0, sd card might not have serial number perso-ed !");
	    	// An empty device ID means no serial number, so the card is treated as absent from
	    	// here on.
	    	mFIDOSDCardPresent = false;
	    }

        if( ismFIDOSDCardPresent()) {
        	if(DEBUG_MODE) Logger.i(logTag, "FIDO SD card present, default enable PinDsmtoken !!" );
        } else {
        	if(DEBUG_MODE) Logger.i(logTag, "FIDO SD card not found, disable PinDsmtoken !!" );
            SetStateIn setStateIn = new SetStateIn();
            SetStateIn.StateType st = new SetStateIn.StateType();

            st.Key = AuthenticatorApi.StateEnum.Enabled;
            st.Value = "no";

            setStateIn.State = st;
            // pinToken is null when the device ID was empty, and then there is no token to
            // disable.
            if (pinToken != null) {
                pinToken.setState(setStateIn);
            }
        }
    }

	@Override
    public void uninitialize(){
		// mTokenId is cleared by the dbUnInitialize override, so the next initialize rebuilds the
		// manager. mDbManager itself is kept.
		if(DEBUG_MODE) Logger.w(logTag, "inside uninitialize(), will uninitialize vars ..." );
        if (mDbManager != null){
            mDbManager.dbUnInitialize();
        }
        pinVerified = false;
        mCryptoModule = null;
    }

    //initializes with the given context if the token id is not known yet
    public boolean outerIsTokenRegistered( Context ctx ) {
    	// Returns false if initialize throws TmException. Otherwise it asks the DB manager whether
    	// mTokenId is registered.
    	boolean ret = false;
    	if(DEBUG_MODE) Logger.d(logTag, "in outerIsTokenRegistered(), checking if mTokenId: "+mTokenId+" is registered !" );
    	try{
    		if( mTokenId !=null) {
    			if( DEBUG_MODE) Logger.w(logTag, "mTokenId is not null and it's: "+ mTokenId );
    		}else {
    			if(DEBUG_MODE) Logger.w(logTag, "mTokenId is null, will initialize GTCore using ctx: "+ ctx );
				initialize(String.valueOf(GTActivity.FIDO_DB_FILE_ID), null, ctx);
    		}
			ret = mDbManager.isTokenRegistered(mTokenId, null, null);
    	}catch( TmException ee ) {
    		if(DEBUG_MODE) Logger.e(logTag, "outerIsTokenRegistered() got error !");
    		if(DEBUG_MODE) Logger.e(logTag, ee );
    	}
		return ret;
    }

    /**
     * Checks only whether the SharedPreferences XML file named PATTERN_PREFS_NAME exists in the
     * app's shared_prefs directory, not what it contains. mContext must have been set.
     */
    public boolean isPatternSaved() {
    	boolean ret = false;
    	
		if(DEBUG_MODE) Logger.d(logTag, "inside GTCore.isPatternSaved()");
    	
		File f2check = new File(mContext.getFilesDir()+"/../shared_prefs/"+PATTERN_PREFS_NAME+".xml");
		if(DEBUG_MODE) Logger.d(logTag, "checking pattern pref file existence of: "+f2check.getAbsolutePath());
		if(f2check.exists()) {
			ret = true;
			if(DEBUG_MODE) Logger.d(logTag, "pattern pref file exist !!");
		}
        else {// --- no pattern file yet
        	ret = false;
    		if(DEBUG_MODE) Logger.d(logTag, "pattern pref file not saved yet !!");
        }
    	return ret;
    }

    /**
     * INSERTED relies on the present flag from an earlier card check and does not check again.
     * REMOVED only asks the runtime to run pending finalizers.
     */
    public void handleNewOrCardInsertRemovedEvent(Context context, CheckSDCardMode mode) {
    	if(DEBUG_MODE) Logger.i("GTCore.handleNewOrCardInsertRemovedEvent", "checking SD card present, mode == " + mode);
    	switch (mode) {
    	case NEWFROM_CONSTRUCTOR:
    		if(DEBUG_MODE) Logger.d(logTag, "Skipping the setFIDOSDCardPresentStatus() here, it's done in constructor already ...");
    		break;
    	case INSERTED:
    		if (ismFIDOSDCardPresent()) {
    			if(DEBUG_MODE) Logger.w("GTCore.handleNewOrCardInsertRemovedEvent", "ismSDCardPresent() OK, will bringup GTDevInfoActivity.class to verify.");
    			Intent intent = new Intent(context, GTDevInfoActivity.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			context.startActivity(intent);
    		} else if(DEBUG_MODE) {
    			Logger.e("GTCore.handleNewOrCardInsertRemovedEvent", "ismSDCardPresent()==false,  It's not a GT SD card");
    		}
    		break;
    	case REMOVED:
    		if(DEBUG_MODE) Logger.w(logTag, "calling runFinalization() ...");
    		Runtime.getRuntime().runFinalization();
    		break;
    	default:
    		if(DEBUG_MODE) Logger.e("GTCore.handleNewOrCardInsertRemovedEvent", "checking SD card present, unrecognized mode == " + mode);
    		break;
    	}
    }
    
	/**
	 * Returns 0 on success or OP_FAIL. Any nonzero native code, and a null PIN, are collapsed into
	 * -1, and the returned trial count is dropped. Success also marks the PIN as verified.
	 */
	protected int callingJNItoChangePIN(byte[] oldPin, byte[] newPin) {
		int iReturn = OP_FAIL;
        int[] iSDCardRemainingNum = new int[]{0,0}; // index 0 returns the pin trials left
        if (oldPin != null && newPin != null) {
			if( DEBUG_MODE ) Logger.w(logTag, "calling JNI changeCardPIN() with oldPIN and newPIN ...");
            iReturn = changeCardPIN(oldPin, newPin, iSDCardRemainingNum);
            if( iReturn == 0 ) {
				if( DEBUG_MODE ) Logger.d(logTag, "changePIN OK, returned = "+iReturn);
				if( DEBUG_MODE ) Logger.d(logTag, "setting the flag of TokenGateService.setmPinVerified().");
				setmPinVerified(true);
            } else if( iReturn != 0 ) {
				if( DEBUG_MODE ) Logger.e(logTag, "changeCardPIN returned = "+iReturn + ", left pin trial ="+iSDCardRemainingNum[0] + ", possible wrong oldPIN");
				iReturn = OP_FAIL;
            }
        } else  {
			if( DEBUG_MODE ) Logger.e(logTag, "oldPIN and newPIN should not be null, something is wrong ...");
			iReturn = OP_FAIL;
        }
		
		return iReturn;
	}

    /**
     * Keeps the XML token database in a card file reached through seFile instead of at a file
     * path. The path arguments are logged and not used for I/O.
     */
    public static class GTDbManager extends TmCore.TmDbManager 
    {
    	final GTCore gtCore;

        /**
         * Set by dbInitialize. While it is null, LoadEncFile and SaveEncFile throw BAD_TOKEN.
         */
        SEFileAccess seFile = null;
        public GTDbManager( GTCore pCore ) {
        	// TmDbManager is an inner class of TmCore, so the qualified pCore.super() call binds
        	// this manager to pCore as its enclosing instance.
        	pCore.super();
        	gtCore = pCore;
        }

    	/**
    	 * Uses the stored DeviceId attribute when there is one. Otherwise it derives the ID from
    	 * the card serial with bytesToHex, with no colons: {0x12,0xAB} gives "12AB". It then
    	 * stores the ID and flushes. With no serial it returns "" without storing anything.
    	 */
    	@Override
        public String GetDeviceID() throws TmException
        {
    		if( GTCore.DEBUG_MODE )
    			Logger.i(GTCore.logTag, "Inside GTDbManager, GetDeviceID()");
            String result = mDevicesElement.getAttribute("DeviceId");
            if( result.length() == 0 ) { //derive from the card serial number
            	result = GTCore.bytesToHex( gtCore.mSerialNumber );
            	if(result.length() > 0) {
    	            mDevicesElement.setAttribute("DeviceId", result);
    	            this.flush(true);
            	}else {
    				if( GTCore.DEBUG_MODE )
    					Logger.e(GTCore.logTag, "No serialNumber on card, maybe it's not GT FIDO card !");
    				return result;
            	}
            }
    		if( GTCore.DEBUG_MODE )
    			Logger.i(GTCore.logTag, "Inside GTDbManager, GetDeviceID(), deviceID= " + result);
            return result;
        }

    	/**
    	 * Parses the whole seFile content as XML into mDocument. An IOException clears both seFile
    	 * and gtCore.dbFile so a later dbInitialize reopens the file. A NullPointerException or
    	 * ParserConfigurationException is only logged and mDocument is left as it was. A
    	 * SAXException becomes BAD_TOKEN.
    	 */
    	@Override
        public void LoadEncFile(String aDBFilePath) throws TmException
        {
    		if( GTCore.DEBUG_MODE ) Logger.w(GTCore.logTag, "Inside GTCore LoadEncFile(), got aDBFilePath = "+aDBFilePath+"... but we're using fileID now ..." );

        	byte[] mSEFileContent;
        	InputStream dbInputStream = null;
    		DocumentBuilderFactory docFactory;
    		DocumentBuilder docBuilder; 

            try
            { 
            	if( this.seFile == null ) {
            		Logger.e(GTCore.logTag, "got mSEFile null, something is wrong !!" );
            		throw new TmException(TmError.Error.BAD_TOKEN, "in LoadEncFile, cannot access SEFile: "+aDBFilePath);
            	}
                if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "mSEFile instance != null, calling its getContent() ..." );

            	mSEFileContent = seFile.getContent();
            	if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "mSEFile.getContent() returned byte[] length == "+mSEFileContent.length );

        		docFactory = DocumentBuilderFactory.newInstance();
        		docBuilder = docFactory.newDocumentBuilder();
        		dbInputStream = new ByteArrayInputStream( mSEFileContent );

                mDocument = docBuilder.parse( dbInputStream );

            } 
            catch (IOException e) 
            {
    			if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, "IOException ! ... TmDbManager.LoadEncFile( "+ e.getMessage() +" )");
    			if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, "will null the mSEFile and mGTDBFile ...");
    			seFile = null;
    			gtCore.dbFile = null;
                throw new TmException(TmError.Error.BAD_TOKEN, "in LoadEncFile, cannot do getContent() !");
            }         
            catch (NullPointerException ee) 
            {
    			if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, "NullPointerException ! ... TmDbManager.LoadEncFile( "+ ee.getMessage() +" )");
    			if( GTCore.DEBUG_MODE ) Logger.w(GTCore.logTag, "null pointer is possible when bytes==empty since we clean XMLdb in debug version for testing purpose, should be fine for now ...");
    			if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, ee );
            } 
            catch (ParserConfigurationException e) 
            {
                Logger.e(GTCore.logTag, "ParserConfigurationException ! ... TmDbManager.LoadEncFile( "+ e.getMessage() +" )");
                Logger.e(GTCore.logTag, e );
            } 
            catch (SAXException e) 
            {
                Logger.e(GTCore.logTag, "SAXException ! ... TmDbManager.LoadEncFile( "+ e.getMessage() +" )");
                Logger.e(GTCore.logTag, e );
                throw new TmException(TmError.Error.BAD_TOKEN, "in LoadEncFile, cannot parse the content of SEFile: "+aDBFilePath);
            } 
            finally
            {
            	// Closes the byte stream on every path, including after the exceptions above.
            	if( dbInputStream != null ) {
            		try {
            			dbInputStream.close();
            		} catch (IOException e) {
            			Logger.e(GTCore.logTag, "2nd Exception in LoadEncFile finally() ... TmDbManager.LoadEncFile( "+ e.getMessage() +" )");
            			Logger.e(GTCore.logTag, e );
            		}
            	}
            }
        }

    	/**
    	 * Serializes mDocument into a string and writes its bytes, in the platform default
    	 * charset, to seFile. Serialization happens before the seFile null check. A nonzero
    	 * writeContent result is only logged, not thrown. A TransformerException from building the
    	 * transformer is logged and swallowed, while a failed transform becomes FAILURE.
    	 */
    	@Override
        protected void SaveEncFile(String aDbFilePath) throws TmException {
            if(GTCore.DEBUG_MODE) Logger.w(GTCore.logTag, "Inside GTCore SaveEncFile(), got aDbFilePath = "+aDbFilePath +"... but we're using fileID now ..." );

            String saveXmlStr = "";
            try
    		{
            	//	generate file content
            	Transformer transformer = TransformerFactory.newInstance().newTransformer();
            	DOMSource source = new DOMSource( mDocument );
            	StringWriter writer = new StringWriter();
            	StreamResult result = new StreamResult(writer);

            	try
            	{
            		transformer.transform(source, result);
            	}
            	catch (TransformerException e)
            	{
            		e.printStackTrace();
            		throw new TmException(TmError.Error.FAILURE, "in SaveEncFile, cannot serialize the db !");
            	}
            	saveXmlStr = writer.toString();

    			byte[] out = saveXmlStr.getBytes();

    			if( this.seFile == null  ) {
    				Logger.e(GTCore.logTag, "got mSEFile null, something is wrong !!" );
    				throw new TmException(TmError.Error.BAD_TOKEN, "in SaveEncFile, cannot access SEFile: "+aDbFilePath);
    			}

    			if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "mSEFile instance != null, calling its writeContent() ..." );

                int nRet = this.seFile.writeContent( out );
                if (nRet != 0)
    			{
                    if( GTCore.DEBUG_MODE ) Logger.e(GTCore.logTag, "calling mSEFile.writeContent( err, returned = "+nRet+", check LogCat output !");
                }else {
                    if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "calling mSEFile.writeContent( returned OK ! ");
                }
    		}
    		catch (IOException e)
    		{
    			throw new TmException(TmError.Error.BAD_TOKEN, "in SaveEncFile, cannot do writeContent() !");
    		}
            catch (TransformerException e)
            {
                Logger.e(GTCore.logTag, "TmDbManager.SaveEncFile( "+ e.getMessage() +" )");
                Logger.e(GTCore.logTag, e );
            }      
        }

    	/**
    	 * Runs the base setup first, then reuses gtCore.dbFile or opens a new file from the path
    	 * parsed as an int; a non-numeric path raises NumberFormatException. If opening fails,
    	 * dbFile becomes null and seFile is not assigned, so a later LoadEncFile throws BAD_TOKEN
    	 * while seFile is still null.
    	 */
    	@Override
    	public void dbInitialize( final String aDbFilePath, ITmEncryptDecrypt xmlEncryptDecrypt ) throws TmException {

    		if( GTCore.DEBUG_MODE ) Logger.i(GTCore.logTag, "GTDbManager.dbInitialize( aDbFilePath = "+aDbFilePath+" ), calling super.dbInitialize()");

    		super.dbInitialize(aDbFilePath, xmlEncryptDecrypt);

    		if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "GTDbManager.dbInitialize() new a SEFileAccess with aDbFilePath = "+aDbFilePath );

    		if( gtCore.dbFile == null ) {
    			if( GTCore.DEBUG_MODE ) Logger.w(GTCore.logTag, "GTDbManager.dbInitialize(), mGTDBFile==null ... It's very likely the card is missing when service started, or GTCore just starated from constructor !!" );
    			try {
    				gtCore.dbFile = new SEFileAccess(Integer.parseInt(aDbFilePath));
    				gtCore.dbFile.checkExistAndInit();
    				seFile = gtCore.dbFile;
    			} catch (FileNotFoundException e) {
    				Logger.e(GTCore.logTag, "Got FileNotFoundException when new SEFileAccess("+aDbFilePath+"), shouldn't happen here ...");
    	        	Logger.e(GTCore.logTag, e);
    	        	gtCore.dbFile = null;
    			}catch(IOException e){
    				Logger.e(GTCore.logTag, "Got IOException when new SEFileAccess("+aDbFilePath+")");
    	        	Logger.e(GTCore.logTag, e);
    	        	gtCore.dbFile = null;
    			}		

    		} else {
    			if( GTCore.DEBUG_MODE ) Logger.d(GTCore.logTag, "GTDbManager.dbInitialize(), mGTDBFile!=null, good, just use if for db init ..." );
    			seFile = gtCore.dbFile;
    		}        
    	}

        /**
         * Clearing mTokenId makes the next initialize rebuild and reload the manager.
         */
        @Override
        public void dbUnInitialize()
        {
    		if( GTCore.DEBUG_MODE ) Logger.i(GTCore.logTag, "GTDbManager.dbUnInitialize(), calling super.dbUnInitialize() ..." );
            super.dbUnInitialize();
            gtCore.mTokenId = null;
        }

    }
}
