/*
 * Runs a token module whose tokens register users with origins through an authenticator kernel and
 * keep the results in an XML database that lives in memory and is saved to one file. TmCore holds
 * the shared state: the database path, the context, the crypto module and one TmDbManager, and
 * every TmToken reaches these through its enclosing instance. The order is initialize first, then
 * the manager's load, which reads the file or builds an empty FidoDB tree. After that, register
 * goes to RegAsymmetric, then PerformAsymmetricProvision, the kernel's register call and
 * AddRecordAsym, and a forced flush writes the whole tree back. The tree keeps users per origin
 * under URLs and enrollments per token, with reference counters, under Devices, and the add and
 * remove methods keep those two halves in step.
 */
package com.garletra.android.framework.tm.core;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Base64;

import com.garletra.android.framework.api.AuthenticateIn;
import com.garletra.android.framework.api.AuthenticateOut;
import com.garletra.android.framework.api.AuthenticatorApi;
import com.garletra.android.framework.api.AuthenticatorApi.AuthSuiteEnum;
import com.garletra.android.framework.api.AuthenticatorApi.RegModeEnum;
import com.garletra.android.framework.api.DeregisterIn;
import com.garletra.android.framework.api.DsmGetInfoOut;
import com.garletra.android.framework.api.DsmGetLogsOut;
import com.garletra.android.framework.api.GetInfoOut;
import com.garletra.android.framework.api.GetRegistrationsIn;
import com.garletra.android.framework.api.GetRegistrationsOut;
import com.garletra.android.framework.api.GetRegistrationsOut.RegistrationType;
import com.garletra.android.framework.api.GetStateIn;
import com.garletra.android.framework.api.GetStateOut;
import com.garletra.android.framework.api.GetUIOut;
import com.garletra.android.framework.api.ParamsAsym1pass;
import com.garletra.android.framework.api.RegisterIn;
import com.garletra.android.framework.api.RegisterIn.PrefSuiteType;
import com.garletra.android.framework.api.RegisterOut;
import com.garletra.android.framework.api.SetStateIn;
import com.garletra.android.framework.tm.IToken;
import com.garletra.android.framework.tm.ITokenModule;
import com.garletra.android.framework.tm.core.inf.ICryptoModule;
import com.garletra.android.framework.tm.core.inf.ITmDbManager;
import com.garletra.android.framework.tm.core.inf.ITmDbManager.UserParams;
import com.garletra.android.framework.tm.core.inf.ITmEncryptDecrypt;
import com.garletra.android.framework.tm.core.inf.ITmTS;
import com.garletra.android.framework.types.LogoType;
import com.garletra.android.framework.types.TmError.Error;
import com.garletra.android.framework.types.TmException;
import com.garletra.android.utils.Logger;
import com.garletra.android.utils.LoggerFile;
import com.google.gson.Gson;
import com.dorrotro.authenticator.AKException;
import com.dorrotro.authenticator.IAuthenticatorKernel;
import com.dorrotro.authenticator.IAuthenticatorKernel.RegisterData;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Token module that owns the token list and the database manager. The inner TmToken and
 * TmDbManager classes read mDbManager, mContext, mCryptoModule and mDbFilePath from the enclosing
 * instance, so they work only after initialize has set the path, context and manager.
 * mCryptoModule is public and must hold a module before any ID is generated, a key is changed or
 * an encrypted file is loaded or saved.
 */
public class TmCore implements ITokenModule {

    /**
     * Length of mKey in bytes.
     */
    private static final int CRYPT_KEY_SIZE = 8;
    /**
     * Base token that turns the generic register, deregister, state and registration-list calls
     * into database operations plus calls to the TS methods. Each instance is bound to one token
     * ID, mId, which is also the Device Id attribute in every database record it writes or looks
     * up. All tokens share the single outer mDbManager, so their changes land in the same
     * in-memory tree and file.
     */
    public abstract class TmToken implements IToken, ITmTS {

        private static final String TAG = "TmToken";
        /**
         * Starts as an empty GetInfoOut. TSGetAK reads Attestation.AkClassName from it, so that
         * part must be filled before any registration tries to build a kernel.
         */
        protected GetInfoOut mTokenInfoOut;
        /**
         * Token ID that tuid returns. TmCore.token matches on it, and the database uses it as the
         * Device Id on both the user side and the Device side.
         */
        protected String mId;
        /**
         * Name-value pairs written onto the new Enrollment element after provisioning succeeds.
         * RegAsymmetric clears the map before TSIdentify or TSEnroll run, so only pairs present
         * when PerformAsymmetricProvision loops over it are stored.
         */
        protected Map<String,String> mEnrollmentAttributes;

        public TmToken(String aId) {
            mEnrollmentAttributes = new HashMap<String,String>();
            mTokenInfoOut = new GetInfoOut();
            Logger.v(TAG, "TmToken Current Thread ID :" + android.os.Process.myTid());
            mId = aId;
        }

        /**
         * Runs one asymmetric registration for a suite already chosen by RegAsymmetric. It gets
         * the attestation keys and a kernel, calls the kernel's register with the server
         * challenge, stores the returned key pair under origin, user and enrollment, then copies
         * mEnrollmentAttributes onto that enrollment. It returns the kernel's response string.
         * When the kernel returns no data it returns null, which lets RegAsymmetric go on to the
         * next requested suite.
         */
        protected String PerformAsymmetricProvision(String aURL,
                String aUserID, String aAccountName, String aEnrollmentID,
                String aChallenge, String aSuite, String aScheme, String aTAID ) throws TmException {
            Logger.d(TAG, "PerformAsymmetricProvision(" + aSuite + ")");

            // A null or empty challenge fails with FAILURE before the attestation keys are read or
            // a kernel is built.
            if (null == aChallenge || aChallenge.length() == 0) {
                Logger.e(TAG, "ERROR: Server chalange is empty");
                throw new TmException(Error.FAILURE,
                        "ERROR: Server chalange is empty");
            }
            // The attestation bundle may be null; in that case both the private key data and its
            // password go to the kernel as empty strings.
            Bundle attestationKeys = TSGetAttestationKeys();
            IAuthenticatorKernel ak = TSGetAK();
            // TSGetAK logs and swallows every loading error. So null here covers a bad class name,
            // a class that doesn't implement the interface, a missing constructor, or a
            // constructor that throws.
            if (ak == null) {
                throw new TmException(Error.FAILURE,
                        "Failed to get Authenticator Kernel");
            }
            try {
                Logger.d(TAG, "AK: " + ak.getClass().getName());

                Logger.d(TAG, "call ak.register");
                String attestation_priv_key = "";
                String attestation_pass = "";
                if (attestationKeys != null) {
                    // The PFX_DATA and KEY_PASS entries are read by key; if the bundle lacks one,
                    // getString gives null for it.
                    attestation_priv_key = attestationKeys.getString("PFX_DATA");
                    attestation_pass = attestationKeys.getString("KEY_PASS");
                }
                // The PIN string is built from the bytes TSGetEncPin returns, using the platform
                // default charset. The same method supplied the byte form of the PIN to the
                // kernel's constructor in TSGetAK.
                String pin = new String(TSGetEncPin());
                // The argument order follows the kernel interface: attestation key, an empty
                // string, token ID, PIN, TAID, another empty string, challenge, origin URL, user
                // ID, suite and attestation password.
                RegisterData registerData = ak.register(
                        attestation_priv_key, "", mId, pin,
                        aTAID, "" , aChallenge, aURL, aUserID, aSuite, attestation_pass);
                if (null != registerData ) {
                    String response = registerData.mRegResponse;
                    Logger.d(TAG, "registerData.mRegResponse = "+response);
                    String privKey = registerData.mPrivKey;
                    Logger.d(TAG, "registerData.mPrivKey received");
                    String pubKey = registerData.mPubKey;
                    Logger.d(TAG, "registerData.mPubKey = "+pubKey);

                    // The record must be added before the attributes, because
                    // AddEnrollmentAttribute looks up the Enrollment element that AddRecordAsym
                    // creates or counts up. The enrollment-XML argument is null, so no content is
                    // parsed into the Enrollment, and the kernel's public key goes into the
                    // user-side PublicKey attribute instead.
                    mDbManager.AddRecordAsym(aURL, aUserID,
                            aAccountName, mId, aEnrollmentID, null, aSuite, aScheme, pubKey, privKey);
                    // Any failure while storing an attribute ends the registration with FAILURE.
                    // The record added just above stays in the in-memory tree, because nothing
                    // here removes it.
                    for (String s : mEnrollmentAttributes.keySet()) {

                        try {
                            mDbManager.AddEnrollmentAttribute(mId, aEnrollmentID, s,
                                    mEnrollmentAttributes.get(s));
                        } catch (Exception e) {
                            Logger.e(TAG, "mDbManager.AddEnrollmentAttribute("
                                    + e.getMessage() + ")");
                            throw new TmException(Error.FAILURE,
                                    e.getMessage());
                        }
                    }
                    return response;
                } else {
                    return null;
                }
            } catch (AKException e) {
                throw new TmException(Error.FAILURE,
                        "Failed token registration: " + e.getMessage());
            }
        }

