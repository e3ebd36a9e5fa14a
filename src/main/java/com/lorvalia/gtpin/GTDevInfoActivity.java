/*
 * Runs the device-info screen for a FIDO SD card, driven by the GTCore singleton. On creation it
 * checks whether the card is present and reads the core's first-run flag, then either queues
 * first-run UI work on a HandlerThread or opens the lock pattern screen to verify the PIN. Pattern
 * results come back through a GTResultReceiver into onReceiveResult, which for a PIN change calls
 * the core's change-PIN method and, on first run, starts a thread that creates the EF file.
 * onResume waits for that thread and then starts the self-test AsyncTask once the PIN is verified.
 * A navigation drawer and an options menu offer PIN change, report mail, PIN recovery, PUK
 * display, about and a reset dialog, and static accessors expose the activity's fields to helper
 * task classes.
 */
package com.lorvalia.gtpin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garletra.android.utils.Logger;
import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.util.Settings;

import java.util.Arrays;

import unnamed.SendReportClickListener;
import unnamed.DrawerToggleListener;
import unnamed.ShowDevInfoUiTask;
import unnamed.ToastThenPostTask;
import unnamed.SetTextTask;
import unnamed.CreateEfFileTask;
import unnamed.SelfTestTask;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import unnamed.DeleteDbConfirmListener;
import unnamed.DeleteDbCancelListener;

/**
 * Acts both as the drawer's item click listener and as the callback for results sent back by the
 * lock pattern screen, so one instance ties the drawer, the PIN flow and the self test together.
 */
public class GTDevInfoActivity extends FragmentActivity implements AdapterView.OnItemClickListener, GTResultReceiver.Receiver {

	public final static String GT_SERVICE_CLASS = "GTService";

	public final static String GT_SERVICE_FIDO_INTENT_ACTION = "com.garletra.android.framework.FIDO_INTENT_TM_ENUM";

	public final static String GT_SERVICE_PACKAGENAME = "com.lorvalia.gtpipn";

    private static final String TAG = GTDevInfoActivity.class.getSimpleName();
    public static String getTag() { return TAG; }

	/**
	 * Values stored in diagResults for each diagnostic item: not run yet, failed, or passed.
	 */
	public static final int SELF_DIAG_NOTRUN = -1;
	public static final int SELF_DIAG_FAIL = 0;
	public static final int SELF_DIAG_OK = 1;

	/**
	 * Display names of the five diagnostic items, filled in onCreate in the same order as the
	 * SELFDIAGITEMS indices.
	 */
	String[] diagItemNames;
	/**
	 * Indexed like diagItemNames and the SELFDIAGITEMS indices 0 to 4.
	 */
	public int[] diagResults;

	/**
	 * Single recipient placed in the EXTRA_EMAIL array of the report mail.
	 */
	public static final String emailRecipients = "support@vendor.example";
	/**
	 * Shared report body appended to the mail text in sendReportEmail; it is static, so it
	 * outlives any one activity instance.
	 */
	public static StringBuffer sendReportContent = null;

	/**
	 * Set in onCreate to the most recently created activity. onDestroy clears it if it is still
	 * this one.
	 */
	private static GTDevInfoActivity instance;
    /**
     * Extra key under which mReceiver is put into the lock pattern intent, reusing the pattern
     * library's own result-receiver key so that screen can find it.
     */
    public static final String RECEIVER_TAG = LockPatternActivity.EXTRA_RESULT_RECEIVER;
    /**
     * Receiver handed to the lock pattern screen; its callback is this activity, so pattern
     * results arrive in onReceiveResult.
     */
    public GTResultReceiver mReceiver;
    /**
     * Background looper thread for the first-run UI work; it is quit when a pattern result arrives
     * and in onDestroy.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Button actionButton;
    private View rootView;
    private GTCore gtCore;

    /**
     * Current diagnostic item index, read and written only through the static getDiagIndex and
     * setDiagIndex accessors.
     */
    private int diagIndex;
    /**
     * Created on the main thread during construction, so tasks posted to it through getUiHandler
     * run on the UI thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Thread running CreateEfFileTask after a first-run PIN change; onResume joins it before
     * starting the self test and then clears it.
     */
    private Thread firstRunThread = null;
    /**
     * Self-test task created lazily in onResume and reused across resumes while it is not running.
     */
    private SelfTestTask selfTestTask  = null;
    private String serialNumber  = null;
    private String deviceInfo = null;
    private String registrationInfo = null;
    /**
     * Stays null until set from outside through setSelfTestResult; while null, every resume with a
     * verified PIN restarts the self-test flow.
     */
    private String selfTestResult = null;
    /**
     * Local PIN flag that onResume checks; it is separate from the core's PIN-verified flag, which
     * the drawer checks.
     */
    private boolean pinVerified = false;
    private final boolean debugMode = GTCore.DEBUG_MODE;

    private ListView drawerList = null;
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;

    /**
     * Decides whether onCreateOptionsMenu inflates the reset menu and which status
     * refreshDbStatusUi shows; it starts false and is changed from outside this class.
     */
    public boolean mDeleteDBMenuEnabled = false;


    /**
     * Returns the last activity set in onCreate, or null after that activity has been destroyed;
     * the reset dialog takes its context from here.
     */
    public static GTDevInfoActivity getGTDevInfoActivity() {
		return instance;
	} // The activity's instance


    /* Calling gt pin activity */

