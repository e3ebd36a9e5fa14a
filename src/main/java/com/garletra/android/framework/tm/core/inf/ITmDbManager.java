/*
 * Declares the contract of the enrollment store, which tracks websites, their users, devices and
 * enrollments with seed or key data, enrollment attributes and settings, and per-URL logo lists.
 * The constants name the XML nodes and attributes of the FidoDb.xml store file and its backup
 * extension. dbInitialize takes the store path and an ITmEncryptDecrypt, and dbUnInitialize is its
 * counterpart. The nested classes are plain carriers: UserParams for GetUserListEx results,
 * DsmSeedParams for seed records, and EnrollmentAttribute for name/value pairs.
 */
package com.garletra.android.framework.tm.core.inf;

import com.garletra.android.framework.api.GetRegistrationsOut;
import com.garletra.android.framework.types.LogoType;
import com.garletra.android.framework.types.TmException;

import java.util.ArrayList;
import java.util.List;

/**
 * Store of the websites, their users and the devices (tokens) enrolled for them; record removal
 * and GetUserEnrollmentID take the website URL, the user ID and the device ID.
 */
public interface ITmDbManager
{
  /**
   * Takes only the device ID and, unlike GetDeviceID, declares no TmException.
   */
  String GenerateUserEnrollmentID(String deviceId);

  String GetDeviceID()
    throws TmException;

  /**
   * Looks up an enrollment of the device by one attribute name/value pair, the same shape of pair
   * that AddEnrollmentAttribute takes.
   */
  String GetEnrollmentIDEx(String deviceId, String attrName, String attrValue)
    throws TmException;

  /**
   * Counterpart of SetEnrollmentSettings, keyed by the same device and enrollment ID pair; neither
   * declares TmException.
   */
  String GetEnrollmentSettings(String deviceId, String enrollmentId);

  String GetUserEnrollmentID(String websiteUrl, String userId, String deviceId);

  void dbInitialize(String dbPath, ITmEncryptDecrypt tmCrypto) throws TmException;

  void dbUnInitialize();

  /**
   * Every parameter is a String, so swapped arguments still compile. The order is website, user,
   * device, enrollment ID, then the enrollment public key and the seed data.
   */
  void AddRecord(String websiteUrl, String userId, String deviceId, String enrollmentId, String enrollmentPublicKey,
                                 String seedValue, String algs, String algsParams);

  /**
   * Like AddRecord, with the user's account name after the user ID, and the suite, the scheme and
   * the public and private key strings in place of the seed value, its algorithm and parameters.
   */
  void AddRecordAsym(String websiteUrl, String userId, String accountName, String deviceId, String enrollmentId,
                                     String enrollmentPublicKey, String suite, String scheme, String publicKey, String privateKey);

  void RemoveRecord(String websiteUrl, String userId, String deviceId)
    throws TmException;

  /**
   * Also filters by enrollment ID and returns full UserParams, key strings included, where
   * GetUserList returns only user IDs.
   */
  List<UserParams> GetUserListEx(String websiteUrl, String deviceId, String enrollmentId)
    throws TmException;

  List<String> GetUserList(String websiteUrl, String deviceId)
    throws TmException;

  /**
   * Takes the user ID before the website URL, the reverse of GetUserEnrollmentID and RemoveRecord.
   */
  List<GetRegistrationsOut.RegistrationType> GetRegistrations(String userId, String websiteUrl);

  void load()
    throws TmException;

  void flush(boolean forced)
    throws TmException;
  void AddEnrollmentAttribute(String deviceId, String enrollmentId, String attrName, String attrValue)
    throws TmException;

  /**
   * Logo lists are keyed by URL; GetLogoURL reads them with the same key and adds a flag to skip
   * the users check.
   */
  void SetLogoURL(final String url, final List<LogoType> list) throws TmException;

  List<LogoType> GetLogoURL(final String url, final boolean skipUsersCheck) throws TmException;

  void SetEnrollmentSettings(final String deviceId, final String enrollmentId, final String settings);

  /**
   * Returns the concrete ArrayList type, while the other list getters return List.
   */
  ArrayList<String> getWebSiteUrlList();

  /**
   * A null enrollment ID matches any enrollment of the device.
   */
  boolean EnrollmentExists(final String deviceId, final String enrollmentId);