        /**
         * Registers one user at one origin with this token in asymmetric one-pass mode. It returns
         * the kernel response as Data, with mode Asym1pass and scheme REG_JWS. An existing
         * registration for the same origin, user and token is removed first, so registering again
         * replaces the old device entry instead of adding a second one.
         */
        protected RegisterOut RegAsymmetric(RegisterIn aRegIn) throws TmException {
            RegisterOut result = new RegisterOut();
            Logger.d(TAG, "RegAsymmetric");
            String userID = aRegIn.UserID;
            String url = aRegIn.Origin;
            String accountName = aRegIn.AccountName;
            // These asserts run only when the runtime enables assertions.
            assert (userID != null);
            assert (url != null);

            // User IDs longer than VCS_MAX_PATH characters are rejected: 512 characters pass, and
            // 513 throw FAILURE.
            if (userID.length() > VCS_MAX_PATH) {
                Logger.e(TAG, "RegAsymmetric. Bad user id");
                throw new TmException(Error.FAILURE,
                        "RegAsymmetric. Bad user id");
            }


            // Removing the old record also lowers or drops its Enrollment on the Device side. The
            // lookup that follows then finds no user entry and yields null, and the enrollment ID
            // comes from TSIdentify or from generation instead.
            if (mDbManager.GetUserEnrollmentID(url, userID, mId) != null) {
                mDbManager.RemoveRecord(url, userID, mId);
            }

            String enrollmentID = mDbManager.GetUserEnrollmentID(url, userID, mId);

            mEnrollmentAttributes.clear();

            // If this token already appears under any origin and user, TSIdentify supplies the
            // enrollment ID to reuse, given only the origin. Otherwise TSEnroll runs for the user
            // and origin, and the ID is generated below.
            if (mDbManager.isTokenRegistered(mId, null, null)){
                enrollmentID = TSIdentify(new GetInfoParams(null, url));
            }
            else {
                TSEnroll(userID, url);
            }

            // A null ID, whether from the lookup or from TSIdentify, leads to a freshly generated
            // ID that no user entry of this token holds yet.
            if (enrollmentID == null) {
                enrollmentID = mDbManager.GenerateUserEnrollmentID(mId);
                if (enrollmentID == null) {
                    Logger.e(TAG,
                            "RegAsymmetric( ERROR: GenerateUserEnrollmentID failed)");
                    throw new TmException(Error.FAILURE,
                            "RegAsymmetric( ERROR: GenerateUserEnrollmentID failed)");
                }
            }
            // Token capabilities are fetched again here. The suite list must be non-empty even
            // though register already matched the mode.
            GetInfoOut infoOut = getInfo();
            if (infoOut.AuthSuites == null || infoOut.AuthSuites.size() == 0) {
                Logger.e(TAG, "ERROR: No supported authentication suites");
                throw new TmException(Error.FAILURE,
                        "ERROR: No supported authentication suites");
            }

            String regData = null;
            // Only the first preferred entry whose mode is Asym1pass is used. The break after its
            // suite loop stops the scan even when none of that entry's suites could be
            // provisioned.
            for (PrefSuiteType perSuite : aRegIn.PreferedSuites) {
                if (perSuite.Mode.equals(RegModeEnum.Asym1pass)) {
                    // The entry's Params text is parsed as JSON by Gson into the challenge and the
                    // list of requested suites.
                    ParamsAsym1pass regParams = new Gson().fromJson(
                            perSuite.Params, ParamsAsym1pass.class);
                    String supportedSuite = null;
                    // Requested suites are tried in the caller's order, and for each one the
                    // token's list is searched for an equal entry. For example, requested [A, B]
                    // with token suites [B]: A has no match and is skipped, then B matches and is
                    // provisioned with the scheme AUTH_JWS and the token's TAID.
                    for (AuthSuiteEnum reqSuite : regParams.AuthSuites) {
                        for (AuthSuiteEnum tokenSuite : infoOut.AuthSuites) {
                            if (tokenSuite.equals(reqSuite)) {
                                supportedSuite = reqSuite.toString();
                                break;
                            }
                        }
                        if (supportedSuite != null) {
                            regData = PerformAsymmetricProvision(url, userID, accountName,
                                    enrollmentID, regParams.Challenge.Challenge,
                                    supportedSuite, "AUTH_JWS",
                                    infoOut.Attestation.TAID);
                            // A null response clears the match so the next requested suite can be
                            // tried. A non-null response ends the search with that suite.
                            if (null != regData) {
                                break;
                            } else {
                                supportedSuite = null;
                            }
                        }
                    }
                    break;
                }
            }
            // Reached with no data when there was no Asym1pass entry, no requested suite is
            // supported by the token, or every attempted provision returned null.
            if (null == regData) {
                Logger.e(
                        TAG,
                        "RegAsymmetric( ERROR: can not generate key registration data)");
                throw new TmException(
                        Error.FAILURE,
                        "RegAsymmetric( ERROR: can not generate key registration data)");
            }
            result.Data = regData;
            result.Mode = AuthenticatorApi.RegModeEnum.Asym1pass;
            result.Scheme = AuthenticatorApi.RegSchemeEnum.REG_JWS;
            // The forced flush saves the whole tree, including the removal done at the start, to
            // the database file.
            mDbManager.flush(true);
            return result;
        }

        @Override
        public byte[] TSGetEncPin() {
            return null;
        }

        @Override
        public RegisterOut register(RegisterIn aRegIn) throws TmException {
            Logger.d(TAG+".register()", "Inside TmCore.TmToken.register(), calling getInfo() first !");
            GetInfoOut infoOut = getInfo();
            Logger.d(TAG+".register()", "Got info.RegModes = "+infoOut.RegModes+" info.RegModes.size() = "+(null == infoOut.RegModes ? 0 : infoOut.RegModes.size()));
            // A token that reports no registration modes fails before any preference is read.
            if (null == infoOut.RegModes || infoOut.RegModes.size() == 0) {
                Logger.e(TAG+".register()", "ERROR: No supported registration modes");
                throw new TmException(Error.FAILURE,
                        "ERROR: No supported registration modes");
            }
            String regMode = null;
            for (PrefSuiteType perSuite : aRegIn.PreferedSuites) {
                Logger.d(TAG+".register()", "perSuite in for loop: "+perSuite.Params.toString());
                for (RegModeEnum s : infoOut.RegModes) {
                    Logger.i(TAG+".register()",  "Supportet reg mode : " + s + " ; Prefered reg mode : " + perSuite.Mode);
                    if ( s.equals( perSuite.Mode ) ) {
                        regMode = perSuite.Mode.toString();
                        break;
                    }
                }
                // The inner break only leaves the mode loop; this check stops the outer loop once
                // a match exists.
                if ( null != regMode )
                    break;
            }

            // Only a mode whose toString equals REG_ASYM reaches RegAsymmetric. A mode that
            // matched but is different gets the same error as no match at all.
            if ( null == regMode ) {
                Logger.e(TAG+".register()", "ERROR: Preffered modes are not supported");
                throw new TmException(Error.FAILURE,
                        "ERROR: Preffered modes are not supported");
            }
            else if ( regMode.equals(REG_ASYM) )
                return RegAsymmetric( aRegIn );
            else {
                Logger.e(TAG+".register()", "ERROR: Preffered modes are not supported");
                throw new TmException(Error.FAILURE,
                        "ERROR: Preffered modes are not supported");
            }
        }

        @Override
        public AuthenticateOut authenticate(AuthenticateIn aAuthIn)
                throws TmException {
            return null;
        }

        @Override
        public GetInfoOut getInfo() throws TmException {
            return TSGetTokenInfo();
        }

        @Override
        public void deregister(DeregisterIn aDeregIn) throws TmException {
            if (aDeregIn.UserID == null || aDeregIn.UserID.equals("")) {
                mDbManager.deleteRecord(aDeregIn.Origin, this.mId);
                return;
            }
            if(aDeregIn.UserID.length() > VCS_MAX_PATH)
            {
                Logger.e(TAG, "remove( ERROR: aUserId.length() > VCS_MAX_PATH )");
                throw new TmException(Error.FAILURE,
                        "remove( ERROR: aUserId.length() > VCS_MAX_PATH )");
            }
            // A missing registration throws NOT_REGISTERED rather than FAILURE, so callers can
            // tell an unknown user apart from other errors.
            if(mDbManager.GetUserEnrollmentID(aDeregIn.Origin , aDeregIn.UserID , mId ) == null )
            {
                Logger.e(TAG, "remove( ERROR: No enrollment for this UrlID, aUserId, TokenID" );
                throw new TmException(Error.NOT_REGISTERED);
            }

            // RemoveRecord takes out the user-side Device entry, releases its Enrollment, and
            // drops the user and the origin when they become empty.
            mDbManager.RemoveRecord(aDeregIn.Origin, aDeregIn.UserID , this.mId);


            mDbManager.flush(true);
        }

        @Override
        public GetRegistrationsOut getRegistrations(GetRegistrationsIn aRegIn) {

            GetRegistrationsOut result = new GetRegistrationsOut();
            result.Registrations = mDbManager.GetRegistrations( aRegIn.UserID, aRegIn.Origin);
            return result;
        }

        @Override
        public String tuid() {
            return mId;
        }

        @Override
        public GetUIOut getUI() throws TmException {
            return TSGetTokenUI();
        }

        @Override
        public GetStateOut getState(GetStateIn aStateIn) throws TmException {
            GetStateOut result = new GetStateOut();
            switch (aStateIn.Key) {
            case Activated: {
                result.Value = "yes";
            }
                break;
            case Setup:
                if ( mDbManager.isTokenRegistered ( mId, aStateIn.Origin, aStateIn.UserID ) )
                    result.Value = "yes";
                else
                    result.Value = "no";
                break;
            case Enabled: {
                if ( mDbManager.isTokenDisabled(mId) ) {
                    result.Value = "no";
                } else {
                    result.Value = "yes";
                }
            }
                break;
            default: {
                throw new TmException(Error.FAILURE,
                        "Not supported state key.");
            }
            }
            return result;
        }