    private void startPatternUi(Bundle extras) {
        // Chooses the lock pattern action and request code from the "UI" extra and starts the
        // pattern screen only when the card is present, after syncing the card's PIN trial count
        // into both the core and the pattern library's retry limit.
        String action;
        int requestCode=1;
        int uiCode =0;

		// if gt core object is null, usually due to sdcard is not present,
		// or is mounted/not mounted or more ... , just go back.
		if (gtCore == null) {
			// Throws instead of returning, so a null core here stops the caller rather than
			// silently skipping the PIN screen.
			throw new AssertionError(
					"inside callingLockPatternAct, gtcore should NOT be null at this point !!");
		}

		// The pattern library's preference file, auto-save setting and encrypter class are set
		// before every launch, so the pattern screen always uses this app's storage and
		// encryption.
		try {
        	// set to use shared pref of PIN activity.
        	Settings.setPreferenceFilename(this, "GTPinPref");
            // disable auto save facility
            Settings.Security.setAutoSavePattern(this, false);
            // set encrypter class since it's our own
            Settings.Security.setEncrypterClass(this, GTPatternEncrypter.class);

        	// let the GTCore check if sd card is present and is mounted
        	GTCore.getInstance().handleNewOrCardInsertRemovedEvent(getApplicationContext(), GTCore.CheckSDCardMode.NEWFROM_CONSTRUCTOR);

        	// A null bundle gives 0, and Bundle.getInt also returns 0 for a missing key, so both
        	// cases fall to the default compare action.
        	uiCode = extras != null ?  extras.getInt("UI") : 0;

			// IF ACTION_CHANGE_SAVEDPATTERN, we're CHANGING a PIN !
			switch (uiCode) {
	            // Code 2 verifies an existing PIN and code 3 changes it; the request code matches,
	            // so startActivityForResult sees 2 or 3 and any other value behaves like 2.
	            case 2:
					action = LockPatternActivity.ACTION_COMPARE_PATTERN;
					requestCode = 2;
	                break;
	            case 3:
	                action = LockPatternActivity.ACTION_CHANGE_SAVEDPATTERN;
	                requestCode = 3;
	                break;

	            default:
	            	action = LockPatternActivity.ACTION_COMPARE_PATTERN;
	            	requestCode = 2;
	                break;
	        }//switch
		}
		catch (NullPointerException e) {
            // A NullPointerException from the settings or the card check is only logged, and the
            // method returns without opening the pattern screen.
            Logger.v(TAG, e);
            return;
        }

		// check if a valid sd card is present
		if (gtCore.ismFIDOSDCardPresent()!= true) {
			// With no card, the user is told to insert one and a SetTextTask posted to a Handler
			// made on the calling thread updates the status text; the pattern screen is not
			// started.
			Toast.makeText(this, R.string.text_insert_sd_card, Toast.LENGTH_LONG).show();

			final TextView textView_FirstRunStatus = (TextView) findViewById(R.id.first_run_status);

			Handler handler = new Handler();
			handler.post(new SetTextTask(GTDevInfoActivity.this,textView_FirstRunStatus));
			return;
		}else { //sd card is present and mounted
			// sync gt core and lock pattern activity, get max patterns to try from GT JNI now ...
			int numLimitTryFromGT = gtCore.getSDPinTrials();
			// lets sync with GT internal counter
			gtCore.setmPinTrialsLeft(numLimitTryFromGT);
			// The trial count read from the card is compared with one fixed value; on a match the
			// PUK unlock screen opens in unlock mode and no pattern screen is started.
			if (gtCore.getmPinTrialsLeft() == 0x0F000022) {
				if (debugMode) Logger.e(TAG, "card is locked !!");
				if (debugMode) Logger.w(TAG, "calling recovery_pin UI ...");
				Intent intent = new Intent(getApplicationContext(), PukUnlockUserPINActivity.class);
				intent.putExtra("KEY_MODE", PukUnlockUserPINActivity.MODE_UNLOCK_PIN);
				startActivity(intent);
				return;
			}

			if (debugMode) Logger.d(TAG, "set MAX retries to: "+numLimitTryFromGT);
			// Uses the card's trial count as the pattern screen's retry limit, so the UI allows
			// only as many attempts as the card reports it has left.
			Settings.Display.setMaxRetries(this, numLimitTryFromGT);
			if (debugMode) Logger.d(TAG, "MAX retries is set to: "+Settings.Display.getMaxRetries(this));
			Intent intent = new Intent(action, null, getApplicationContext(),
										LockPatternActivity.class);
			// Passing the receiver lets the pattern screen report its result straight to
			// onReceiveResult, in addition to the normal activity result for requestCode.
			intent.putExtra(RECEIVER_TAG, mReceiver);
			startActivityForResult(intent, requestCode);

		}
	}

    /**
     * The static accessors below let helper classes that hold an activity reference read and write
     * its private fields.
     */
    public static int getDiagIndex(GTDevInfoActivity activity) {
		return activity.diagIndex;
	}

    public static void setDiagIndex(GTDevInfoActivity activity,
			int diagIndex) {
		activity.diagIndex = diagIndex;
	}

    public static void startPatternUi(
			GTDevInfoActivity activity, Bundle data) {
    	activity.startPatternUi(data);

	}



    public static void setSerialNumber(GTDevInfoActivity activity,
			String serialNumber) {
		activity.serialNumber = serialNumber;
	}

    public static boolean isDebugMode(GTDevInfoActivity gtActivity) {
		return gtActivity.debugMode;
	}