  /**
   * XML node and attribute names used in the FidoDb.xml store.
   */
  static final String FIDODB_ATTR_ACCESS_MEMBER_NAME = "FamUser";
  static final String FIDODB_ATTR_ACCESS_MEMBER_TMPL = "<FamUser>%hs</FamUser>";
  static final String FIDODB_ATTR_ACCOUNTNAME = "AccountName";
  static final String FIDODB_ATTR_DEVICEID = "Id";
  static final String FIDODB_ATTR_DEVICEID_NAME = "DeviceId";
  static final String FIDODB_ATTR_DEVICE_SEED_ALG = "Alg";
  static final String FIDODB_ATTR_DEVICE_SEED_ALG_PARAM = "AlgParam";
  static final String FIDODB_ATTR_DEVICE_SEED_INDEX = "SeedIndex";
  static final String FIDODB_ATTR_DEVICE_SEED_VALUE = "SeedValue";
  static final String FIDODB_ATTR_ENROLLMENT_ID = "EnrollmentId";
  static final String FIDODB_ATTR_MACHINEID_NAME = "MachineId";
  static final String FIDODB_ATTR_PRIVATE_KEY = "PrivateKey";
  static final String FIDODB_ATTR_PUBLIC_KEY = "PublicKey";
  static final String FIDODB_ATTR_REFERENCE_COUNTER = "ReferenceCounter";
  static final String FIDODB_ATTR_SCHEME = "Scheme";
  static final String FIDODB_ATTR_SUITE = "Suite";
  /**
   * Differs from FIDODB_ATTR_DEVICEID ("Id") only in letter case, so the two are easy to mix up
   * when editing.
   */
  static final String FIDODB_ATTR_USERID = "ID";
  static final String FIDODB_ATTR_VERSION = "Version";
  /**
   * Same text as FIDODB_NODE_URL, but it names an attribute rather than a node.
   */
  static final String FIDODB_ATTR_WEBSITEURL = "URL";
  static final String FIDODB_FILE_NAME = "FidoDb.xml";
  static final String FIDODB_GRANTED_ACCESS_MEMBER_TMPL = "OwnerOf";
  static final String FIDODB_KEY_DISABLE_ENCRYTPION = "disableEncryption";
  static final String FIDODB_NODE_DEVICE = "Device";
  static final String FIDODB_NODE_DEVICES = "Devices";
  static final String FIDODB_NODE_DISABLED_DEVICEID = "DisabledDeviceId";
  static final String FIDODB_NODE_DISABLED_DEVICES = "DisabledDevices";
  static final String FIDODB_NODE_ENROLLMENT = "Enrollment";
  static final String FIDODB_NODE_ENROLLMENTS = "Enrollments";
  static final String FIDODB_NODE_ENROLLMENT_SETTINGS = "EnrollmentSettings";
  static final String FIDODB_NODE_GRANTED_ACCESS_MEMBER = "FamilyMember";
  static final String FIDODB_NODE_GRANTED_ACCESS_OWNER = "Owner";
  static final String FIDODB_NODE_LOGOS = "Logos";
  static final String FIDODB_NODE_ROOT = "FidoDB";
  static final String FIDODB_NODE_URL = "URL";
  static final String FIDODB_NODE_URLS = "URLs";
  static final String FIDODB_NODE_USER = "User";
  static final String FIDODB_NODE_USERDEVS = "UserDevices";
  static final String FIDODB_NODE_USERS = "Users";
  static final String FIDODB_NODE_WEBSITE = "Website";
  /**
   * String forms of the two flag values, because XML attributes hold text.
   */
  static final String FIDODB_STRCONST_ONE = "1";
  static final String FIDODB_STRCONST_ZERO = "0";
  static final String FIDODB_VAL_VERSION = "1.0";
  /**
   * File extension of the store's backup copy.
   */
  static final String TM_DB_BAKUP_FILE_EXT = ".bk";

  /**
   * Public, mutable carrier for one seed record: its ID, seed value, OTP algorithm, token ID and
   * user ID.
   */
  public static class DsmSeedParams
  {
    public String mSeedId;
    public String mSeed;
    public String mOtpAlg;
    public String mTokenId;
    public String mUserId;


    /**
     * Takes userId before tokenId, although the fields declare mTokenId first, so check the
     * argument order at call sites.
     */
    public DsmSeedParams(String seedId, String seed, String otpAlg, String userId, String tokenId)
    {
      this.mSeedId = seedId;
      this.mSeed = seed;
      this.mOtpAlg = otpAlg;
      this.mTokenId = tokenId;
      this.mUserId = userId;
    }
  }

  /**
   * Name/value pair with no constructor, so both fields stay null until they are assigned.
   */
  public static class EnrollmentAttribute
  {
    public String mAttrName;
    public String mAttrValue;
  }

  /**
   * Full per-user record returned by GetUserListEx. Its constructor takes the account name, suite,
   * scheme, public key and private key in the same relative order as AddRecordAsym.
   */
  public static class UserParams
  {
    public String mAccountName;
    public String mAuthScheme;
    public String mAuthSuite;
    public String mPrivateKey;
    public String mPublicKey;
    public String mUser;

    public UserParams(String user, String accountName, String authSuite,
                      String authScheme, String publicKey, String privateKey)
    {
      this.mUser = user;
      this.mAccountName = accountName;
      this.mAuthSuite = authSuite;
      this.mAuthScheme = authScheme;
      this.mPublicKey = publicKey;
      this.mPrivateKey = privateKey;
    }
  }
}