        @Override
        public void setState(SetStateIn aStateIn) throws TmException {
            switch (aStateIn.State.Key) {
            case Enabled: {
                if ( aStateIn.State.Value.equalsIgnoreCase("yes") )
                    mDbManager.DisableToken(mId, false);
                else
                    mDbManager.DisableToken(mId, true);
            }
                break;
            default: {
                throw new TmException(Error.FAILURE,
                        "Not supported state key.");
            }
            }
            return;
        }
        /**
         * Builds a kernel by reflection from the class name in mTokenInfoOut.Attestation, calling
         * its constructor with the database path, the context and the PIN bytes. A new kernel is
         * created on every call. Any failure is logged and null returned, and
         * PerformAsymmetricProvision turns that null into FAILURE.
         */
        public IAuthenticatorKernel TSGetAK()
        {
            String classNameStr = mTokenInfoOut.Attestation.AkClassName;
            IAuthenticatorKernel ak = null;
            try {
                Class<? extends IAuthenticatorKernel> akClass = Class
                        .forName(classNameStr).asSubclass(
                                IAuthenticatorKernel.class);
                // The constructor must take exactly (String, Context, byte[]); a class without one
                // ends in the catch and yields null.
                Class[] con_class = {String.class,Context.class,byte[].class};
                Constructor<? extends IAuthenticatorKernel> con = akClass
                        .getConstructor(con_class);
                ak = con.newInstance(mDbFilePath,mContext,TSGetEncPin());
            } catch (Exception e) {
                Logger.e(TAG, "Crypto class load error for [" + classNameStr
                        + "] Exception: " + e);
            }
            return ak;
        }

    }

    /**
     * Full database file path set by initialize. It goes both to the manager and to every kernel
     * constructor.
     */
    protected String mDbFilePath;
    /**
     * Tokens searched by token(). Each entry must be a TmToken, because token() casts the match.
     */
    protected List<IToken> mTokenList;
    public Context mContext;
    public ICryptoModule mCryptoModule;
    /**
     * The single database manager shared by all tokens, created in initialize.
     */
    public TmDbManager mDbManager;
    /**
     * Eight bytes, each set to 1 in initialize.
     */
    public byte[] mKey = new byte[CRYPT_KEY_SIZE] ;

    //strings
    private static final String TAG = "TmCore";
    /**
     * Appended in initialize only when the given path equals the app's files directory exactly.
     */
    protected static final String DB_FILE_NAME = "TmDb.xml";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String JAVAAK_CLASSNAME = "com.dorrotro.authenticator.akjava.AuthenticatorKernelJava";
    public static final String WBAK_CLASSNAME = "com.dorrotro.authenticator.akwb.AuthenticatorKernelWb";
    public static final String LOGO_PATH = "LOGO_PATH";
    public static final String LOGO_92X24 = "/92x24.png";
    public static final String LOGO_130X130 = "/130x130.png";
    public static final String LOGO_PATH_EXTENSION = "/ostp/info";
    /**
     * Compared with the toString of the mode matched in register to select RegAsymmetric.
     */
    public static final String REG_ASYM = "OSTP-ASYM-1PASS";
    private static final String SIZE_STRING = "Size";
    /**
     * Number of random bytes behind each generated enrollment ID and device ID.
     */
    private static final int SHA1_HASH_SIZE = 20;
    /**
     * Upper bound on user ID length, checked by RegAsymmetric and deregister.
     */
    public static final int VCS_MAX_PATH = 512;

    public class TmDbManager implements ITmDbManager {
        /**
         * The whole database tree; load replaces it and dbUnInitialize clears it.
         */
        protected Document mDocument;
        /**
         * Cached Devices element. load treats null here as the signal to build a new tree, and
         * every Device-side query starts from it.
         */
        protected Element mDevicesElement;
        /**
         * Cached URLs element, the root for every Website and user query.
         */
        protected Element mUrlsElement;
        /**
         * One XPath engine, reused by node() to compile each query.
         */
        protected XPath mXpath;
        /**
         * File path given by dbInitialize; both load and flush read it.
         */
        private String mDocPath;
        /**
         * Chooses the plain or encrypted file format for both loading and saving. Set it before
         * load so the file is read in the same format it was written.
         */
        private boolean mDisableEncryption;
        public TmDbManager()
        {
            mDocument = null;
            mDevicesElement = null;
            mUrlsElement = null;

            XPathFactory xpathFactory = XPathFactory.newInstance();
            mXpath = xpathFactory.newXPath();
            mDocPath = null;
            mDisableEncryption = false;
        }
        public void setmDisableEncryption(boolean mDisableEncryption) {
            this.mDisableEncryption = mDisableEncryption;
        }

        @Override
        public void load() throws TmException {
            Logger.i(TAG, "TmDbManager.load");
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder documentBuilder = null;
            try {
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                Logger.e(TAG, "TmDbManager.load( " + e.getMessage() + " )");

            }
            LoadFile(mDocPath);
            if (mDocument != null) {
                Element fidoDB = (Element) node(mDocument, "FidoDB");
                if (fidoDB != null) {
                    fidoDB.normalize();
                    NodeList deviceElements = fidoDB.getElementsByTagName("Devices");
                    // Exactly one match is required; zero or several leave the cached element
                    // unchanged.
                    if (deviceElements.getLength() == 1) {
                        mDevicesElement = (Element) deviceElements.item(0);
                    }
                    deviceElements = fidoDB.getElementsByTagName("URLs");
                    if (deviceElements.getLength() == 1) {
                        mUrlsElement = (Element) deviceElements.item(0);
                    }
                }
            }
            // Only Devices is tested here. A file with one Devices element but no single URLs
            // element keeps mUrlsElement as it was, which RemoveRecord reports as an error when it
            // is null.
            if (mDevicesElement == null) {
                mDocument = documentBuilder.newDocument();
                Element fidoDB = mDocument.createElement("FidoDB");
                fidoDB.setAttribute("Version", "1.0");
                mDevicesElement = mDocument.createElement("Devices");
                mUrlsElement = mDocument.createElement("URLs");
                fidoDB.appendChild(mDevicesElement);
                fidoDB.appendChild(mUrlsElement);
                mDocument.appendChild(fidoDB);
            }
        }

        @Override
        public void dbInitialize(String aDbFilePath, ITmEncryptDecrypt aEncryptDecrypt)
                throws TmException {
            Logger.i(TAG, "TmDbManager.initialize( aDbFilePath = "
                    + aDbFilePath + " )");
            if (aDbFilePath == null) {
                Logger.e(TAG,
                        "TmDbManager.initialize( aDbFilePath == null )");
                throw new TmException(Error.FAILURE,
                        "TmDbManager.initialize( aDbFilePath == null )");
            }
            mDocPath = aDbFilePath;
            assert (mXpath != null);
            assert (mDocPath != null);

        }

        @Override
        public void dbUnInitialize() {
            // After this, queries have no tree to work on until dbInitialize and load run again.
            Logger.i(TAG, "TmDbManager.unInitialize");
            mDocPath = null;
            mDocument = null;
            mDevicesElement = null;
        }

        @Override
        public boolean EnrollmentExists(String aDeviceID, String aEnrollmentID) {
            Logger.i(TAG, "EnrollmentExists");
            String query;
            if (aEnrollmentID == null)
                query = "./Website/Users/User/UserDevices/Device[@Id="
                        + xpathLiteral(aDeviceID) + " ]";
            else
                query = "./Website/Users/User/UserDevices/Device[@Id="
                        + xpathLiteral(aDeviceID) + " and @EnrollmentId="
                        + xpathLiteral(aEnrollmentID) + "]";
            return node(mUrlsElement, query) != null;
        }

        @Override
        public String GenerateUserEnrollmentID(String aDeviceID) {
            Logger.i(TAG, "GenerateUserEnrollmentID");
            Random rGen = new Random();
            byte[] randomBytes = new byte[SHA1_HASH_SIZE];
            String enrollmentId = null;
            boolean exists = true;
            while (exists) {
                rGen.nextBytes(randomBytes);
                enrollmentId = mCryptoModule.bytesToHexString(randomBytes);
                exists = EnrollmentExists(aDeviceID, enrollmentId);
            }
            return enrollmentId;
        }

        @Override
        public String GetDeviceID() throws TmException {
            Logger.i(TAG, "GetDeviceID");
            String deviceID = mDevicesElement.getAttribute("DeviceId");
            if (deviceID.length() == 0) {
                Random rGen = new Random();
                byte[] randomBytes = new byte[SHA1_HASH_SIZE];
                rGen.nextBytes(randomBytes);
                deviceID = mCryptoModule.bytesToHexString(randomBytes);
                mDevicesElement.setAttribute("DeviceId", deviceID);
            }
            flush(true);
            return deviceID;
        }