    /**
     * Signs a fixed test string with signKeyId and checks the signature with verifyKeyId through
     * the core; it returns true only when signData and verifySignedData both return 0, and false
     * when either fails or the core is null.
     */
    public static boolean signAndVerifyTest(
    		GTDevInfoActivity activityInstance, int signKeyId, int verifyKeyId) {
		// The 24-character test string gives 24 bytes with any ASCII-compatible default charset,
		// so signingDataLen[0] becomes 24.
		byte[] signingData = "This is a testing string".getBytes();
		// 512/2 gives a 256-byte signature buffer; the core reports the real signature length in
		// signatureLen[0].
		byte[] signatureBytes = new byte[512/2];
		// Two-element int arrays act as in/out length parameters for the core calls; only element
		// 0 is read or written here.
		int[] signingDataLen =new int[2];
				        	   signingDataLen[0] = signingData.length;
		int[] signatureLen =new int[2];
        int doFIDOSignDataResult;

		if (activityInstance.debugMode) {
        	Logger.d(TAG,"sign, signingInput = "
				+ GTCore.bytesToHex(signingData));
        	Logger.d(TAG,"sign, signingInput.length = "+signingData.length);
        }
		boolean result = true;
		// result starts true, and each failure path, including a null core, sets it to false.
		if(activityInstance.gtCore != null) {
			doFIDOSignDataResult = activityInstance.gtCore.signData(
           	signKeyId, signingData, signingDataLen, signatureBytes, signatureLen);
			if(doFIDOSignDataResult == 0) {
		   		if (activityInstance.debugMode) Logger.d(TAG, "signData returned = "+ doFIDOSignDataResult);
    		   	if (activityInstance.debugMode) Logger.d(TAG, "signData sigSize[0] ="+signatureLen[0]);

    		   	StringBuilder sb = new StringBuilder();
    		   	// Formats each signature byte as two hex digits plus a colon, for example a byte
    		   	// 0x0A gives "0A:", for the debug log only.
    		   	for(int i=0;i<signatureLen[0];i++)
                {
                    sb.append(String.format("%02X:", signatureBytes[i]));
                }
				if (activityInstance.debugMode) Logger.d(TAG,"-signData: "+ sb.toString());
    		   	// verify the signature with the verify key
    		   	if (activityInstance.debugMode) Logger.d(TAG, "Ready to verify the signature using public key: ...");
    		   	// Verification gets the same input bytes and the signature buffer and length that
    		   	// signData filled in.
    		   	int doFIDOVerifyResult = activityInstance.gtCore.verifySignedData(
    		   				verifyKeyId, signingData, signingDataLen, signatureBytes, signatureLen);
    		   	if(doFIDOVerifyResult != 0) {
    		   		if (activityInstance.debugMode) Logger.e(TAG, "calling verifySignedData(() returned ERR : 0x" +
					Integer.toHexString(doFIDOVerifyResult));
    		   		result = false;
    		   	} else {
    		   		if (activityInstance.debugMode) Logger.d(TAG, "verifySignedData returned = "+ doFIDOVerifyResult);
    		   		if (activityInstance.debugMode) Logger.d(TAG, "verifySignedData sigSize[0] ="+signatureLen[0]);
    		   	}
			} else {
	       		if (activityInstance.debugMode) Logger.e(TAG, "calling signData() returned ERR : 0x" + Integer.toHexString(doFIDOSignDataResult));
	       		result = false;
	       	}
       } else {
		if (activityInstance.debugMode) Logger.e(TAG, "in signAndVerifyTest(), gtcore is null ERR ! ...");
		result = false;
		}
		return result;
	}

    public static GTCore getGtCore(GTDevInfoActivity activity) {
		return activity.gtCore;
	}


    public static void setRegistrationInfo(
			GTDevInfoActivity activity, String registrationInfo) {
		activity.registrationInfo = registrationInfo;

	}

