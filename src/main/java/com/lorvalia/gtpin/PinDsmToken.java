/*
 * Drives a PIN authenticator token from its PIN screen to its key records. To get user input,
 * `getEnrollData` and `deregister` start `GTActivity` and block on a registered `SharedObject`
 * until the activity leaves a string in it. That string is kept in `encPin`. `TSEnroll` and
 * `TSIdentify` turn the card's serial number into the enrollment value. `RegAsymmetric` then
 * enrolls or identifies and has `PerformAsymmetricProvision` store the key record, with its
 * private key wrapped by `TSProtectKey`. Later, `authenticate` unwraps that key with
 * `TSGetDecryptedKey` and signs the server challenge. `mEnrollmentAttributes` is shared state:
 * `TSEnroll` fills it and `PerformAsymmetricProvision` writes it to the database, so enrollment
 * must come before provisioning.
 */
package com.lorvalia.gtpin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;

import com.garletra.android.framework.api.AuthUser;
import com.garletra.android.framework.api.AuthenticateIn;
import com.garletra.android.framework.api.AuthenticateOut;
import com.garletra.android.framework.api.AuthenticatorApi;
import com.garletra.android.framework.api.AuthenticatorApi.AuthFactorEnum;
import com.garletra.android.framework.api.AuthenticatorApi.AuthSchemeEnum;
import com.garletra.android.framework.api.AuthenticatorApi.AuthSuiteEnum;
import com.garletra.android.framework.api.AuthenticatorApi.InstallEnum;
import com.garletra.android.framework.api.AuthenticatorApi.OpType;
import com.garletra.android.framework.api.AuthenticatorApi.RegModeEnum;
import com.garletra.android.framework.api.AuthenticatorApi.RegSchemeEnum;
import com.garletra.android.framework.api.AuthenticatorApi.SecTypeEnum;
import com.garletra.android.framework.api.DeregisterIn;
import com.garletra.android.framework.api.GetInfoOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.api.GetUIOut.AuthFactor;
import com.garletra.android.framework.api.GetUIOut.Button;
import com.garletra.android.framework.api.ParamsAsym1pass;
import com.garletra.android.framework.api.RegisterIn;
import com.garletra.android.framework.api.RegisterIn.PrefSuiteType;
import com.garletra.android.framework.api.RegisterOut;
import com.garletra.android.framework.api.VendorInfo;
import com.garletra.android.framework.tm.core.GetInfoParams;
import com.garletra.android.framework.tm.core.TmCore;
import com.garletra.android.framework.tm.core.inf.ITmDbManager.UserParams;
import com.garletra.android.framework.types.TmError;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;
import com.garletra.android.utils.SharedObject;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorvalia.gtpin.core.prov.GTAsymKeySupport;
import com.haibison.android.lockpattern.LockPatternActivity;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PinDsmToken extends TmCore.TmToken {

    /**
     * The core whose context, crypto module, serial number and database manager every method here
     * uses.
     */
    final GTCore gtCore;
	private final String logTag = "GTCore.PinDsmToken";
	/**
	 * Bytes of the last string the PIN activity returned through `getEnrollData`; `TSGetEncPin`
	 * hands them out, and it stays null until that method has run once.
	 */
	private byte[] encPin = null;
	/**
	 * Set only by the three-argument constructor; `TSGetTokenUI` calls methods on it, so that
	 * method needs a token built with that constructor.
	 */
	private GTCore gtCoreInstance = null;
	 
    public PinDsmToken(GTCore aCore, String aTokenTUID) {
		// `TmToken` is an inner class of `TmCore`, so its constructor is invoked with `aCore` as
		// the enclosing instance.
		aCore.super(aTokenTUID);
		gtCore = aCore;
	}
	public PinDsmToken(GTCore aCore, String aTokenTUID, GTCore apCore) {
		aCore.super(aTokenTUID);
		gtCore = aCore;
		gtCoreInstance = apCore;
	}

    // shows the pin activity, waits for its result and returns the enrollment data
    private String getEnrollData( int UItype, GetInfoParams getInfoParams ) throws TmException {
		// Only an empty result is reported as cancelled; any non-empty string is accepted and the
		// returned value does not depend on it.
		String enrollDataHashStr = "";
		
		Context ctx = gtCore.mContext;
		
		Intent intent = new Intent(ctx, GTActivity.class );
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The object is registered under a lock id, which travels in the intent as `LOCK` so the
		// activity can find it, fill in its result and wake this thread; `tmpObject` gives the
		// activity this token.
		SharedObject s = new SharedObject("Lock_GetInputInfo");
		int lockId = SharedObject.acquireLockId(s);
		s.tmpObject = this;
		if( GTCore.DEBUG_MODE ) Logger.i("GTCore.PinDsmToken", "in GetInputInfo(), SharedObject.acquireLockId(lock) got lockId = "+lockId);
		intent.putExtra("LOCK", lockId); 
		// UI type 3 is used by `changePin`; `TSEnroll`, `TSIdentify` and `deregister` use type 2.
		intent.putExtra("UI", UItype );

        intent.putExtra("CHANGE_TOKEN_ENABLED",getInfoParams.getChangeTokenButtonIsEnabled());
        intent.putExtra("CHANGE_TOKEN_TEXT",getInfoParams.getChangeTokenButtonText());
		
		// The activity is started while the monitor is held. A notify from it, which must take the
		// same monitor, can therefore only run once `wait()` has released it, and the result
		// cannot be lost.
		synchronized( s ) { 
			// Both branches start the same activity; a PIN change differs only in the UI type
			// carried by the intent.
			if( UItype == 3 ) {//change pin
				if( GTCore.DEBUG_MODE ) Logger.w("GTCore.PinDsmToken", "change pin in GTCore.PinDsmToken.GetInputInfo() .. should do something extra ... ");
				ctx.startActivity( intent );//activity: pin pattern
			}else {
				ctx.startActivity( intent );//activity: pin pattern
             }

			try {
				if( GTCore.DEBUG_MODE ) Logger.i("GTCore.PinDsmToken", "GetInputInfo() is in lock.wait()...");
				// This blocks the calling thread until the activity notifies; it must not be
				// called on the main thread, or the activity could never run.
				s.wait();
			} catch (InterruptedException e1) {
				// An interrupt is only logged, and the code goes on to read whatever the shared
				// object holds.
				if( GTCore.DEBUG_MODE ) Logger.e("GTCore.PinDsmToken", e1);
				if( GTCore.DEBUG_MODE ) Logger.i("GTCore.PinDsmToken", "InterruptedException");
			}
		}
		if( GTCore.DEBUG_MODE ) Logger.i("GTCore.PinDsmToken", "GetInputInfo() has lock.wait()...done");
		// The lock id is released after waking, whatever the outcome, so ids are not left
		// registered.
		SharedObject.releaseLockId(lockId);
		if( GTCore.DEBUG_MODE ) Logger.i("GTCore.PinDsmToken", "calling SharedObject.releaseLockId("+lockId+")");                        
		String pin = s.object();
		if( GTCore.DEBUG_MODE ) Logger.i("GTCore.PinDsmToken", "GetInputInfo() got pin" );

		this.encPin = pin.getBytes();
		if (this.encPin == null)
		{
			throw new TmException(TmError.Error.NOT_REGISTERED);
		}
		else if ( this.encPin.length == 0)
			throw new TmException(TmError.Error.CANCELED);

		// The enrollment value is the Base64 of the SHA-1 of the card serial number, so it is the
		// same on every call for one card. `TSIdentify` and `verifyPIN` look enrollments up by
		// this exact string, with the same `DEFAULT` encoding.
		byte[] sha1 = gtCore.mCryptoModule.sha1(gtCore.mSerialNumber);
		if (sha1 == null)
			throw new TmException(TmError.Error.FAILURE, "Internal");
		enrollDataHashStr = Base64.encodeToString(sha1, Base64.DEFAULT);
		if( GTCore.DEBUG_MODE )
			Logger.w("GTCore.PinDsmToken", "*** generateEnrollData = "+enrollDataHashStr);
    	return enrollDataHashStr;
	}

    /**
     * Wraps a private key for storage: it decodes URL-safe Base64, encrypts with the crypto module
     * keyed by the serial number, and re-encodes URL-safe. `PerformAsymmetricProvision` uses it,
     * and `TSGetDecryptedKey` reverses it in `authenticate`.
     */
    public String TSProtectKey(String skey) throws TmException
    {
        byte[] key = Base64.decode(skey, Base64.URL_SAFE);
        
    	byte[] encrypted_key = gtCore.mCryptoModule.EncryptViaPIN(gtCore.mSerialNumber, key);
        return Base64.encodeToString( encrypted_key, Base64.URL_SAFE);
    }

	/**
	 * Inverse of `TSProtectKey`; both sides use `URL_SAFE`, so a stored key round-trips unchanged.
	 */
	public String TSGetDecryptedKey(String skey) throws TmException
    {
		byte[] encrypted_key = Base64.decode(skey, Base64.URL_SAFE);
		byte[] key = gtCore.mCryptoModule.DecryptViaPIN(gtCore.mSerialNumber, encrypted_key);
        return Base64.encodeToString(key, Base64.URL_SAFE);
    }

	@Override
	public byte[] TSGetEncPin() {
		return encPin;
	}
    
    /**
     * Retrieves the token information
     */
    @Override
    public GetInfoOut TSGetTokenInfo() throws TmException
    {
        if(GTCore.DEBUG_MODE) Logger.i("GTCore.PinDsmToken", "TSGetTokenInfo(mId = " + mId + ")");
        
        //  Get application version
        try
        {
            // The version is read only for the log, yet a missing package still fails the call
            // with `FAILURE`.
            PackageManager manager = gtCore.mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(gtCore.mContext.getPackageName(), 0);
            String version = info.versionName;
            if(GTCore.DEBUG_MODE) Logger.i("GTCore.PinDsmToken", "TSGetTokenInfo(version = " + version + ")");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.e("GTCore.PinDsmToken", "Can't get application version.");
            throw new TmException(TmError.Error.FAILURE, "Can't get application version.");
        }
        
        GetInfoOut tokenInfo = new GetInfoOut();
        tokenInfo.AuthFactor = AuthenticatorApi.AuthFactorEnum.PIN;
        tokenInfo.Description = "Test HW PIN Authenticator for Android";
        tokenInfo.Install = AuthenticatorApi.InstallEnum.Removable;
        tokenInfo.SecType = AuthenticatorApi.SecTypeEnum.SecureModule;
        tokenInfo.SecDisplay = false;

        tokenInfo.Attestation.TAID = "GOT#SEPATAND1";
        tokenInfo.Attestation.Vendor.Name = "go-trust";
        tokenInfo.Attestation.Vendor.Website = "go-trust.com";
        // Each capability list holds one entry: RS256, Asym1pass, `AUTH_JWS` and `REG_JWS`.
        // `RegAsymmetric` matches the server's suites against `AuthSuites`, so a suite missing
        // here can never be registered.
        tokenInfo.AuthSuites.add(AuthenticatorApi.AuthSuiteEnum.RS256);
        tokenInfo.RegModes.add(AuthenticatorApi.RegModeEnum.Asym1pass);
        tokenInfo.AuthSchemes.add(AuthenticatorApi.AuthSchemeEnum.AUTH_JWS);
        tokenInfo.RegSchemes.add(AuthenticatorApi.RegSchemeEnum.REG_JWS);
        VendorInfo vInfo = new VendorInfo();
        vInfo.Name = "go-trust";
        vInfo.Website = "go-trust.com";
        tokenInfo.Vendors = new ArrayList<VendorInfo>();
        tokenInfo.Vendors.add(vInfo);
        
        // The JSON is built only for the debug log; the object itself is returned.
        Gson gson = new Gson();
        String tokenInfoStr = gson.toJson(tokenInfo);
        if(GTCore.DEBUG_MODE) Logger.i("GTCore.PinDsmToken", "TSGetTokenInfo(tokenInfoStr = " + tokenInfoStr + ")");
        return tokenInfo;
    }
    
    @Override
    public GetUIOut TSGetTokenUI() throws TmException
    {
        Resources res = gtCore.mContext.getResources();

        Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.about);
        Bitmap btnIcon = BitmapFactory.decodeResource(res, R.drawable.delete);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteArrayOutputStream btnStream = new ByteArrayOutputStream();
        
        // PNG is lossless, so the quality argument 100 does not change the bytes; they are sent
        // Base64-encoded in `Icon` and `BtnIcon`.
        icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
        btnIcon.compress(Bitmap.CompressFormat.PNG, 100, btnStream);

        byte[] iconBlobBytes = stream.toByteArray();
        byte[] btnIconBlobBytes = btnStream.toByteArray();
        
        if( GTCore.DEBUG_MODE ) {
        	iconBlobBytes = new byte[] {'W','O','W', '.','.', '.' };
			btnIconBlobBytes = new byte[] {'W','O','W', '.','.', '.' };
        }
    	
        GetUIOut uiInfo = new GetUIOut();
        uiInfo.Text     = res.getString(R.string.GetUITextText);
        uiInfo.Title    = res.getString(R.string.GetUITextTitle);
        uiInfo.Icon     = Base64.encodeToString(iconBlobBytes, Base64.DEFAULT);
        uiInfo.BtnIcon  = Base64.encodeToString(btnIconBlobBytes, Base64.DEFAULT);

        uiInfo.AuthFactor = new GetUIOut.AuthFactor();
        uiInfo.AuthFactor.Id    = AuthenticatorApi.AuthFactorEnum.PIN;
        uiInfo.AuthFactor.Title = gtCore.mContext.getString( R.string.Auth_factor_title_PIN );
        uiInfo.AuthFactor.Text  = gtCore.mContext.getString( R.string.Auth_factor_Text_PIN );
        uiInfo.HelpURL  = res.getString(R.string.HelpURL);

        Gson gson = new Gson();
        // The null arguments give no extra filter; this asks only whether this token id has any
        // registration. It gates the deregister button below.
        boolean tokenRegistered = gtCore.mDbManager.isTokenRegistered(mId, null, null);
        if(GTCore.DEBUG_MODE) Logger.i("GTCore.PinDsmToken", "Token isTokenRegistered returned =" + tokenRegistered );

        GetUIOut.Button button = new GetUIOut.Button();
        button.Name             = res.getString(R.string.GetUIChangePaswdText);
        button.Id               = 0; //index
        // Card state is refreshed first so the button flags below reflect whether the card is
        // present now.
        gtCore.handleNewOrCardInsertRemovedEvent(gtCore.mContext, GTCore.CheckSDCardMode.NEWFROM_CONSTRUCTOR );
        // Change PIN is offered only when a pattern is saved and the card is present; its action
        // is the JSON of an API object with `Op` set to `ChangePin`.
        button.Enabled          = gtCoreInstance.isPatternSaved() && gtCoreInstance.ismFIDOSDCardPresent();
		AuthenticatorApi api    = new AuthenticatorApi();

        api.Op                  = "ChangePin";

        button.Action           = gson.toJson(api);
        uiInfo.Button.add(button);

        // Index 1 is deregister; it needs a registration and the card, and asks for confirmation
        // with `ConfirmText`. Its action carries an empty `DeregisterIn`.
        button = new GetUIOut.Button();
        button.Name             = res.getString(R.string.GetUITNV1);
        button.Id               = 1; //index
        button.Enabled          = tokenRegistered && gtCoreInstance.ismFIDOSDCardPresent();
        button.ConfirmText      = res.getString(R.string.GetUIWarn);
        api                     = new AuthenticatorApi();
        api.Op                  = AuthenticatorApi.OpType.Deregister.name();
        api.In                  = (JsonObject) gson.toJsonTree(new DeregisterIn());

        button.Action           = gson.toJson(api);
        uiInfo.Button.add(button);
        return uiInfo;
    }
    
    public boolean verifyPIN(String pin)
    {
        boolean result = false;
        
        try
        {
        	byte[] pinBytes = null;
        	// For a string of the form A, separator, B, only the bytes of A are checked.
        	if( pin.indexOf(LockPatternActivity.PINSEPERATOR) !=-1 ){
        		String[] patternSplit = pin.split(LockPatternActivity.PINSEPERATOR);
            	pinBytes = patternSplit[0].getBytes();
        	}else {
        		pinBytes = pin.getBytes();
        	}
            // Any non-zero status from the card check makes the result false without a database
            // lookup.
            if ( pinBytes == null || gtCore.verifyCardPIN(pinBytes, new int[2]) != 0) 
            { 
                result = false;
                return result;
            }
            
			// the card checks the PIN; enrollment keeps the hash of the card's serial number
			String pinEnc = Base64.encodeToString(gtCore.mCryptoModule.sha1(gtCore.mSerialNumber), Base64.DEFAULT);
			// A match needs an enrollment of this token whose `Data` attribute equals the
			// serial-number hash stored at enrollment.
			String user = gtCore.mDbManager.GetEnrollmentIDEx(mId, "Data", pinEnc); 
            if(null != user)
            {
                result = true;
            }
            else
            {//pin is null or user not found 
        		result = false;
            }
        } catch (TmException e) {
			Logger.e("GTCore.PinDsmToken", e);
		} finally {
			if( GTCore.DEBUG_MODE ) Logger.i("GTCore.PinDsmToken", "verifyPin returned="+result  );
        }
        return result;
    }

    /**
     * Always returns true; when the token is registered it shows the PIN screen with UI type 3.
     * The enrollment value is discarded, but `encPin` is updated, and errors are only logged.
     */
    public boolean changePin()
    {
        try
        {
            if(GTCore.DEBUG_MODE) Logger.v(logTag, ":: in PinDsmToken.changePin(),  mId = " + mId);
            if(GTCore.DEBUG_MODE) Logger.v(logTag, ":: in PinDsmToken.changePin(),  no longer do changePIN here ... always return true now !");
            
			if (gtCore.mDbManager.isTokenRegistered(mId, null, null)) {
				getEnrollData( 3, new GetInfoParams() );
			}
		}catch( TmException e ) {
			Logger.e(logTag, e );
        }
        return true;
    }

    @Override
    public void TSEnroll(String userId, String aUrlId) throws TmException
    {
        String enrollMentAttr = getEnrollData( 2, new GetInfoParams() );
            
        // Kept only in memory here; `PerformAsymmetricProvision` writes it to the database, so
        // this must run before provisioning.
        mEnrollmentAttributes.put("Data", enrollMentAttr);
    }

    @Override
    public String TSIdentify(GetInfoParams getInfoParams) throws TmException
    {
        String enrollmentId = null;

        // `getInfoParams` carries the transaction text and button settings shown on the PIN
        // screen.
        String enrollMentAttr = getEnrollData( 2, getInfoParams );
        if(GTCore.DEBUG_MODE) Logger.i(logTag, "***My enrollMentAttr ="+ enrollMentAttr );
        enrollmentId = gtCore.mDbManager.GetEnrollmentIDEx(mId, "Data", enrollMentAttr);
            // No enrollment with this `Data` value, or an empty id, means the token has no user
            // here.
            if (enrollmentId == null || enrollmentId.length() == 0)
            {
                throw new TmException(TmError.Error.NOT_REGISTERED);
            }
            if(GTCore.DEBUG_MODE) Logger.i(logTag, "enrollmentId="+ enrollmentId );

        return enrollmentId;
    }

    @Override
    protected String PerformAsymmetricProvision(String origin, String userId, String accountName, String enrollmentId, String challenge, String suite, String scheme, String AAID) throws TmException
    {
		if ( GTCore.DEBUG_MODE ) Logger.d(logTag, "GTCore.PinDsmToken PerformAsymmetricProvision("+suite+")" );
		// An empty or missing challenge fails the call before any key is made.
		if( (challenge == null) || (challenge.length() == 0))
		{
			Logger.e(logTag, "ERROR: Server chalange is empty" );
			throw new TmException(TmError.Error.FAILURE, "ERROR: Server chalange is empty");
		}

		GTAsymKeySupport aKeySupport = new GTAsymKeySupport( userId, origin, AAID, challenge, suite, null);
		
		// The bundle starts with only the key file id; the code below reads `PUB_KEY` and
		// `PRIV_KEY` from it after `getKeyRegistrationData`, so that call must fill them in.
		Bundle priKeyData = TSGetAttestationKeys();

		String result;
		try {
		    result = aKeySupport.getKeyRegistrationData(priKeyData );
		} catch (NoSuchAlgorithmException ex) {
            Logger.e(logTag, "PerformAsymmetricProvision: Not implemented algorithm" );
            // Returning null lets `RegAsymmetric` try the next matching suite instead of failing
            // at once.
            return null;
        }
		
		if (result == null)
		{
			Logger.e(logTag, "ERROR: Cannot generate asymmetric key pair");
			throw new TmException(TmError.Error.FAILURE, "ERROR: Cannot generate asymmetric key pair");
		}

		String pubKey = priKeyData.getString("PUB_KEY");
		String priKey = priKeyData.getString("PRIV_KEY");
    
		// The private key is stored only in the form made by `TSProtectKey`; `authenticate`
		// unwraps it.
		gtCore.mDbManager.AddRecordAsym(origin, userId, accountName, mId, enrollmentId, null, suite, scheme, pubKey, TSProtectKey(priKey));
    
		// Each attribute collected by `TSEnroll`, such as `Data`, is stored for this enrollment
		// id. Any failure becomes a `FAILURE` carrying its message.
		for (String key : mEnrollmentAttributes.keySet())
		{
			try
			{
				gtCore.mDbManager.AddEnrollmentAttribute(mId, enrollmentId, key, mEnrollmentAttributes.get(key));
			}
			catch(Exception e)
			{
				Logger.e(logTag, "mDbManager.AddEnrollmentAttribute(" + e.getMessage() + ")");
				throw new TmException(TmError.Error.FAILURE, e.getMessage());
			}
		}
		return result;
    }
    
    /**
     * Attempt to deregister a token or user
     */
    @Override
    public void deregister(DeregisterIn in) throws TmException
    {
		if ( GTCore.DEBUG_MODE ) Logger.i(logTag, "inside GTCore.deregister() ..." );
    	// Deregistration shows the same PIN screen as identification, type 2, and waits on its own
    	// shared object in the same way.
    	int uiType = 2;
		Context ctx = gtCore.mContext;
		
		Intent intent = new Intent(ctx, GTActivity.class );
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		SharedObject s = new SharedObject("Lock_deregister");
		int lockId = SharedObject.acquireLockId(s);
		s.tmpObject = this;
		if( GTCore.DEBUG_MODE ) Logger.i(logTag, "in deregister(), SharedObject.acquireLockId(lock) got lockId = "+lockId);
		intent.putExtra("LOCK", lockId); 
		intent.putExtra("UI", uiType );
		
		synchronized( s ) { 
			ctx.startActivity( intent );//activity: pin pattern
			try {
				if( GTCore.DEBUG_MODE ) Logger.i(logTag, "deregiste()r is in lock.wait()...");
				s.wait();
			} catch (InterruptedException e1) {
				if( GTCore.DEBUG_MODE ) Logger.e(logTag, e1);
				if( GTCore.DEBUG_MODE ) Logger.i(logTag, "InterruptedException");
			}
		}
		if( GTCore.DEBUG_MODE ) Logger.i(logTag, "deregister() has lock.wait()...done");
		SharedObject.releaseLockId(lockId);
		if( GTCore.DEBUG_MODE ) Logger.i(logTag, "calling SharedObject.releaseLockId("+lockId+")");                        
		String pin = s.object();
		if( GTCore.DEBUG_MODE ) Logger.i(logTag, "deregister() got pin" );
		// An empty result, meaning cancel or error, stops here before anything is removed.
		if(pin.length() <=0) {
			if( GTCore.DEBUG_MODE ) Logger.e(logTag, "deregister() pin.length() <=0 error !");
			throw new TmException(TmError.Error.FAILURE, "User Cancelled or other Error !!");
		}else {
			if( GTCore.DEBUG_MODE ) Logger.i(logTag, "deregister() pin.length() OK !" );
			
        // With a user id, only that user's record for this origin and token is removed. Without
        // one, `deleteRecord` is called with just the origin and token id.
        if( in.UserID != null && !in.UserID.equals( "" ) ) {
            // User ids longer than 512 characters are rejected; `RegAsymmetric` applies the same
            // limit.
            if (in.UserID.length() > 512)
            {
                Logger.e(logTag, "remove( ERROR: aUserId.length() > VCS_MAX_PATH )");
               	throw new TmException(TmError.Error.FAILURE, "remove( ERROR: aUserId.length() > VCS_MAX_PATH )");
            }

            String enrollment = gtCore.mDbManager.GetUserEnrollmentID(in.Origin, in.UserID, mId);
            if (enrollment == null) {
                Logger.e(logTag, "remove( ERROR: No enrollment for this UrlID, aUserId, TokenID");
                throw new TmException(TmError.Error.NOT_REGISTERED);
            }
            gtCore.mDbManager.RemoveRecord( in.Origin, in.UserID, mId);
            gtCore.mDbManager.flush(true);
        } else {
            gtCore.mDbManager.deleteRecord(in.Origin, mId);
			}
		}
    }

	@Override
	public AuthenticateOut authenticate(AuthenticateIn in) throws TmException {
		AuthenticateOut out = new AuthenticateOut();
		if ( GTCore.DEBUG_MODE ) Logger.i(logTag,"authenticate in GTCore");
		if ( GTCore.DEBUG_MODE ) Logger.i(logTag,"authenticate in GTCore, InParam :" + in);
	
        String aUrlId = in.Origin;
        String aUserId = in.UserID;
		// The challenge is required: this chain is read without null checks.
		String authChallange = in.AuthInfo.Challenge.Challenge;
		String transactionText = null;
		// Transaction text is passed on only when it is non-empty, both to the PIN screen and to
		// the signed data.
		if (in.Transaction != null && in.Transaction.Text != null && in.Transaction.Text.length() > 0)
		{
			transactionText = in.Transaction.Text;
		}
		
		String buttonText = null;
		Boolean isDisplayed = false;
		
		if (in.TransactionDetailsButton != null)
		{
			buttonText = in.TransactionDetailsButton.ButtonText;
			isDisplayed = in.TransactionDetailsButton.IsDisplayed;
		}
		
		String changeText = null;
		Boolean changeEnabled = false;
		if (in.ChangeTokenBtn != null)
		{
			changeText = in.ChangeTokenBtn.buttonText;
			changeEnabled = in.ChangeTokenBtn.isEnabled;
		}
		
        // These asserts run only when assertions are enabled, so they cannot be relied on as
        // checks.
        assert(aUrlId != null);
        assert(authChallange != null);
        
		if ( GTCore.DEBUG_MODE ) Logger.i(
				logTag, 
				"TmToken.authenticate( aUrlId = "+aUrlId+", aUserId = "+aUserId+", authChallange = "+authChallange+" )");

        // This shows the PIN screen with the transaction and button details, then resolves the
        // card's enrollment id; it throws `NOT_REGISTERED` if there is none.
        String enrollmentId = TSIdentify(new GetInfoParams(transactionText, aUrlId, isDisplayed, buttonText, changeText, changeEnabled));

        // When a user id is given, that user's enrollment must be the one just identified, or the
        // call fails.
        if (aUserId != null && aUserId.length() > 0)
        {
            String userFind = gtCore.mDbManager.GetUserEnrollmentID(aUrlId, aUserId, mId);
            if (userFind == null || enrollmentId == null || !userFind.equals(enrollmentId))
            {
                Logger.e(logTag, "User not found" );
                throw new TmException(TmError.Error.FAILURE, "User not found");
            } else if (GTCore.DEBUG_MODE) Logger.i(logTag, "verification passed");
        }

        List<UserParams> users = gtCore.mDbManager.GetUserListEx(aUrlId, mId, enrollmentId);
        // With several users and a given id, the list is cut down to the matching user. For
        // example, users a and b with id b leave only b; if nothing matches, all users stay.
        if (users.size() > 1 && aUserId != null)
        {
            for (int i = 0; i < users.size(); i++)
            {
                if (aUserId.equals(users.get(i).mUser))
                {
                    UserParams par = new UserParams(users.get(i).mUser, users.get(i).mAccountName, users.get(i).mAuthSuite, users.get(i).mAuthScheme ,users.get(i).mPublicKey, users.get(i).mPrivateKey);
                    users.clear();
                    users.add(par);
                    break;
                }
            }
        }

        if (users.size() <= 0)
        {
            Logger.e(logTag, "authenticate. user authentiction failed");
            throw new TmException(TmError.Error.FAILURE, "authenticate. user authentiction failed");
        }

		out.Users = new ArrayList<AuthUser>();
		for (UserParams user : users)
		{	            
        	// The token's `TAID` is used as the attestation id in the signed data.
        	GetInfoOut tInfo = getInfo();
			GTAsymKeySupport aKeySupport = new GTAsymKeySupport( user.mUser, aUrlId, tInfo.Attestation.TAID, authChallange, user.mAuthSuite, transactionText);
			
			Bundle priKeyData = new Bundle();
			priKeyData.putString( "PUB_KEY", user.mPublicKey );
			// The stored private key is unwrapped with `TSGetDecryptedKey` before signing.
			priKeyData.putString( "PRIV_KEY", TSGetDecryptedKey( user.mPrivateKey) );
			
			AuthUser authUser = new AuthUser();
			authUser.UserID = user.mUser;
			authUser.AccountName = user.mAccountName;
			// `valueOf` throws on a suite or scheme name it does not know; that happens outside
			// the try below and ends the whole call.
			authUser.Suite = AuthenticatorApi.AuthSuiteEnum.valueOf( user.mAuthSuite );
			authUser.Scheme =  AuthenticatorApi.AuthSchemeEnum.valueOf( user.mAuthScheme );
	            		            	
			// A failed signature skips only that user, so `out.Users` may come back empty without
			// an exception.
			try {
				authUser.Data = aKeySupport.getSignedDataInAuth(priKeyData );
				if( authUser.Data == null) {
					Logger.e(logTag, "GTSign failed" );
					continue;
				}
				if( GTCore.DEBUG_MODE ) Logger.d(logTag, "GTSign :"+ authUser.Data);
			} catch (NoSuchAlgorithmException e) {
				Logger.e(logTag, "NoSuchAlgorithmException, Sign failed !!\n"+ e.getMessage() );
				continue;
			} catch (Exception e) {
				Logger.e(logTag, "Exception in PinDsmToken.authenticate(), Sign failed !!"+ e.getMessage() );
				continue;
			}
            
			out.Users.add(authUser);
		}
		
		return out;
	}

	@Override
	protected
	RegisterOut RegAsymmetric(RegisterIn in) throws TmException
    {
        RegisterOut out = new RegisterOut();

		if ( GTCore.DEBUG_MODE ) Logger.d(logTag,"GTCore.PinDsmToken RegAsymmetric");
        String aUserId = in.UserID;
        String aUrlId = in.Origin;
        String aAccountName = in.AccountName;

        assert(aUserId != null);
        assert(aUrlId != null);

        // The same 512-character limit on user ids as in `deregister`.
        if (aUserId.length() > 512)
        {
            Logger.e(logTag, "RegAsymmetric. Bad user id");
            throw new TmException(TmError.Error.FAILURE, "RegAsymmetric. Bad user id");
        }

        // An existing registration for this origin, user and token is removed first, so
        // registering again replaces it.
        if (gtCore.mDbManager.GetUserEnrollmentID(aUrlId, aUserId, mId) != null)
        {
            gtCore.mDbManager.RemoveRecord(aUrlId, aUserId, mId);     
        }
        
        String enrollmentId = gtCore.mDbManager.GetUserEnrollmentID(aUrlId, aUserId, mId);

        // Attributes are cleared so that only those collected by this call's enrollment are
        // stored.
        mEnrollmentAttributes.clear();

		// A token already registered is identified through the PIN screen to reuse its enrollment
		// id. Otherwise `TSEnroll` collects the `Data` attribute, and a new id is generated below
		// when none exists.
		if (gtCore.mDbManager.isTokenRegistered(mId, null, null)) {
			enrollmentId = TSIdentify(new GetInfoParams(null, aUrlId));
		} else {
			TSEnroll( aUserId, aUrlId+"/ostp/info" );
		}
            if (enrollmentId == null)
            {
                enrollmentId = gtCore.mDbManager.GenerateUserEnrollmentID(mId);
                if (enrollmentId == null)
                {
                    Logger.e(logTag, "RegAsymmetric( ERROR: GenerateUserEnrollmentID failed)");
                    throw new TmException(TmError.Error.FAILURE, "RegAsymmetric( ERROR: GenerateUserEnrollmentID failed)");
                }
            }

        GetInfoOut info = getInfo();
        
        if (info.AuthSuites == null  || info.AuthSuites.size() == 0)
        {
            Logger.e(logTag, "ERROR: No supported authentication suites");
            throw new TmException(TmError.Error.FAILURE, "ERROR: No supported authentication suites" );
        }

        String keyReg = null;
        // only the first Asym1pass suite is used
        for (RegisterIn.PrefSuiteType suite: in.PreferedSuites)
        {
            // Only the first Asym1pass entry is examined. Its suites are tried in the server's
            // order, each against this token's suites. The first match that provisions
            // successfully ends the search, while a null result moves on to the server's next
            // suite.
            if (suite.Mode.equals(AuthenticatorApi.RegModeEnum.Asym1pass))
            {
                JsonObject params = suite.Params;
                Gson gson = new Gson();
                ParamsAsym1pass asymParam = gson.fromJson(params, ParamsAsym1pass.class);

                for (AuthenticatorApi.AuthSuiteEnum ase: asymParam.AuthSuites)
                {
                    for(AuthenticatorApi.AuthSuiteEnum serverSuit : info.AuthSuites)
                    {
                        if (serverSuit.equals(ase))
                        {
                            String aAuthSuite = ase.toString();
                            keyReg = PerformAsymmetricProvision(aUrlId, aUserId, aAccountName, enrollmentId, asymParam.Challenge.Challenge, aAuthSuite, "AUTH_JWS", info.Attestation.TAID);
                            break;
                        }
                    }
                    if (keyReg != null) break;
                }
                break;
            }
        }

        // No matching suite, or no successful provisioning, fails the registration.
        if (keyReg == null)
        {
            Logger.e(logTag, "RegAsymmetric( ERROR: can not generate key registration data)");
            throw new TmException(TmError.Error.FAILURE, "RegAsymmetric( ERROR: can not generate key registration data)");
        }

        out.Data = keyReg;
        out.Mode = AuthenticatorApi.RegModeEnum.Asym1pass;
        out.Scheme = AuthenticatorApi.RegSchemeEnum.REG_JWS;
        // Flushing writes the record and attributes added during provisioning.
        gtCore.mDbManager.flush(true);
        return out;
    }

	@Override
	public Bundle TSGetAttestationKeys() {
		Bundle b = new Bundle();
		// Only the file id of the attestation private key is given; `GTAsymKeySupport` uses the
		// bundle and returns the keys in it.
		b.putInt("PRIKEY_FID", GTActivity.ATTEST_PRIKEY_FILE_ID);
		return b;
	}

}