        @Override
        public String GetEnrollmentIDEx(String aDeviceID, String aAttrName,
                String aAttrValue) throws TmException {
            Logger.i(TAG, "GetEnrollmentIDEx");
            try {
                // AssertionError arises only when assertions are enabled; otherwise these checks
                // do nothing.
                assert (aDeviceID != null);
                assert (aAttrName != null);
                assert (aAttrValue != null);
            } catch (AssertionError e) {
                Logger.e(TAG, "GetEnrollmentIDEx. Bad parameter");
                throw new TmException(Error.FAILURE,
                        "GetEnrollmentIDEx. Bad parameter");
            }
            String xPath = "./Device/Enrollments[../@Id=" + xpathLiteral(aDeviceID) + "]";
            Node enrollments = node(mDevicesElement, xPath);
            if (enrollments == null)
                throw new TmException(Error.NOT_REGISTERED);
            String enrollmentID = null;
            Element enrollment;
            // The walk follows raw siblings and casts each one to Element. So the Enrollments
            // element must hold only Enrollment elements, with no text nodes between them, as the
            // add methods create it.
            enrollment = (Element) enrollments.getFirstChild();
            boolean found = false;
            while (enrollment != null && !found) {
                if (aAttrValue.equals(enrollment.getAttribute(aAttrName))) {
                    enrollmentID = enrollment.getAttribute("EnrollmentId");
                    found = true;
                } else {
                    enrollment = (Element) enrollment.getNextSibling();
                }
            }
            if (!found) {
                throw new TmException(Error.NOT_REGISTERED);
            }
            Logger.i(TAG, "GetEnrollmentIDEx returned :" + enrollmentID);
            return enrollmentID;
        }

        @Override
        public String GetEnrollmentSettings(String aDeviceID,
                String aEnrollmentID) {
            Logger.i(TAG, "GetEnrollmentSettings");
            return null;
        }

        @Override
        public List<LogoType> GetLogoURL(String aURL, boolean aSkipUsersCheck)
                throws TmException {
            Logger.i(TAG, "GetLogoURL");
            if (aURL == null || aURL.length() == 0) {
                Logger.e(TAG, "GetLogoURL. Bad parameter");
                throw new TmException(Error.FAILURE, "GetLogoURL. Bad parameter");
            }
            String xPath = "./Website[@URL=" + xpathLiteral(aURL) + "]";
            Node website = node(mUrlsElement, xPath);
            if (website == null)
                throw new TmException(Error.NOT_REGISTERED);
            // Unless the caller skips this check, an origin with no registered users counts as a
            // bad parameter.
            if (!aSkipUsersCheck) {
                Node users = node(website, "./Users");
                if (users == null || users.getFirstChild() == null) {
                    Logger.e(TAG, "GetLogoURL. Bad parameter");
                    throw new TmException(Error.FAILURE,
                            "GetLogoURL. Bad parameter");
                }
            }
            Node logos = node(website, "./Logos");
            if (logos == null) {
                Logger.e(TAG, "GetLogoURL. Internal");
                throw new TmException(Error.FAILURE, "GetLogoURL. Internal");
            }
            List<LogoType> logoList = new ArrayList<LogoType>();
            // Each URL child becomes a LogoType, with its text as URL and its Size attribute, in
            // the order the file holds them.
            for (Node url = logos.getFirstChild(); url != null; url = url
                    .getNextSibling()) {
                LogoType logoElement = new LogoType();
                logoElement.URL = url.getTextContent();
                logoElement.Size = ((Element) url).getAttribute("Size");
                logoList.add(logoElement);
            }
            return logoList;
        }

        @Override
        public List<RegistrationType> GetRegistrations(String aUserId, String aURL) {

            List<RegistrationType> result = new ArrayList<RegistrationType>();

            List<Node> websitesList = new ArrayList<Node>();

            if (null != aURL && aURL.length() != 0 && (null == aUserId || aUserId.length() == 0))
            {
                String xPath = "./Website/Users[../@URL="
                        + xpathLiteral(aURL) + "]";
                Node usersList = node(mUrlsElement, xPath);
                if (usersList != null) {
                    websitesList.add(usersList);
                    RegistrationType rt = new RegistrationType();
                    rt.Origin = aURL;
                    // websitesList holds exactly one Users element here, so the loop only walks
                    // that element's children.
                    for (Node iter : websitesList) {
                        Element user;
                        for (user = (Element) iter.getFirstChild(); user != null; user = (Element) user
                                .getNextSibling()) {
                            String userID = user.getAttribute("ID");
                            rt.Users.add(userID);
                        }
                    }
                    result.add(rt);
                    return result;
                }
            }
            else if (null != aURL && aURL.length() != 0 && null != aUserId && aUserId.length() != 0)
            {
                String xPath = "./Website/Users[../@URL="
                        + xpathLiteral(aURL) + "]";
                Node usersList = node(mUrlsElement, xPath);
                if (usersList != null) {
                    websitesList.add(usersList);
                    RegistrationType rt = new RegistrationType();
                    rt.Origin = aURL;
                    for (Node iter : websitesList) {
                        Element user;
                        for (user = (Element) iter.getFirstChild(); user != null; user = (Element) user
                                .getNextSibling()) {
                            String userID = user.getAttribute("ID");
                            if (userID.equals(aUserId))
                                rt.Users.add(userID);
                        }
                    }
                    result.add(rt);
                    return result;
                }
            }
            else if ((aURL == null || aURL.length() == 0) && (aUserId == null || aUserId.length() == 0))
            {
                // Walks the children of URLs directly and casts each to Element, so URLs must
                // contain only Website elements.
                for (Element website = (Element) mUrlsElement.getFirstChild(); website != null
                        ; website = (Element) website
                        .getNextSibling()) {
                    Node users = node(website, "./Users");
                    if (users != null) {
                        RegistrationType rt = new RegistrationType();
                        rt.Origin = website.getAttribute("URL");
                        Element user;
                        for (user = (Element) users.getFirstChild(); user != null; user = (Element) user
                                .getNextSibling()) {
                            String userID = user.getAttribute("ID");
                            rt.Users.add(userID);
                        }
                        result.add(rt);
                    }
                }
            }
            return result;
        }

        @Override
        public String GetUserEnrollmentID(String aURL, String aUserID,
                String aDeviceID) {
            Logger.i(TAG, "GetUserEnrollmentID");
            String xPath = "./Website/Users/User/UserDevices/Device[../../../../@URL="
                    + xpathLiteral(aURL)
                    + " and ../../@ID="
                    + xpathLiteral(aUserID)
                    + " and @Id=" + xpathLiteral(aDeviceID) + "]";
            Node device = node(mUrlsElement, xPath);
            if (device != null) {
                return ((Element) device).getAttribute("EnrollmentId");
            }
            return null;
        }

        @Override
        public List<String> GetUserList(String aURL, String aDeviceID)
                throws TmException {
            Logger.i(TAG, "GetUserList");
            String xPath = "./Website/Users[../@URL=" + xpathLiteral(aURL) + "]";
            Node users = node(mUrlsElement, xPath);
            if (users == null) {
                Logger.e(TAG, "GetUserList. Bad parameter");
                throw new TmException(Error.FAILURE,
                        "GetUserList. Bad parameter");
            }
            List<String> userList = new ArrayList<String>();
            Element user;
            for (user = (Element) users.getFirstChild(); user != null; user = (Element) user
                    .getNextSibling()) {
                String userID = user.getAttribute("ID");
                if (aDeviceID != null) {
                    Node devices = node(user, "./UserDevices");
                    if (devices != null)
                        if (node(devices, "./Device[@Id=" + xpathLiteral(aDeviceID) + "]") != null)
                            userList.add(userID);
                } else
                    userList.add(userID);
            }
            return userList;
        }

        @Override
        public List<UserParams> GetUserListEx(String aURL, String aDeviceID,
                String aEnrollmentID) throws TmException {
            Logger.i(TAG, "GetUserListEx");
            List<UserParams> userParamsList = new ArrayList<UserParams>();
            List<Node> websitesList = new ArrayList<Node>();
            if (aURL != null) {
                Logger.i(TAG, "GetUserListEx aURL = " + aURL);
                String xPath = "./Website/Users[../@URL=" + xpathLiteral(aURL) + "]";
                Node usersList = node(mUrlsElement, xPath);
                if (usersList == null) {
                    Logger.e(TAG, "GetUserListEx. Internal");
                    throw new TmException(Error.FAILURE,
                            "GetUserListEx. Internal");
                }
                websitesList.add(usersList);
            } else {
                for (Element website = (Element) mUrlsElement.getFirstChild(); website != null
                         ; website = (Element) website
                        .getNextSibling()) {
                    Node users = node(website, "./Users");
                    if (users != null) {
                        websitesList.add(users);
                    }
                }
            }

            for (Node iter : websitesList) {
                Element user;
                for (user = (Element) iter.getFirstChild(); user != null; user = (Element) user
                        .getNextSibling()) {
                    String userID = user.getAttribute("ID");
                    String accountName = user.getAttribute("AccountName");
                    if (userID != "") {
                        String xPath = "./UserDevices/Device[@Id="
                                + xpathLiteral(aDeviceID) + "]";
                        if (aEnrollmentID != null && aEnrollmentID.length() > 0) {
                            xPath = "./UserDevices/Device[@Id=" + xpathLiteral(aDeviceID) +
                                    " and @EnrollmentId=" + xpathLiteral(aEnrollmentID) + "]";
                        }
                        Element device = (Element) node(user, xPath);
                        if (device != null) {
                            userParamsList.add(new UserParams(userID,
                                    accountName, device.getAttribute("Suite"),
                                    device.getAttribute("Scheme"), device.getAttribute("PublicKey"),
                                    device.getAttribute("PrivateKey")));
                        }
                    }
                }
            }

            return userParamsList;
        }

        @Override
        public void RemoveRecord(String aURL, String aUserID, String aDeviceID)
                throws TmException {
            Logger.i(TAG, "RemoveRecord");
            if (mUrlsElement == null) {
                Logger.e(TAG,
                        "TmDbManager.RemoveRecord( URLs tag does not exist )");
                throw new TmException(
                        Error.FAILURE,
                        "TmDbManager.RemoveRecord( URLs tag does not exist )");
            }
            RemoveURL(aURL, aUserID, aDeviceID);
        }