    /**
     * Builds an ACTION_SEND intent typed message/rfc822 and opens a chooser, so the user picks the
     * mail app; the subject carries deviceInfo and the body starts with a fixed header followed by
     * sendReportContent.
     */
    private void sendReportEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { emailRecipients});
		intent.putExtra(Intent.EXTRA_SUBJECT,"devinfo for :"+deviceInfo);
		intent.putExtra(Intent.EXTRA_TEXT, "GT FIDO SD card details:\n\n"+sendReportContent);

		startActivity(Intent.createChooser(intent, "Send mail..."));
    }


    public static void setDeviceInfo(GTDevInfoActivity activity, String result) {
		activity.deviceInfo = result;

	}

    public static String getSerialNumber(GTDevInfoActivity activity) {
		return activity.serialNumber;
	}

    public static void setSelfTestResult(GTDevInfoActivity activity,
			String selfTestResult) {
		activity.selfTestResult = selfTestResult;
	}

    public static String getRegistrationInfo(GTDevInfoActivity activity) {
		return activity.registrationInfo;
	}

    public static String getDeviceInfo(GTDevInfoActivity activity) {
		return activity.deviceInfo;
	}


    public static String getSelfTestResult(GTDevInfoActivity activity) {
		return activity.selfTestResult;
	}

    public static Button getActionButton(GTDevInfoActivity activity) {
		return activity.actionButton;
	}//getActionButton(

    /**
     * Rebuilds the options menu and, when the reset menu is off, shows the "off" icon and the
     * insert-card text; when it is on, it only logs.
     */
    public static void refreshDbStatusUi(GTDevInfoActivity activity) {
        // Makes the framework call onCreateOptionsMenu again, which inflates the reset menu only
        // while mDeleteDBMenuEnabled is true and the card is present.
        activity.invalidateOptionsMenu();

        if (activity.mDeleteDBMenuEnabled==false) {
            Logger.d(TAG, "mDeleteDBMenuEnabled==false, xmlDB file is deleted ...");
            // show the "off" status icon
            ((ImageView) activity.findViewById(R.id.icon_update_status)).setImageResource(R.drawable.ic_update_status_off);
            ((TextView) activity.findViewById(R.id.first_run_status)).setText(R.string.text_insert_sd_card);

        }
        else {
            Logger.d(TAG, "mDeleteDBMenuEnabled==true, xmlDB file still exist ...");
        }

    }

    public static void triggerSendReport(GTDevInfoActivity activity) {
    	activity.sendReportEmail();
	}

    /**
     * Exposes the main-thread handler, so helper tasks can post UI updates from other threads.
     */
    public static Handler getUiHandler(GTDevInfoActivity activity) {
		return activity.uiHandler;
	}







	/**
	 * Opens one fixed activity given by its flattened component name; REORDER_TO_FRONT brings an
	 * existing instance forward instead of stacking a new one. The View parameter matches the
	 * layout onClick handler signature.
	 */
	public void SwitchToOSTPClientPage(View view) {

		Intent intent = new Intent("android.intent.action.DisplaySettings");
		intent.setComponent(ComponentName.unflattenFromString("com.dorrotro.android.framework.service/com.garletra.android.framework.ui.MainActivity"));
		intent.addCategory("android.intent.category.LAUNCHER");
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}



	/**
	 * Passes the old and new PIN bytes to the core; a return of 0 means success, which marks the
	 * local PIN flag verified and shows a short toast. Any other code is returned unchanged for
	 * the caller to handle.
	 */
	protected int callingJNItoChangePINfromGTDevInfoAct(
			byte[] oldToNewPin_old,
			byte[] oldToNewPin_new) {
		int i_ret_val = gtCore.callingJNItoChangePIN(oldToNewPin_old, oldToNewPin_new);
		if (i_ret_val == 0) {
			pinVerified = true;
			Toast.makeText(GTDevInfoActivity.this, "PIN Changed OK", Toast.LENGTH_SHORT).show();
		}
		return i_ret_val;
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The drawer toggle is told about configuration changes so its indicator matches the new
		// configuration.
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		drawerToggle.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
        if (debugMode) Logger.d(TAG, "in onCreate() of " + TAG + " ...");
        // add to activity list
        GTFIDOApp.addActivity(this);

        // The static instance is set before any other setup, so helper classes calling
        // getGTDevInfoActivity already see this activity.
        GTDevInfoActivity.instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_gt_devinfo);

        // The core is a singleton, and the first-run check below is safe to repeat on every
        // creation.
        gtCore = GTCore.getInstance();
		// just to make sure gtcore is not null if sdcard is present ! ok to call it mutiple times ...
		gtCore.checkSetFirstRunAndInitFromConstructor();

		// The receiver gets a Handler created on the main thread, and this activity is registered
		// as its callback.
		mReceiver = new GTResultReceiver(new Handler()); // create an object for the caller to receive back result
        mReceiver.setReceiver(GTDevInfoActivity.this);
		
		// Five names, in the same order as SELFDIAGITEMS.
		diagItemNames = new String[]{"First Run Initialization","Self Test","Sign and Verify Test","Get Serial Number","Registration Status"};

        // All five diagnostic results start as not run, one slot per SELFDIAGITEMS index.
        diagResults = new int[]{SELF_DIAG_NOTRUN,SELF_DIAG_NOTRUN,SELF_DIAG_NOTRUN,SELF_DIAG_NOTRUN,SELF_DIAG_NOTRUN};
        actionButton = (Button) findViewById(R.id.action_button);
        // The report button starts hidden; its click sends the report through
        // SendReportClickListener.
        actionButton.setVisibility(View.INVISIBLE);
        actionButton.setOnClickListener(new SendReportClickListener(GTDevInfoActivity.this));


        // The drawer toggle and action bar home button are set up only when a card is present;
        // without a card drawerToggle stays null, which is why onPostCreate checks it.
        if (gtCore.ismFIDOSDCardPresent() == true) {
   		TextView tv_TmpFirstRunStatus=null;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new DrawerToggleListener(this, GTDevInfoActivity.this, drawerLayout);
        drawerLayout.setDrawerListener(drawerToggle);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // first run: start the first-run UI on a worker thread
        if (gtCore.getmFirstRunFlag() == 1){
            // First-run flag 1 queues a ToastThenPostTask wrapping a ShowDevInfoUiTask on the
            // worker thread instead of opening the PIN screen.
            if (debugMode) Logger.w(TAG, "onCreate(), IT'S FIRSTRUN !");

            ShowDevInfoUiTask uiTask = new ShowDevInfoUiTask(GTDevInfoActivity.this);
            ToastThenPostTask postTask = new ToastThenPostTask(GTDevInfoActivity.this, uiTask);

            // The thread and handler are created only if missing, and the handler needs start()
            // first, because HandlerThread.getLooper waits until the started thread has a looper.
            if (workerThread == null) {
                workerThread = new HandlerThread("startFirstRunUIThread");
            }
            workerThread.start();
            if (workerHandler == null) {
                workerHandler = new Handler(workerThread.getLooper());
            }
            workerHandler.post(postTask);
        }else if (gtCore.getmFirstRunFlag() == 0 || gtCore.getmFirstRunFlag() == 10){
				// Not FIRSTRUN, continue as normal to let user enter PIN
	   			Bundle data = new Bundle();
	   			// Flags 0 and 10 both go to PIN verification with "UI" set to 2; flag -1 shows the
	   			// init-failed text, and any other value leaves the screen as laid out.
	   			if (debugMode) Logger.d(TAG, "onCreate(), not FIRSTRUN, gtcore.getmFirstRunFlag()= "+gtCore.getmFirstRunFlag()+" ,go normal ...");
	   			// tell pin activity that we're verifying a pattern.
				data.putInt("UI", 2);
				startPatternUi(data);

        }else if (gtCore.getmFirstRunFlag() == -1){
			// something wrong in gtcore, pop up a msg.
                if (debugMode) Logger.e(TAG, "onCreate(), gtcore.getmFirstRunFlag()==-1, something is wrong !!");
				tv_TmpFirstRunStatus = (TextView) findViewById(R.id.first_run_status);
				tv_TmpFirstRunStatus.setText(R.string.text_init_failed);
        }
 		}
        else { //no valid sd card
            if (debugMode) Logger.w(TAG, "onCreate() in "+TAG+", FIDO SD card is not present !!");
            // the drawer still opens: recovery PIN and about need no card
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // With no card only the drawer layout is looked up, no toggle is created, and the
            // status text asks for a card.
            TextView tv_TmpFirstRunStatus = (TextView) findViewById(R.id.first_run_status);
			tv_TmpFirstRunStatus.setText(R.string.text_insert_sd_card);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	// Returns false, so no menu is shown, when the core is null; otherwise it also rebuilds
    	// the drawer list and adapter on each call.
    	if (gtCore!=null){
			if (debugMode) Logger.d(TAG, "in onCreateOptionsMenu(), gtcore is NOT null, good !");

	        if (gtCore.ismFIDOSDCardPresent()){
                if (debugMode) Logger.w(TAG, "in onCreateOptionsMenu(), will create menu items !!");
                // The reset menu needs both a present card and mDeleteDBMenuEnabled true.
                if (mDeleteDBMenuEnabled) {
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.gtreset, menu);
                }
    		}

	        drawerList = (ListView) findViewById(R.id.left_drawer);

	        if(debugMode) Logger.w(TAG, "in onCreateOptionsMenu(), setup drawer items for the first time !!");

            String[] drawerListItems;
            TypedArray drawerListIcons;
            drawerListItems = getResources().getStringArray(R.array.drawer_item_names);
            drawerListIcons = getResources().obtainTypedArray(R.array.drawer_item_icons);
            // Icon IDs are read one per entry of the icon array, and a missing ID falls back to
            // the default drawer icon, so the adapter always gets a valid resource for each row.
            int[] iconResIds = new int[drawerListIcons.length()];
            for (int i = 0;i < drawerListIcons.length(); i ++) {
                // fall back to a default icon if the resource ID is missing
                iconResIds[i] = drawerListIcons.getResourceId(i, R.drawable.ic_drawer_item_default);
            }

			// only a single item is selected
			drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // custom drawer ListView adapter
            DrawerIconRowAdapter adapter = new DrawerIconRowAdapter(this, R.layout.drawer_list_item, drawerListItems, iconResIds);
            drawerList.setAdapter(adapter);
            // Drawer clicks go to onItemClick in this activity.
            drawerList.setOnItemClickListener(this);

	        return super.onCreateOptionsMenu(menu);
   		} else {
	        if (debugMode) Logger.e(TAG, "in onCreateOptionsMenu(), gtcore is null, something wrong !!");
	        return false;
	        }
    }

    @Override
    public void onDestroy() {
        if (debugMode) Logger.d(TAG, "in onDestroy() of " + TAG + " ...");
        super.onDestroy();

    	// Clears references held by this activity and quits the worker looper so its thread can
    	// end.
    	if (selfTestTask != null) selfTestTask = null;
		if (workerThread != null) workerThread.quit();
		// The static instance is cleared only if it still points here, so a newer activity created
		// before this one is destroyed keeps its reference.
		if (instance == this) instance = null;
		if (mReceiver != null) mReceiver = null;
		if (rootView != null) rootView = null;

        // Resetting the core's PIN flag makes the next screen verify the PIN again before the
        // gated drawer items work.
        if (gtCore != null)
            gtCore.setmPinVerified(false);

        // remove from activity list
        GTFIDOApp.removeActivity(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Without a verified PIN in the core, only recovery (2) and about (4) run; for example
        // position 0 is ignored, and then the drawer stays open and its selection is not cleared.
        if ((gtCore.ismPinVerified() == false) && ((position != 2) && (position != 4))) {
            if (debugMode) Logger.e(TAG, "in onItemClick(), PIN not verified, ignore selection !!");
        }else{
            // Positions follow the drawer item order: 0 change PIN, 1 send report, 2 recovery PIN,
            // 3 PUK code, 4 about.
            switch (position) {
                case 0: // change_pin
                    if (debugMode) Logger.d(TAG, "position 0, send_report selected");

                    if (debugMode) Logger.d(TAG, "changepin button clicked");
                    // tell pin activity that we're changing a pattern.
                    Bundle data;
                    data = new Bundle();
                    // "UI" 3 makes startPatternUi use the change-pattern action with request code
                    // 3.
                    data.putInt("UI", 3);

                    //start GT pin activity
                    startPatternUi(data);
                    break;

                case 1: // send_report
                    if (debugMode) Logger.d(TAG, "position 1, send_report selected");
                    sendReportEmail();
                    break;

                case 2: //recovery_pin
                    if (debugMode) Logger.d(TAG, "position 2, recovery_pin selected");

                    // The card's trial count is synced into the core before the unlock screen
                    // opens, as startPatternUi also does.
                    int numLimitTryFromGT = gtCore.getSDPinTrials();
                    gtCore.setmPinTrialsLeft(numLimitTryFromGT);

                    if (debugMode) Logger.w(TAG, "calling recovery_pin UI ...");
                    Intent intent = new Intent(getApplicationContext(), PukUnlockUserPINActivity.class);

                    intent.putExtra("KEY_MODE", PukUnlockUserPINActivity.MODE_UNLOCK_PIN);
                    startActivity(intent);
                    break;

                case 3: //puk_code
                    if (debugMode) Logger.d(TAG, "position 3, puk_code selected");

                    Intent pukIntent = new Intent(getApplicationContext(), PukDisplayActivity.class);
                    StringBuffer sb = new StringBuffer();

                    // Reads the PUK from the protected file into a 64-byte buffer using the PIN
                    // stored in the core, and passes either the code or an error text to
                    // PukDisplayActivity under BUNDLE_PIN_KEY.
                    byte[] pukData = new byte[64];
                    long result =1;
                    int pukCodeSize[] = new int[2];
                    byte[] mPinEnteredAndVerified = gtCore.getmPinEnteredAndVerified();

                    // A stored PIN shorter than 4 bytes skips the card read and sends a fixed
                    // error text instead.
                    if(mPinEnteredAndVerified.length <4)
                    {
                        if (debugMode) Logger.e(TAG, "gtcore.getmPinEnteredAndVerified() length <=1, PIN length err !!");
                        pukIntent.putExtra("BUNDLE_PIN_KEY", "- USER_PIN_ERROR");
                    } else {
                        result = gtCore.readFileWithPin(GTActivity.PUK_PROTECTED_FILE_ID, pukData, pukCodeSize, mPinEnteredAndVerified);
                        if (result == 0) {
                            if (debugMode) Logger.d(TAG, "calling gtcore.readFileWithPin() returned OK, puk code size: " + pukCodeSize[0]);
                            // Only the first pukCodeSize[0] bytes are used, and each byte is
                            // appended as one character through %c.
                            byte[] ret = new byte[pukCodeSize[0]];
                            if (GTCore.DEBUG_MODE) Logger.d(TAG, "** puk code is: \n");
                            for (int i = 0; i < pukCodeSize[0]; i++) {
                                ret[i] = pukData[i];
                                sb.append(String.format("%c", ret[i]));
                            }
                            if (GTCore.DEBUG_MODE) Logger.d(TAG, "        ****");
                            pukIntent.putExtra("BUNDLE_PIN_KEY", sb.toString());
                        } else {
                            if (debugMode) Logger.e(TAG, "calling gtcore.readFileWithPin() got err: " + result);
                            // Errors become "- " plus the code in upper-case hex, for example a
                            // result of 255 gives "- FF".
                            pukIntent.putExtra("BUNDLE_PIN_KEY", "- " + Long.toHexString(result).toUpperCase());
                        }
                    }
                    startActivity(pukIntent);
                    break;

                case 4: //about
                    if (debugMode) Logger.d(TAG, "position 4, about selected");
                    startActivity(new Intent(this, AboutActivity.class));
                    break;

				default:
	                if (debugMode) Logger.d(TAG, "other position clicked ...");
	                break;
            }

            // clear the selection since we're done with the choice
            int checked = drawerList.getCheckedItemPosition();
            // getCheckedItemPosition returns -1 when nothing is checked, so unchecking happens
            // only for a real row.
            if (checked >= 0) {
                drawerList.setItemChecked(checked, false);
            }

            //finally close the drawer
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    // Returns false, so nothing is handled, when the core is null.
    boolean result = true;

		if (gtCore == null) {
			if (debugMode) Logger.e(TAG, "in onOptionsItemSelected(), gtcore is null, something wrong !!");
			return false;
		} else {
			// Handle item selection
		    switch (item.getItemId()) {
		    	case R.id.delete_xmldb:
		    	        if (debugMode) Logger.d(TAG, "delete_xmldb selected");

                        // Reset shows a warning dialog whose buttons decide what happens next;
                        // nothing is deleted here.
                        final DelDBWarningDialog delDBDialog=new DelDBWarningDialog();
                        delDBDialog.show(getSupportFragmentManager(), "WarningDialog");
	                break;

		        default:
		        	// let the drawer toggle handle the action first
                    if (drawerToggle.onOptionsItemSelected(item)) {
		        		// The toggle handles the home button first, which opens or closes the
		        		// drawer; other items fall to the superclass.
		        		result = true;
		        	}else{
		        		result = super.onOptionsItemSelected(item);
		        	}
		        	break;
		    }//switch
		}
        return result;
    }


	@Override
	protected void onPause() {
    	if (debugMode) Logger.d(TAG, "inside "+TAG+" onPause() ...");
		super.onPause();
	}


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
    	if (drawerToggle != null){
    		// Syncs the drawer indicator after the state is restored; skipped without a card,
    		// since no toggle exists then.
    		drawerToggle.syncState();
    	}
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle data) {
    int i;
    	if (debugMode) Logger.d(TAG, "inside onReceiveResult ...");

		// A pattern result ends any first-run work, so the worker looper is quit first.
		if (workerThread != null) {
    		workerThread.quit();
    	}

        // RESULT_OK marks the local PIN flag verified; a non-null pattern means change mode, a
        // null pattern means compare mode.
        if (resultCode == Activity.RESULT_OK) {
			pinVerified = true;
	        char[] pattern = data.getCharArray(LockPatternActivity.EXTRA_PATTERN);

   			String oldToNewPin=null;
			if (pattern != null) {
			// we're changing pattern, the result holds both old and new PIN separated by "##"
			// and in case of FIRSTRUN, CreateEfFileTask will be launched too.
	    		if (debugMode) Logger.w(TAG, "in onReceiveResult(), we're in change_pin action ...");
	    		// In change mode the pattern holds the old and new PIN joined by "##"; for example
	    		// "1234##5678" splits into "1234" and "5678", and each character is cast to one
	    		// byte.
	    		oldToNewPin = new String(pattern);
	    		if (debugMode) Logger.w(TAG, "in onReceiveResult(), change OldToNewPin == ****");

	    		String[] numberStrings = oldToNewPin.split("##");
	           	String oldPin = numberStrings[0];
	           	String newPin = numberStrings[1];
	           	byte[] oldPinBytes = new byte[oldPin.length()];
	           	byte[] newPinBytes = new byte[newPin.length()];

	           	// convert char[] type to byte[] type
	           	for (i=0; i<oldPin.length(); i++) {
	           		oldPinBytes[i] = (byte) oldPin.charAt(i);
	           	}
	           	for (i=0; i<newPin.length(); i++) {
	           		newPinBytes[i] = (byte) newPin.charAt(i);
	           	}
	           	if (debugMode) Logger.w(TAG, "got the mPinEnteredOKToo = ****"+
	           			", and mPinNewPINToo = ****");

	           	// if newpin == oldpin, no need to proceed with JNI for change pin
	           	if  (Arrays.equals(newPinBytes, oldPinBytes)) {
	           		if (debugMode) Logger.e(TAG, "newPIN==oldPIN, don't change !");
	           	}
	           	else {
					int doPinChanged;
					// really changing PIN via JNI
					doPinChanged = callingJNItoChangePINfromGTDevInfoAct(oldPinBytes, newPinBytes);
					if (doPinChanged != 0) {
						if (debugMode) Logger.e(TAG, "Error received calling callingJNItoChangePIN()");
					return;
					}
					else {
						if (debugMode) Logger.w(TAG, "PIN changed OK !");
						// SD PIN changed OK, change the internal storage too
						gtCore.setmPinEnteredAndVerified(newPinBytes);
				}

	           	}//-
		    		// Reached after an unchanged PIN and after a successful change, since a failed
		    		// change returns earlier; on first run a thread then creates the EF file, and
		    		// onResume joins it.
		    		if (gtCore.getmFirstRunFlag() == 1) {
		    			if (debugMode) Logger.w(TAG, "in onReceiveResult(), we're in change_pin action, and FIRSTRUN Too !! ...");

    				//we just perform a change pin and its FIRSTRUN, take this chance to create the EF file.
			    	if (debugMode) Logger.w(TAG, "FIRSTRUN !, new a mFirstRunXmlDBInitRunnerThread ...");
			        // The EF file task runs on a plain thread stored in firstRunThread so onResume
			        // can join it.
			        firstRunThread = new Thread(new CreateEfFileTask(GTDevInfoActivity.this));
			        firstRunThread.start();
		    		}

		    	// Change mode ends here, so the compare-mode logging below runs only for a null
		    	// pattern.
		    	return;
				}

	    		if (debugMode) Logger.w(TAG, "in onReceiveResult(), oldToNewPin == null, we're in compare_pin action ...");
	    		if (debugMode) Logger.w(TAG, "in compare_pin mode ... pin is:****");
				return;
        } else if  (resultCode == Activity.RESULT_CANCELED) {
    			// A cancel clears the core's PIN flag and shows a toast; the local flag keeps its
    			// value.
    			if (debugMode) Logger.e(TAG, "in onReceiveResult(), resultCode == RESULT_CANCELED ...");
    			gtCore.setmPinVerified(false);
    			Toast.makeText(GTDevInfoActivity.this,
   	                 R.string.cancel_text, Toast.LENGTH_SHORT).show();
    		} else {
    			if (debugMode) Logger.e(TAG, "in onReceiveResult(), resultCode != RESULT_OK, something is wrong ! ...");
    		}

    }//onreceiveresult

	@Override
	protected void onResume() {
		if (debugMode) Logger.d(TAG, "inside "+TAG+" onResume() ...");

		super.onResume();

		// if gt core object is null, usually due to sdcard is not present,
		// or is mounted/not mounted or more ... , just dump a msg.
		if (gtCore == null) {
			// Throws instead of returning, so a null core here stops the activity rather than
			// leaving the screen half set up.
			throw new AssertionError(
					"inside onResume(), gtcore should NOT be null at this point !!");
		}

		if (gtCore.ismFIDOSDCardPresent() == true) {
			// A locked card takes priority: it shows the lock text and recovery icon even if the
			// PIN was verified.
			if (GTCore.mCardLocked){
				if (debugMode) Logger.w(TAG, "onResume() in "+TAG+", CARD LOCKED !!");

				TextView tv_CardLocked = (TextView) findViewById(R.id.first_run_status);
				tv_CardLocked.setText(R.string.text_lockcard);
				ImageView ImageUpdateStatus = (ImageView) findViewById(R.id.icon_update_status);
				ImageUpdateStatus.setImageResource(R.drawable.ic_update_status_recpin);

			} else if (pinVerified ==false) {
		    	// Without a verified local PIN, the verify-failed text and recovery icon are shown
		    	// and no self test starts.
		    	if (debugMode) Logger.w(TAG, "onResume() in "+TAG+", PIN verified failed !!");
    			TextView tv_VerifyFailed = (TextView) findViewById(R.id.first_run_status);
                tv_VerifyFailed.setText(R.string.text_pinverifyfailed);
                ImageView ImageUpdateStatus = (ImageView) findViewById(R.id.icon_update_status);
                ImageUpdateStatus.setImageResource(R.drawable.ic_update_status_recpin);

            } else { //CARD not locked , pin verified, start self-test
		    			if (debugMode) Logger.d(TAG, "onResume() in "+TAG+", PIN verified OK !!");

		    			// The self-test flow runs only while no self-test result has been set, so
		    			// later resumes after a result skip it.
		    			if (selfTestResult == null) {

			    			TextView tv_XMLDBExistMsg = (TextView) findViewById(R.id.first_run_status);
							// switch the NOTCHANGED XMLDB icon to the CHANGED one
			        		ImageView ImageUpdateStatus = (ImageView) findViewById(R.id.icon_update_status);
			         	 	ImageUpdateStatus.setImageResource(R.drawable.ic_update_status_on);

			         	 	ImageView ImageRefreshStatus = (ImageView) findViewById(R.id.icon_refresh_status);
		                	ImageRefreshStatus.setImageResource(R.drawable.ic_refresh_on);
		                	// Load the animation from xml file
		                	Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_update_status);
		                	// Use AnimationUtils to add the animation to the View.
		                	ImageRefreshStatus.startAnimation(animation);

				    		tv_XMLDBExistMsg.setText(R.string.text_detect_xmldb);

				    		tv_XMLDBExistMsg.setText(R.string.text_start_selftest);

					    	if (firstRunThread != null) {
					    		if (debugMode) Logger.w(TAG, "FIRSTRUN !, mFirstRunXmlDBInitRunnerThread!=null, wait for it to finish before lauching initTaskSelfTest ...");
					    		try {
					    			// Joining on the main thread blocks until the EF file task
					    			// ends, so the self test never starts while that file is still
					    			// being created.
					    			firstRunThread.join();
					    		} catch (InterruptedException e) {
									Logger.e(TAG, "Got interruptedException in new FirstRunThread execution ...");
									Logger.e(TAG, e);
					    		}
					    	}
					    	// The finished thread is dropped so later resumes do not wait on it
					    	// again.
					    	if (firstRunThread != null) {
					    		if (debugMode) Logger.w(TAG, "FIRSTRUN !, mFirstRunXmlDBInitRunnerThread done, null it !");
					    		firstRunThread = null;
					    	}

					    	// Launch the init task to do the self test, if threads above are done, it should reach here safely
			    			if (selfTestTask == null) selfTestTask = new SelfTestTask(this);
			    			// A running task is left alone rather than executed a second time.
			    			if (selfTestTask.getStatus() == AsyncTask.Status.RUNNING) {
			    				if (debugMode) Logger.e(TAG, "initTaskSelfTest has status==AsyncTask.Status.RUNNING, something is wrong !");
			    			}
			    			else {
					    		if (debugMode) Logger.d(TAG, "start initTaskSelfTest ...");
					    		// The task gets one Integer argument, 0.
					    		selfTestTask.execute(new Integer[] {0});
			    			}
		    			}
			}//else

		}else { //card not present

			if (debugMode) Logger.w(TAG, "in onResume(), gtcore.ismFIDOSDCardPresent() is FALSE, stop animation ...");

        	// Without a card, the refresh animation stops, the refresh icon is cleared with
        	// resource 0, and the status shows the off icon and insert-card text.
        	final ImageView ImageRefreshStatus = (ImageView) findViewById(R.id.icon_refresh_status);
        	/* Stop the animation */
        	ImageRefreshStatus.clearAnimation();
        	ImageRefreshStatus.setImageResource(0);
    		ImageView ImageUpdateStatus = (ImageView) findViewById(R.id.icon_update_status);
    		ImageUpdateStatus.setImageResource(R.drawable.ic_update_status_off);

    		TextView tv_XMLDBExistMsg = (TextView) findViewById(R.id.first_run_status);
    		tv_XMLDBExistMsg.setText(R.string.text_insert_sd_card);
        }
	}


	@Override
	protected void onStart() {
		if (debugMode) Logger.d(TAG, "inside "+TAG+" onStart() ...");
		super.onStart();
	}


	@Override
	protected void onStop() {
		if (debugMode) Logger.d(TAG, "inside "+TAG+" onStop() ...");
		super.onStop();
	}

    /**
     * Closes this activity; the View parameter matches the layout onClick handler signature.
     */
    public void quitActivity(View view) {
    	if (debugMode) Logger.d(TAG, "Close button clicked, in quitActivity() of "+TAG+" ...");
        finish();
    }

    /**
     * Each diagnostic item's index is its position in diagItemNames and diagResults.
     */
    public enum SELFDIAGITEMS {
        FIRST_RUN(0),SELF_TEST(1),SIGN_VERIFY_TEST(2),GET_SERIAL(3),REGISTRATION_TEST(4);

        private final int index;
        private SELFDIAGITEMS(int index) {
            this.index = index;
        }
        public final int getIndex() {
            return index;
        }
    }

    /**
     * Warning dialog for the reset menu item; the confirm and cancel listeners get this dialog, so
     * the chosen action runs there.
     */
    public static class DelDBWarningDialog extends DialogFragment {
        public SEFileAccess fileAccess;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            String text_CardWillBeReset=getString(R.string.text_cardresetinfo);
            String detailedreason=String.format(getString(R.string.text_delxmldbdetail),getString(R.string.app_name));

            // The dialog's context is the static activity instance rather than the fragment's
            // host, so it relies on getGTDevInfoActivity being set.
            GTDevInfoActivity activity=GTDevInfoActivity.getGTDevInfoActivity();
            return new AlertDialog.Builder(activity)
                    .setTitle(text_CardWillBeReset)
                    .setMessage(detailedreason)
                    .setPositiveButton(R.string.text_ok,
                            new DeleteDbConfirmListener(DelDBWarningDialog.this))
                    .setNegativeButton(R.string.text_cancel,
                            new DeleteDbCancelListener(DelDBWarningDialog.this))
                    .create();
        }
    }
}