        @Override
        public void SetEnrollmentSettings(String aDeviceID,
                String aEnrollmentID, String aSettings) {
            Logger.i(TAG, "SetEnrollmentSettings");
        }

        @Override
        public void SetLogoURL(String aURL, List<LogoType> aLogoList)
                throws TmException {
            Logger.i(TAG, "SetLogoURL");
            if (aURL == null || aURL.length() == 0 || aLogoList.size() == 0) {
                Logger.e(TAG, "SetLogoURL. Bad parameter");
                throw new TmException(Error.FAILURE,
                        "SetLogoURL. Bad parameter");
            }
            String xPath = "./Website[@URL=" + xpathLiteral(aURL) + "]";
            Element website = (Element) node(mUrlsElement, xPath);
            if (website == null) {
                if (mUrlsElement != null) {
                    website = mDocument.createElement("Website");
                    website.setAttribute("URL", aURL);
                    mUrlsElement.appendChild(website);
                } else {
                    Logger.e(TAG, "SetLogoURL. Internal");
                    throw new TmException(Error.FAILURE,
                            "SetLogoURL. Internal");
                }
            }
            Node logos = node(website, "./Logos");
            if (logos != null)
                website.removeChild(logos);
            logos = mDocument.createElement("Logos");
            for (int i = 0; i < aLogoList.size(); ++i) {
                Node url = mDocument.createElement("URL");
                url.setTextContent(aLogoList.get(i).URL);
                ((Element) url).setAttribute("Size", aLogoList.get(i).Size);
                logos.appendChild(url);
            }
            website.appendChild(logos);
        }

        @Override
        public void AddEnrollmentAttribute(String aDeviceID, String aEnrollmentID,
                String aName, String aValue) throws TmException {
            Logger.i(TAG, "AddEnrollmentAttribute");
            try {
                assert (aValue != null);
            } catch (AssertionError e) {
                throw new TmException(Error.FAILURE, e.getMessage());
            }
            Element enroll = (Element) GetEnrollmentNode(aDeviceID, aEnrollmentID);
            if (enroll == null) {
                Logger.e(TAG, "AddEnrollmentAttribute. Bad parameter");
                throw new TmException(Error.FAILURE,
                        "AddEnrollmentAttribute. Bad parameter");
            }
            enroll.setAttribute(aName, aValue);
        }

        /**
         * Looks up the Enrollment with this ID under this device on the Devices side, or returns
         * null.
         */
        private Node GetEnrollmentNode(String aDeviceID, String aEnrollmentID)
                throws TmException {
            Logger.i(TAG, "GetEnrollmentNode");
            try {
                assert (aDeviceID != null);
                assert (aEnrollmentID != null);
            } catch (AssertionError e) {
                throw new TmException(Error.FAILURE, e.getMessage());
            }
            String xPath = "./Device/Enrollments/Enrollment[../../@Id=" + xpathLiteral(aDeviceID)
                    + " and @EnrollmentId=" + xpathLiteral(aEnrollmentID) + "]";
            return node(mDevicesElement, xPath);
        }

        @Override
        public void AddRecord(String aURL, String aUserID, String aDeviceID, String aEnrollmentID,
                String aPublicKey, String aClientSalt, String aAlgs, String aAlgsParams) {

            Logger.i(TAG, "AddRecord");
            String xPath = "./Website[@URL=" + xpathLiteral(aURL) + "]";
            Node website = node(mUrlsElement, xPath);
            if (website == null) {
                AddURL(aURL, aUserID, aDeviceID, aEnrollmentID, aPublicKey,
                        aClientSalt, aAlgs, aAlgsParams);
            } else {
                Element users = (Element) node(website, "./Users");
                if (users == null) {
                    users = mDocument.createElement("Users");
                    website.appendChild(users);
                }
                Node user = node(users, "./User[@ID=" + xpathLiteral(aUserID) + "]");
                if (user == null) {
                    AddUser(users, aUserID, aDeviceID, aEnrollmentID,
                            aPublicKey, aClientSalt, aAlgs, aAlgsParams);
                } else {
                    Node device = node(user, "./UserDevices/Device[@Id="
                            + xpathLiteral(aDeviceID) + "]");
                    if (device == null) {
                        AddDevice(user, aDeviceID, aEnrollmentID,
                                aPublicKey, aClientSalt, aAlgs, aAlgsParams);
                    }
                }
            }
        }
        @Override
        public void AddRecordAsym(String aURL, String aUserID, String aAccountName, String aDeviceID, String aEnrollmentID,
                String aPublicKey, String aSuite, String aScheme, String aPublic, String aPrivate) {
            Logger.i(TAG, "AddRecord");
            String xPath = "./Website[@URL=" + xpathLiteral(aURL) + "]";
            Node website = node(mUrlsElement, xPath);
            if (website == null) {
                AddURLAsym(aURL, aUserID, aAccountName, aDeviceID, aEnrollmentID, aPublicKey,
                        aSuite, aScheme, aPublic, aPrivate);
            } else {
                Element users = (Element) node(website, "./Users");
                if (users == null) {
                    users = mDocument.createElement("Users");
                    website.appendChild(users);
                }
                Node user = node(users, "./User[@ID=" + xpathLiteral(aUserID) + "]");
                if (user == null) {
                    AddUserAsym(users, aUserID, aAccountName, aDeviceID, aEnrollmentID, aPublicKey,
                            aSuite, aScheme, aPublic, aPrivate);
                } else {
                    Node device = node(user, "./UserDevices/Device[@Id="
                            + xpathLiteral(aDeviceID) + "]");
                    if (device == null) {
                        AddDeviceAsym(user, aDeviceID, aEnrollmentID, aPublicKey,
                                aSuite, aScheme, aPublic, aPrivate);
                    }
                }
            }

        }

        /**
         * Used only for an origin not yet present: it builds Website and Users, then adds the user
         * and device under them.
         */
        private void AddURL(String aURL, String aUserID, String aDeviceID, String aEnrollmentID,
                String aPublicKey, String aClientSalt, String aAlgs, String aAlgsParams) {
            Logger.i(TAG, "AddURL");
            Element website = mDocument.createElement("Website");
            website.setAttribute("URL", aURL);
            Element users = mDocument.createElement("Users");
            website.appendChild(users);
            mUrlsElement.appendChild(website);
            AddUser(users, aUserID, aDeviceID, aEnrollmentID, aPublicKey, aClientSalt,
                    aAlgs, aAlgsParams);
        }

        /**
         * Counterpart of AddURL for the asymmetric record fields.
         */
        private void AddURLAsym(String aURL, String aUserID, String aAccountName, String aDeviceID, String aEnrollmentID,
                String aPublicKey, String aSuite, String aScheme, String aPublic, String aPrivate) {
            Logger.i(TAG, "AddURLAsym");
            Element website = mDocument.createElement("Website");
            website.setAttribute("URL", aURL);
            Element users = mDocument.createElement("Users");
            website.appendChild(users);
            mUrlsElement.appendChild(website);
            AddUserAsym(users, aUserID, aAccountName, aDeviceID, aEnrollmentID, aPublicKey,
                    aSuite, aScheme, aPublic, aPrivate);
        }

        /**
         * Creates a User element with only the ID attribute, then adds the device entry under it.
         */
        private void AddUser(Node aUsers, String aUserID, String aDeviceID, String aEnrollmentID,
                String aPublicKey, String aClientSalt, String aAlgs, String aAlgsParams) {
            Logger.i(TAG, "AddUser");
            Element user = mDocument.createElement("User");
            user.setAttribute("ID", aUserID);
            aUsers.appendChild(user);
            AddDevice(user, aDeviceID, aEnrollmentID, aPublicKey, aClientSalt,
                    aAlgs, aAlgsParams);
        }


        /**
         * Same as AddUser, but it also sets AccountName, which GetUserListEx later returns.
         */
        private void AddUserAsym(Node aUsers, String aUserID, String aAccountName, String aDeviceID, String aEnrollmentID,
                String aPublicKey, String aSuite, String aScheme, String aPublic, String aPrivate) {
            Logger.i(TAG, "AddUserAsym");
            Element user = mDocument.createElement("User");
            user.setAttribute("ID", aUserID);
            user.setAttribute("AccountName", aAccountName);
            aUsers.appendChild(user);
            AddDeviceAsym(user, aDeviceID, aEnrollmentID, aPublicKey, aSuite,
                    aScheme, aPublic, aPrivate);
        }

        /**
         * Adds the user-side Device entry and links it to a Device-side Enrollment. The first link
         * for an enrollment creates it with ReferenceCounter 1 and parses aPublicKey, when given,
         * as an XML fragment into it; later links only raise the counter. For example, two users
         * sharing enrollment E on one token give a counter of 2, and RemoveDevice takes it back
         * down one per removal.
         */
        private void AddDeviceAsym(Node aUser, String aDeviceID, String aEnrollmentID,
                String aPublicKey, String aSuite, String aScheme, String aPublic, String aPrivate) {
            Logger.i(TAG,"AddDeviceAsym");
            Element newDevice;
            String xPath;
            Node userDevices = node(aUser, "./UserDevices");
            if (userDevices == null) {
                userDevices = mDocument.createElement("UserDevices");
                aUser.appendChild(userDevices);
            }
            newDevice = mDocument.createElement("Device");
            newDevice.setAttribute("Id", aDeviceID);
            userDevices.appendChild(newDevice);
            xPath = "./Device[@Id=" + xpathLiteral(aDeviceID) + "]";
            Element device = (Element) node(mDevicesElement, xPath);
            if (device == null) {
                device = mDocument.createElement("Device");
                device.setAttribute("Id", aDeviceID);
                mDevicesElement.appendChild(device);
            }
            xPath = "./Device/Enrollments/Enrollment[../../@Id=" + xpathLiteral(aDeviceID)
                    + " and @EnrollmentId=" + xpathLiteral(aEnrollmentID) + "]";
            Element enroll = (Element) node(mDevicesElement, xPath);
            if (enroll == null) {
                Element enrollments;
                xPath = "./Device/Enrollments[../@Id=" + xpathLiteral(aDeviceID) + "]";
                enrollments = (Element) node(mDevicesElement, xPath);
                if (enrollments == null) {
                    enrollments = mDocument.createElement("Enrollments");
                    device.appendChild(enrollments);
                }
                enroll = mDocument.createElement("Enrollment");
                enroll.setAttribute("EnrollmentId", aEnrollmentID);
                enroll.setAttribute("ReferenceCounter", "1");
                enrollments.appendChild(enroll);

                // Parse failures are logged and ignored, leaving the Enrollment in place without
                // content.
                if (aPublicKey != null) {
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory
                                .newInstance();
                        DocumentBuilder builder = factory
                                .newDocumentBuilder();
                        InputStream is = new ByteArrayInputStream(aPublicKey.getBytes());
                        Document enrollXML = builder.parse(is);
                        final Element enrollContentElement = enrollXML
                                .getDocumentElement();
                        // The parsed root belongs to another document, so appendChild into this
                        // tree depends on the DOM implementation accepting it; any exception lands
                        // in the catch below.
                        enroll.appendChild(enrollContentElement);
                    } catch (Exception e) {
                        Logger.e(TAG, "TmDbManager.AddDeviceAsym( "
                                + e.getMessage() + " )");
                    }
                }
            } else {
                // ReferenceCounter must parse as an integer; a non-numeric value makes
                // Integer.parseInt throw NumberFormatException out of this method.
                String counter = enroll.getAttribute("ReferenceCounter");
                int c = Integer.parseInt(counter);
                c++;
                counter = Integer.toString(c);
                enroll.setAttribute("ReferenceCounter", counter);
            }
            // The new element was already appended above, so these attributes appear in the tree
            // as soon as they are set.
            newDevice.setAttribute("EnrollmentId", aEnrollmentID);
            newDevice.setAttribute("Suite", aSuite);
            newDevice.setAttribute("Scheme", aScheme);
            newDevice.setAttribute("PublicKey", aPublic);
            newDevice.setAttribute("PrivateKey", aPrivate);
        }

        /**
         * Same linking and reference counting as AddDeviceAsym, but the user-side Device stores a
         * seed value, algorithm and algorithm parameters instead of suite, scheme and keys.
         */
        private void AddDevice(Node aUser, String aDeviceID, String aEnrollmentID,
                String aPublicKey, String aSeedValue, String aAlgs, String aAlgsParams) {
            Logger.i(TAG,"AddDevice");
            Element newDevice;
            String xPath;
            Node userDevices = node(aUser, "./UserDevices");
            if (userDevices == null) {
                userDevices = mDocument.createElement("UserDevices");
                aUser.appendChild(userDevices);
            }
            newDevice = mDocument.createElement("Device");
            newDevice.setAttribute("Id", aDeviceID);
            userDevices.appendChild(newDevice);
            xPath = "./Device[@Id=" + xpathLiteral(aDeviceID) + "]";
            Element device = (Element) node(mDevicesElement, xPath);
            if (device == null) {
                device = mDocument.createElement("Device");
                device.setAttribute("Id", aDeviceID);
                mDevicesElement.appendChild(device);
            }
            xPath = "./Device/Enrollments/Enrollment[../../@Id=" + xpathLiteral(aDeviceID)
                    + " and @EnrollmentId=" + xpathLiteral(aEnrollmentID) + "]";
            Element enroll = (Element) node(mDevicesElement, xPath);
            if (enroll == null) {
                Element enrollments;
                xPath = "./Device/Enrollments[../@Id=" + xpathLiteral(aDeviceID) + "]";
                enrollments = (Element) node(mDevicesElement, xPath);
                if (enrollments == null) {
                    enrollments = mDocument.createElement("Enrollments");
                    device.appendChild(enrollments);
                }
                enroll = mDocument.createElement("Enrollment");
                enroll.setAttribute("EnrollmentId", aEnrollmentID);
                enroll.setAttribute("ReferenceCounter", "1");
                enrollments.appendChild(enroll);

                if (aPublicKey != null) {
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory
                                .newInstance();
                        DocumentBuilder builder = factory
                                .newDocumentBuilder();
                        InputStream is = new ByteArrayInputStream(
                                aPublicKey.getBytes());
                        Document enrollXML = builder.parse(is);
                        final Element enrollContentElement = enrollXML
                                .getDocumentElement();
                        enroll.appendChild(enrollContentElement);
                    } catch (Exception e) {
                        Logger.e(TAG, "TmDbManager.AddDevice( "
                                + e.getMessage() + " )");
                    }
                }
            } else {
                String counter = enroll.getAttribute("ReferenceCounter");
                int c = Integer.parseInt(counter);
                c++;
                counter = Integer.toString(c);
                enroll.setAttribute("ReferenceCounter", counter);
            }
            newDevice.setAttribute("EnrollmentId", aEnrollmentID);
            newDevice.setAttribute("SeedValue", aSeedValue);
            newDevice.setAttribute("Alg", aAlgs);
            newDevice.setAttribute("AlgParam", aAlgsParams);
        }

        /**
         * Removes a user, or all users, from an origin, optionally only for one device. The
         * Website element is dropped once no users remain.
         */
        public void RemoveURL(String aURL, String aUserID, String aDeviceID)
                throws TmException {
            Logger.i(TAG, "RemoveURL");
            String xPath = "./Website[@URL=" + xpathLiteral(aURL) + "]";
            Node website = node(mUrlsElement, xPath);
            Node users = node(website, "./Users");
            // With a null user, the query re-runs after each removal instead of walking siblings,
            // because removal changes the child list being searched.
            if (aUserID == null) {
                String userPath = aDeviceID == null ? "./User"
                        : "./User[UserDevices/Device[@Id=" + xpathLiteral(aDeviceID) + "]]";
                Element user;
                // Each pass removes the matched user, or at least its Device entry for aDeviceID,
                // so the query stops matching that user and the loop ends. With a null device ID
                // every user is removed whole.
                while ((user = (Element) node(users, userPath)) != null) {
                    String userId = user.getAttribute("ID");
                    RemoveUser(users, userId, aDeviceID);
                }
            } else {
                RemoveUser(users, aUserID, aDeviceID);
            }
            // The Website is removed as soon as Users is empty, and its Logos go with it.
            if (users.getFirstChild() == null)
                mUrlsElement.removeChild(website);
        }

        /**
         * Removes a user's device entries, either all of them or only the given one, and removes
         * the user once no entries remain. A missing user throws NOT_REGISTERED, and a user
         * without UserDevices throws FAILURE.
         */
        private void RemoveUser(Node aUsers, String aUserID, String aDeviceID)
                throws TmException {
            Logger.i(TAG, "RemoveUser");
            String xPath = "./User[@ID=" + xpathLiteral(aUserID) + "]";
            Node user = node(aUsers, xPath);
            if (user == null) {
                Logger.e(TAG,
                        "TmDbManager.RemoveUser( No such user found )");
                throw new TmException(Error.NOT_REGISTERED);
            }
            Node devices = node(user, "./UserDevices");
            if (devices == null) {
                Logger.e(TAG,
                        "TmDbManager.RemoveUser(  No User devices tag found )");
                throw new TmException(Error.FAILURE,
                        "TmDbManager.RemoveUser(  No User devices tag found )");
            }
            if (aDeviceID == null) {
                // The first child is re-read each pass, because RemoveDevice detaches it from this
                // same list.
                while (devices.getFirstChild() != null) {
                    Element device = (Element) devices.getFirstChild();
                    String deviceId = device.getAttribute("Id");
                    RemoveDevice(devices, deviceId);
                }
                aUsers.removeChild(user);
            } else {
                RemoveDevice(devices, aDeviceID);
                if (devices.getFirstChild() == null)
                    aUsers.removeChild(user);
            }
        }

        /**
         * Removes one user-side Device entry and releases its Enrollment: the counter drops by
         * one, or the Enrollment is removed when the counter is 1. The Device-side element is
         * removed once it has no Enrollments left. For example, a counter of 2 becomes 1, and a
         * second removal deletes the Enrollment and, if it was the last one, the whole device.
         */
        private void RemoveDevice(Node aDevices, String aDeviceID)
                throws TmException {
            Logger.i(TAG, "RemoveDevice");
            Element device = (Element) node(aDevices, "./Device[@Id="
                    + xpathLiteral(aDeviceID) + "]");
            String enrollmentID = device.getAttribute("EnrollmentId");
            // The user entry is detached before the Device side is checked, so a NOT_REGISTERED
            // thrown below leaves the user side already changed in memory.
            aDevices.removeChild(device);
            String xPath = "./Device/Enrollments[../@Id=" + xpathLiteral(aDeviceID) + "]";
            Element enrollments = (Element) node(mDevicesElement, xPath);
            if (enrollments == null) {
                Logger.e(TAG,
                        "TmDbManager.RemoveDevice( No enrolments tag found )");
                throw new TmException(Error.NOT_REGISTERED);
            }
            Element enroll = (Element) node(enrollments,
                    "./Enrollment[@EnrollmentId=" + xpathLiteral(enrollmentID) + "]");
            if (enroll == null) {
                Logger.e(TAG,
                        "TmDbManager.RemoveDevice( No enrolment tag found )");
                throw new TmException(Error.NOT_REGISTERED);
            }
            String referenceCounter = enroll.getAttribute("ReferenceCounter");
            int counter = Integer.parseInt(referenceCounter);
            if (counter > 1) {
                counter--;
                referenceCounter = Integer.toString(counter);
                enroll.setAttribute("ReferenceCounter", referenceCounter);
            } else {
                enrollments.removeChild(enroll);
            }
            if (enrollments.getFirstChild() == null) {
                xPath = "./Device[@Id=" + xpathLiteral(aDeviceID) + "]";
                Node tmpDevice = node(mDevicesElement, xPath);
                mDevicesElement.removeChild(tmpDevice);
            }
        }

        /**
         * Compiles and evaluates an XPath relative to aNode and returns the first matching node,
         * or null. An invalid expression is logged and also gives null, so callers cannot tell a
         * bad query from no match.
         */
        protected Node node(Node aNode, String aPath) {
            Node result = null;
            try {
                XPathExpression expr = mXpath.compile(aPath);
                result = (Node) expr.evaluate(aNode, XPathConstants.NODE);
            } catch (XPathExpressionException e) {
                Logger.e(TAG, "node(" + e.getMessage() + ")");
            }
            return result;
        }

        /**
         * Wraps a value as an XPath string literal for the query builders. Text without double
         * quotes goes in double quotes; otherwise text without single quotes goes in single
         * quotes. Text with both is split on double quotes and joined with concat. For example,
         * a"b'c becomes concat("a", '"', "b'c").
         */
        private String xpathLiteral(String aValue) {
            // String.valueOf turns null into the text null, so a null argument is matched as that
            // literal instead of throwing.
            String value = String.valueOf(aValue);
            if (value.indexOf('"') < 0)
                return "\"" + value + "\"";
            if (value.indexOf('\'') < 0)
                return "'" + value + "'";
            StringBuilder sb = new StringBuilder("concat(");
            // The -1 limit keeps trailing empty parts, so a value ending in a double quote still
            // emits that quote.
            String[] parts = value.split("\"", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0)
                    sb.append(", '\"', ");
                sb.append('"').append(parts[i]).append('"');
            }
            sb.append(")");
            return sb.toString();
        }

        @Override
        public void flush(boolean aForce) throws TmException {

            if (aForce) {
                try {
                    SaveFile( mDocPath );
                } catch (Exception e) {
                    Logger.v(TAG, "error :" + "Failed to save DB file");
                    throw (new TmException(Error.FAILURE, "Failed to save DB file"));
                }
            }
        }

        /**
         * The format is chosen by mDisableEncryption, which must match how the file was written.
         */
        public void LoadFile( String filePath) throws TmException {
            Logger.i(TAG, "LoadFile");
            if (mDisableEncryption)
                LoadPlaneFile(filePath);
            else
                LoadEncFile(filePath);
        }

        /**
         * Parses the file as plain XML straight into mDocument.
         */
        public void LoadPlaneFile( String aPath ) throws TmException {
            Logger.i(TAG, "LoadPlaneFile");
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                mDocument = builder.parse(new File(aPath));
            } catch (Exception e) {
                Logger.e(TAG, "TmDbManager.LoadPlaneFile( "
                        + e.getMessage() + " )");
                // a missing file starts a new database; an unreadable one is not written over
                if (!(e instanceof FileNotFoundException))
                    throw new TmException(Error.FAILURE, "TmDbManager.LoadPlaneFile( " + e.getMessage() + " )");
            }
        }

        /**
         * Reads the whole file and decrypts it with key bytes built from the Secure.ANDROID_ID
         * constant and a computed 26-letter suffix. The plain bytes are then parsed as the new
         * tree.
         */
        public void LoadEncFile( String aPath ) throws TmException {
            Logger.i(TAG, "LoadEncFile");

            InputStream is = null;
            try {
                final File encrFile = new File(aPath);
                // The buffer is sized from File.length, which is 0 for a missing file; the
                // FileInputStream below then throws FileNotFoundException.
                byte[] bytesData = new byte[(int) encrFile.length()];
                //read all data at once
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(aPath));
                bis.read(bytesData,0,bytesData.length);
                bis.close();
                //create char[] array
                char[] dataSuf = new char[26];
                // This suffix and key string must stay identical to those in SaveEncFile, or files
                // already saved can no longer be decrypted.
                for(int i=0;i<dataSuf.length;i++){dataSuf[i] = (char)(i*i%26+'a');}
                String str = Secure.ANDROID_ID + new String(dataSuf);
                // decrypt the file data
                byte[] decrBuf = mCryptoModule.DecryptViaPIN(str.getBytes(),bytesData);
                // parse stream
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                is = new ByteArrayInputStream(decrBuf);
                mDocument = builder.parse(is);

            } catch (Exception e) {
                Logger.e(TAG, "TmDbManager.LoadEncFile( "
                        + e.getMessage() + " )");
                // a missing file starts a new database; an unreadable one is not written over
                if (!(e instanceof FileNotFoundException))
                    throw new TmException(Error.FAILURE, "TmDbManager.LoadEncFile( " + e.getMessage() + " )");
            } finally {
                try {
                    if (null != is)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reports whether this token has any user-side Device entry. When given, the origin and
         * the user each narrow the match, which gives four query shapes. A null token ID throws
         * BAD_TOKEN.
         */
        public boolean isTokenRegistered( String aTokenId, final String aURL, final String aUserId) throws TmException {
            String xPath;
            Logger.i(TAG, "isTokenRegistered");
            if(null == aTokenId)
                throw new TmException(Error.BAD_TOKEN,"isTokenRegistered. token Id is null");
            if ( null != aURL && null != aUserId )
                xPath = "./Website/Users/User/UserDevices/Device[../../../../@URL=" + xpathLiteral(aURL)
                        + " and ../../@ID=" + xpathLiteral(aUserId) + " and @Id=" + xpathLiteral(aTokenId) + "]";
            else if (null == aURL && null == aUserId )
                xPath = "./Website/Users/User/UserDevices/Device[@Id=" + xpathLiteral(aTokenId) + "]";
            else if ( null != aURL  )
                xPath = "./Website/Users/User/UserDevices/Device[../../../../@URL=" + xpathLiteral(aURL)
                        + " and @Id=" + xpathLiteral(aTokenId) + "]";
            else
                xPath = "./Website/Users/User/UserDevices/Device[../../@ID=" + xpathLiteral(aUserId)
                        + " and @Id=" + xpathLiteral(aTokenId) + "]";
            Node devices = node(mUrlsElement, xPath);

            if (devices != null)
                return true;
            else
                return false;
        }

        /**
         * Uses the same format switch as LoadFile, so a file saved here can be read back under the
         * same setting.
         */
        private void SaveFile( String aPath ) throws TmException {
            Logger.i(TAG, "SaveFile");
            if (mDisableEncryption)
                SavePlaneFile(aPath);
            else
                SaveEncFile(aPath);
        }

        /**
         * Writes the tree to the path with a default Transformer. Only TransformerException is
         * caught and wrapped here, and flush wraps whatever escapes as FAILURE.
         */
        private void SavePlaneFile( String aPath ) throws TmException {
            Logger.i(TAG, "SavePlaneFile");

            try {
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                Source source = new DOMSource(mDocument);
                Result result = new StreamResult(new File(aPath));
                transformer.transform(source, result);

            } catch (TransformerException e) {
                Logger.e(TAG, e);
                throw new TmException(Error.FAILURE, "TmDbManager.SavePlaneFile( " + e.getMessage() + " )");
            }
        }

        /**
         * Serializes the tree to a string, encrypts its default-charset bytes with the same key
         * string as LoadEncFile, and overwrites the file.
         */
        protected void SaveEncFile( String aPath ) throws TmException {
            Logger.i(TAG, "SaveEncFile");
            FileOutputStream fos = null;
            try {
                // serialize the XML document to a string
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                Source source = new DOMSource(mDocument);
                StringWriter sr = new StringWriter();
                Result result = new StreamResult(sr);
                transformer.transform(source, result);
                String xmlDocStr = sr.toString();
                //create char[] array
                char[] dataSuf = new char[26];
                for(int i=0;i<dataSuf.length;i++){dataSuf[i] = (char)(i*i%26+'a');}
                String str = Secure.ANDROID_ID + new String(dataSuf);
                // encrypt the serialized document
                byte[] encrBuf = mCryptoModule.EncryptViaPIN(str.getBytes(), xmlDocStr.getBytes());
                //write buf to file
                fos = new FileOutputStream(aPath);
                fos.write(encrBuf);
            } catch (Exception e) {
                Logger.e(TAG, "TmDbManager.SaveEncFile( " + e.getMessage() + " )");
                throw new TmException(Error.FAILURE, "TmDbManager.SaveEncFile( " + e.getMessage() + " )");
            } finally {
                try {
                    if (null != fos)
                        fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public ArrayList<String> getWebSiteUrlList(){
            String xpath;
            Logger.i(TAG, ":: getWebSiteUrlList() ");
            xpath = "FidoDB";
            final Node fidoDBNode = node(mDocument, xpath);
            final Element element = (Element) fidoDBNode;
            final NodeList websiteElements = element
                    .getElementsByTagName("Website");
            ArrayList<String> webSiteUrls = new ArrayList<String>();
            Logger.i(TAG, ":: getWebSiteUrlList() : webUrls = "
                    + websiteElements.getLength());
            for (int i = 0; i < websiteElements.getLength(); ++i) {
                Logger.i(TAG, ":: getWebSiteUrlList() : NodeName = "
                        + mUrlsElement.getChildNodes().item(i).getNodeName());
                String nodeName = mUrlsElement.getChildNodes().item(i).getNodeName();
                if (nodeName.equalsIgnoreCase("Website")) {
                    final Element urlElement = (Element) mUrlsElement
                            .getChildNodes().item(i);
                    String webUrl = urlElement.getAttribute("URL");
                    Logger.i(TAG, ":: getWebSiteUrlList() : url = " + webUrl);
                    webSiteUrls.add(webUrl);
                } else {
                    continue;
                }
            }
            return webSiteUrls;
        }

        /**
         * Removes one token from every user of an origin, or of every origin when the URL is
         * empty, then flushes. With a named origin, an unknown URL is skipped without error.
         */
        public void deleteRecord(String url, String deviceId) throws TmException {
            if( url==null || url.equals("") ) {
                String webUrl;
                // The URL list is a separate ArrayList, so removing Website elements during the
                // loop does not shift it.
                ArrayList<String> webUrlList = getWebSiteUrlList();
                for (int iIter = 0; iIter < webUrlList.size(); ++iIter) {
                    webUrl = webUrlList.get(iIter);
                    Logger.i(TAG,
                            ":: deleteRecord() : webUrl = " + webUrl);
                    try {
                        // A failure on one origin is logged, and the remaining origins are still
                        // processed.
                        RemoveURL(webUrl, null, deviceId);
                    } catch (TmException e) {
                        Logger.e(TAG, e);
                    }
                }
            }
            else{
                String xPath = "./Website[@URL=" + xpathLiteral(url) + "]";
                final Node website = node(mUrlsElement, xPath);
                if (website != null) {
                    RemoveURL(url, null, deviceId);
                }
            }
            // The flush runs every time, even when nothing was removed, and its failure is
            // rethrown.
            try {
                flush(true);
            } catch (TmException e) {
                Logger.e(TAG, e);
                throw e;
            }
        }

        /**
         * True only when a DisabledDeviceId under DisabledDevices has text equal to the token ID.
         */
        public boolean isTokenDisabled(String deviceId) {
            Logger.i(TAG,"DeviceDisabled");
            Node deviceNode = node(mDevicesElement, "./DisabledDevices");
            if( deviceNode == null )
                return false;
            boolean res = false;
            for( Node child = deviceNode.getFirstChild(); child != null && !res; child = child.getNextSibling() ) {
                if( child.getTextContent().equals(deviceId) )
                    res = true;
            }
            return res;
        }

        /**
         * Adds the token to the disabled list or takes it off. Disabling is idempotent and creates
         * DisabledDevices on first use. Enabling requires the list to exist and contain the token,
         * otherwise it throws FAILURE, and an emptied list is removed. Every successful change is
         * flushed through the outer mDbManager.
         */
        public void DisableToken( String deviceId, boolean disable ) throws TmException {
            boolean deviceFound = false;
            Logger.i(TAG, "DisableDevice");
            Node deviceNode = node(mDevicesElement, "./DisabledDevices");
            if( deviceNode == null && disable ) {
                deviceNode = mDocument.createElement("DisabledDevices");
                mDevicesElement.appendChild(deviceNode);
            }
            if( disable ) {
                for( Node child = deviceNode.getFirstChild(); child!= null && !deviceFound; child = child.getNextSibling() )
                    if( child.getTextContent().equals(deviceId) )
                        deviceFound = true;
                if( !deviceFound ) {
                    Element device = mDocument.createElement("DisabledDeviceId");
                    device.setTextContent(deviceId);
                    deviceNode.appendChild(device);
                }
            } else {
                if( deviceNode == null )
                {
                    Logger.e(TAG, "DisableDevice. Bad parameter");
                    throw new TmException(Error.FAILURE,
                            "DisableDevice. Bad parameter");
                }
                for( Node child = deviceNode.getFirstChild(); child!= null && !deviceFound; child = child.getNextSibling() )
                    if( child.getTextContent().equals(deviceId) ) {
                        deviceNode.removeChild(child);
                        deviceFound = true;
                    }
                if( !deviceFound ) {
                    Logger.e(TAG, "DisableDevice. Bad parameter");
                    throw new TmException(Error.FAILURE,
                            "DisableDevice. Bad parameter");
                }
                if( deviceNode.getFirstChild() == null )
                    mDevicesElement.removeChild(deviceNode);
            }
            mDbManager.flush(true);
        }
        /**
         * Re-encrypts the stored private keys of an enrollment under a new PIN.
         *
         * @param aOldPin
         *            Current PIN of the token
         * @param aNewPin
         *            New PIN of the token
         * @param aDeviceID
         *            The device ID
         * @param aEnrollmentID
         *            Enrollment ID of the device
         * @return true if at least one private key was re-encrypted
         */
        public boolean changeKeyValue(byte[] aOldPin, byte[] aNewPin,
                final String aDeviceID, String aEnrollmentID) {
            boolean bResult = false;

            Logger.i(TAG,
                    "::TmCore :: changeSeedValue :: aDeviceID = " + aDeviceID + "aEnrollmentID = "
                            + aEnrollmentID);

            // re-encrypt the private keys of all users with the same enrollment ID
            try {
                // Get user list of all users
                List<UserParams> userParamsList = GetUserListEx(null, aDeviceID, aEnrollmentID);
                // Each user entry carries its own encrypted key, so each one is decrypted with the
                // old PIN and re-encrypted with the new one, both in URL-safe Base64. An entry
                // whose decryption returns null is skipped and leaves bResult unchanged.
                for (UserParams iUserParams : userParamsList) {
                    String encPrivKey = iUserParams.mPrivateKey;
                    byte[] pk = mCryptoModule.DecryptViaPIN(aOldPin, Base64.decode(encPrivKey, Base64.URL_SAFE));
                    if(null != pk) {
                        encPrivKey = Base64.encodeToString(mCryptoModule.EncryptViaPIN(aNewPin, pk), Base64.URL_SAFE);
                        String xPath = "./Website/Users/User/UserDevices/Device" +
                                "[@Id=" + xpathLiteral(aDeviceID) +
                                " and @EnrollmentId=" + xpathLiteral(aEnrollmentID) +
                                " and @PrivateKey=" + xpathLiteral(iUserParams.mPrivateKey) +
                                "]";
                        // The old encrypted value is part of the query, so each user's own Device
                        // entry is updated even when several users share the device and
                        // enrollment.
                        Element deviceNode = (Element) node(mUrlsElement, xPath);
                        deviceNode.setAttribute("PrivateKey",encPrivKey);
                        bResult = true;
                    }
                }
            } catch (TmException e) {
                Logger.e(TAG, e);
            }
            return bResult;
        }
    }
    @Override
    public DsmGetInfoOut getInfo() {
        return new DsmGetInfoOut();
    }
    @Override
    public DsmGetLogsOut getLogs() {
        DsmGetLogsOut result = new DsmGetLogsOut();
        byte[] logArray = LoggerFile.getLogFile();
        if( logArray != null && logArray.length > 0 )
            result.Logs = Base64.encodeToString(logArray, Base64.NO_WRAP);
        return result;
    }
    /**
     * Sets up logging, the context, the database path and a new manager. It does not load the
     * file; load must still be called on mDbManager before queries.
     */
    public void initialize(String aFileDirPath, ITmEncryptDecrypt aEncryptDecrypt, Context aContext) throws TmException {
        Logger.initLogger(aContext);
        Logger.i(TAG, "TmCore.initialize( File Path = " + aFileDirPath + " )");
        String dbPath = aFileDirPath;
        // Only a path equal to the app's files directory gets DB_FILE_NAME appended. For example,
        // a path ending in /files becomes /files/TmDb.xml, and any other path is used as the file
        // path itself.
        if (dbPath.equals(aContext.getFilesDir().toString())) {
            dbPath += "/" + DB_FILE_NAME;
        }
        Arrays.fill(mKey, (byte) 1);
        mContext = aContext;
        mDbFilePath = dbPath;
        mDbManager = new TmDbManager();
        mDbManager.dbInitialize(mDbFilePath, aEncryptDecrypt);
    }

    public TmCore() {
        mTokenList = new ArrayList<IToken>();
    }

    @Override
    public TmToken token(String aTokenId) throws TmException {

        Logger.i(TAG, "TmCore.getToken( aTokenId = " + aTokenId + " )");

        IToken result = null;

        for (int i=0; i < mTokenList.size(); i++)
        {
            if (mTokenList.get(i).tuid().equals(aTokenId))
            {
                result = mTokenList.get(i);
                break;
            }
        }
        if (result == null) {
            Logger.e(TAG, "getToken. Bad parameter");
            throw new TmException(Error.FAILURE, "getToken. Bad parameter");
        }

        return (TmToken)result;
    }

    @Override
    public List<IToken> tokens() {
        Logger.i(TAG, "TmCore.tokens");
        return mTokenList;
    }

    /**
     * Clears the manager's path and tree; the token list and other fields stay as they are.
     */
    public void uninitialize() {
        Logger.i(TAG, "TmCore.uninitialize");
        mDbManager.dbUnInitialize();
        return;
    }

}
