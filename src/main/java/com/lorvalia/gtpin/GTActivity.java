package com.lorvalia.gtpin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.garletra.android.utils.Logger;
import com.garletra.android.utils.SharedObject;
import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.util.Settings;

import unnamed.KeyInitTask;

/*
 * The class which does all the calling of the PIN-enter UI (the ACTION_COMPARE_PATTERN) etc.
 * Also handles the PIN change and hands the result back through the shared lock.
 */
public class GTActivity extends Activity implements GTResultReceiver.Receiver {

	public static final String TAG = GTActivity.class.getSimpleName();
	public static final String UI_ID = "UI";
	/**
	 * Shared with the thread that waits for the PIN. returnPin or onBackPressed wakes it with the
	 * PIN string, or with "" when there is none.
	 */
	private SharedObject lock;
	/**
	 * These values are also read from the UI_ID extra. Any other value falls back to entering the
	 * pattern.
	 */
	public static final int REQ_ENTER_PATTERN = 2;
	public static final int REQ_CHANGE_PATTERN = 3;

	// To sign the attestation
	public static final int ATTEST_PRIKEY_FILE_ID = 0x59;
	public static final int ATTEST_PUBKEY_FILE_ID = 0x58;
	public static final int SERIALNO_FILE_ID = 0x61;

	public static final int RSAPUBKEY_FILE_ID = 0x38;
	public static final int RSAPRIKEY_FILE_ID = 0x39;

	// To encrypt or decrypt the FIDO DB
	public static final int fidoDBEncKeyFileID = 41;
	// To encrypt the lock-pattern
	public static final int patternEncKeyFileID = 39;

	public static final int FIDO_DB_FILE_ID = 0x62;

	public static final int PUK_PROTECTED_FILE_ID = 0x1310;

	public static byte[] pubKeyE, pubKeyN;
	public static int[] pubKeyENSize = new int[2];

	// Extra key under which the result receiver is passed to the pattern UI
	public static final String RECEIVER_TAG = LockPatternActivity.EXTRA_RESULT_RECEIVER;
	public static final String CHANGE_TOKEN_TEXT = "CHANGE_TOKEN_TEXT";
	public static final String CHANGE_TOKEN_ENABLED = "CHANGE_TOKEN_ENABLED";

	private byte[] pinEnteredBytes = null;
	private byte[] newPinBytes = null;

	/**
	 * Handed to the result receiver. It is created while the activity is constructed, so it is
	 * bound to the main looper.
	 */
	private Handler handler = new Handler();
	public GTResultReceiver mReceiver;

	private String returnValue;
	private int returnCode;

	private GTCore core = null;

	public static GTCore getCore(GTActivity activity) {
		return activity.core;
	}
	
	public static enum PINTYPE {
		UI_ENTER, UI_CREATE, UI_CHANGE
	}

	// called when the UI is done !
	private void returnPin(String strPin) {
		if (GTCore.DEBUG_MODE) {
			Logger.v(TAG, "returnPin() called of : " + this);
		}

		if (GTCore.DEBUG_MODE) {
			Logger.w(TAG, "in returnPin(), got the lock: "
					+ (lock == null ? "NULL" : lock)
					+ ", and mLock.isLocking() = "
					+ (lock == null ? "NULL_mLock" : lock.isLocking()));
		}

		if (lock != null) {
			if (lock.isLocking()) {
				// notify() must be called while holding the lock's monitor, otherwise it throws
				// IllegalMonitorStateException.
				synchronized (lock) {
					lock.setObject(strPin);
					if (GTCore.DEBUG_MODE) {
						Logger.i(TAG, "in returnPin, calling mLock.notify()");
					}
					lock.notify();
				}
			}
			if (GTCore.DEBUG_MODE) {
				Logger.i(TAG, "in returnPin, calling finish() !!");
			}
			finish();
		} else {
			if (GTCore.DEBUG_MODE) {
				Logger.e(TAG, "Something wrong, mLock==null ??? ");
			}
		}

	}

	/**
	 * Only records the code and the string. returnPin later hands out returnValue.
	 */
	public void modifiedOnReturnSetValue(int rcode, String rstring) {

		// Store the result code and value to be handed back
		this.returnValue = rstring;
		this.returnCode = rcode;

		if (GTCore.DEBUG_MODE) {
			Logger.v(TAG,
				"in modifiedOnReturnSetValue(), calling backupPatternFileToSDCard() ... when enter or change PIN");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (GTCore.DEBUG_MODE) {
			Logger.d(TAG, "onActivityResult() in GTActivity called");
		}
	}

	@Override
	public void onBackPressed() {
		if (GTCore.DEBUG_MODE) {
			Logger.d(TAG, "in onBackPressed() of GTActivity ... ");
		}

		if (lock != null) {
			synchronized (lock) {
				lock.setObject("");
				if (GTCore.DEBUG_MODE) {
					Logger.i(TAG, "in onBackPressed, lock.notify("
						+ lock.object() + ")");
				}
				lock.notify();
			}
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (GTCore.DEBUG_MODE) {
			Logger.d(TAG, "onCreate, GTActivity= " + this);
		}

		super.onCreate(savedInstanceState);
		// Registered with GTFIDOApp here and removed in onDestroy.
		GTFIDOApp.addActivity(this);
		if (GTCore.DEBUG_MODE) {
			Logger.v(TAG, "onCreate-" + this.getIntent().getIntExtra(UI_ID, 0));
		}

		setContentView(R.layout.activity_gt);

		core = GTCore.getInstance();

		int firstRunFlag = core.getmFirstRunFlag();

		if (GTCore.DEBUG_MODE) {
			Logger.v(TAG, "onCreate() firstRun returned = " + firstRunFlag);
		}

		// lock has not been fetched yet at this point, so returnPin only logs and the finish()
		// below is what closes the screen.
		if (firstRunFlag == -1) {
			if (GTCore.DEBUG_MODE) {
				Logger.v(TAG, "firsRun returned -1, something weird ..");
			}
			returnPin("");
			finish();
		}

		else {
			mReceiver = new GTResultReceiver(this.handler);
			mReceiver.setReceiver(this);

			// Keeps the soft keyboard from interacting with this window.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			try {
				Intent i = getIntent();
				// A missing LOCK extra or a value of 0 skips everything below. No pattern screen
				// starts and lock stays null.
				int myLOCK_ID = i.getIntExtra("LOCK", 0);
				if (GTCore.DEBUG_MODE) {
					Logger.v(TAG, "onCreate LOCK_ID=" + myLOCK_ID);
				}

				if (myLOCK_ID != 0) {
					// Case when having LOCK_ID (called from inside GTPin SDK)
					lock = (SharedObject) SharedObject.getLock(myLOCK_ID);

					if (GTCore.DEBUG_MODE) {
						Logger.w(TAG, "in onCreate(), got the lock: "
							+ (lock == null ? "NULL" : lock)
							+ ", and mLock.isLocking() = "
							+ (lock == null ? "NULL_mLock" : lock.isLocking()));
					}

			// The pattern library must be configured before its screen starts: its preference
			// file, no auto-save, and GTPatternEncrypter for the stored pattern.
			Settings.setPreferenceFilename(this, "GTPinPref");
			Settings.Security.setAutoSavePattern(this, false);
			Settings.Security.setEncrypterClass(this, GTPatternEncrypter.class);

			int init_mode = getIntent().getIntExtra(UI_ID, 0);

			if (core == null) {
				throw new AssertionError("inside callingLockPatternAct, gtcore should NOT be null at this point !!");
			}

			String action = null;
			int requestCode = 0;
			try {

				// The request code mirrors the mode: 3 for change, 2 for compare. Unknown modes
				// compare.
				switch (init_mode) {

				case REQ_CHANGE_PATTERN:
					action = LockPatternActivity.ACTION_CHANGE_SAVEDPATTERN;
					requestCode = REQ_CHANGE_PATTERN;
					break;
				case REQ_ENTER_PATTERN:
				default:
					action = LockPatternActivity.ACTION_COMPARE_PATTERN;
					requestCode = REQ_ENTER_PATTERN;
					break;

				}
			} catch (NullPointerException ee) {

				Logger.v(TAG, ee);
				return;
			}

			// Without the card, only a toast is shown. The activity stays open until back is
			// pressed, which wakes the waiting thread with "".
			if (!core.ismFIDOSDCardPresent()) {
				Toast.makeText(this, R.string.pleasePlugInCard,
						Toast.LENGTH_LONG).show();
			}

			else {
				// The trial count is read from the card on every launch and also becomes the
				// pattern screen's retry limit.
				int pinTrialsLeftInSD = core.getSDPinTrials();
				core.setmPinTrialsLeft(pinTrialsLeftInSD);

				// This value marks a locked card
				if (core.getmPinTrialsLeft() == 251658274) {

					if (GTCore.DEBUG_MODE) {
						Logger.e(TAG, "card is locked !!");
					}
					Toast.makeText(this, R.string.cardlocked,
							Toast.LENGTH_LONG).show();
					returnPin("");
					finish();
				} else {

					if (GTCore.DEBUG_MODE) {
						Logger.d(TAG, "set MAX retries to: "
							+ pinTrialsLeftInSD);
					}

					Settings.Display.setMaxRetries(this, pinTrialsLeftInSD);

					if (GTCore.DEBUG_MODE) {
						Logger.d(
							TAG,
							"MAX retries is set to: "
								+ Settings.Display.getMaxRetries(this));
					}

					Intent myIntent = new Intent(action, null,
							getApplicationContext(), LockPatternActivity.class);

					myIntent.putExtra(RECEIVER_TAG, mReceiver);
					// With NEW_TASK, onActivityResult gets an immediate cancel, so the real
					// outcome arrives through mReceiver.
					myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivityForResult(myIntent, requestCode); 
					
				
				}

			}
				}
			} catch (NullPointerException ee) {
				// Any null met above ends the flow with "" as the result.
				Logger.v(TAG, ee);
				returnPin("");
				finish();
				
				
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_gt, menu);

		// Adds the change-token item only when the caller asks for it. Its title comes from
		// CHANGE_TOKEN_TEXT.
		if (getIntent().getBooleanExtra(CHANGE_TOKEN_ENABLED, false)) {
			menu.add(Menu.NONE, Menu.FIRST, 0,
					getIntent().getStringExtra(CHANGE_TOKEN_TEXT));
		}

		return true;
	}

	@Override
	public void onDestroy() {
		if (GTCore.DEBUG_MODE) {
			Logger.d(TAG, "onDestroy of :" + this);
		}

		if (GTCore.DEBUG_MODE) {
			Logger.i(
				TAG,
				"and even this is onDestroy, it's very likely locked, waiting for the onReceiveResult() and release the lock from returnPin() ...");
		}

		super.onDestroy();
		GTFIDOApp.removeActivity(this);
	}

	@Override
	public void onPause() {

		if (GTCore.DEBUG_MODE) {
			Logger.v(TAG, "onPause");
		}

		super.onPause();
	}

	@Override
	public void onReceiveResult(int status, Bundle resultData) {

		String rstring;

		Thread runnerThread = null;

		if (GTCore.DEBUG_MODE) {
			Logger.d(TAG, "inside onReceiveResult ... for GTActivity: "
				+ this);
		}

		if (status == Activity.RESULT_OK) {
			// Run the key initiation in the background while the result is handled
			Logger.w(TAG,
				"new a runnerThread to do initKeyFileAndSetPubkeyInfo() ...");
			runnerThread = new Thread(new KeyInitTask(this));
			runnerThread.start();

				// A non-null pattern extra marks a change. It carries the old and new PIN joined
				// by "##".
				char[] changedPattern = resultData
						.getCharArray(LockPatternActivity.EXTRA_PATTERN);

				// A returned pattern means the PIN-change action
				if (changedPattern != null) {
					// changePIN action, meaning reset your PIN
					if (GTCore.DEBUG_MODE) {
						Logger.w(TAG,
							"in onReceiveResult(), we're in change_pin action ...");
					}

					if (GTCore.DEBUG_MODE) {
						Logger.w(
							TAG,
							"in onReceiveResult(), change OldToNewPin received");
					}

					// The data must contain "##". For example, "1234##5678" gives old "1234" and
					// new "5678".
					String[] tmp = (new String(changedPattern)).split("##");
					String mPinEnteredOK = tmp[0];
					String mPinNewPIN = tmp[1];
					// Each char is narrowed to its low 8 bits, e.g. '5' (0x35) stays 0x35. Only
					// single-byte characters keep their value.
					pinEnteredBytes = new byte[mPinEnteredOK.length()];
					newPinBytes = new byte[mPinNewPIN.length()];

					for (int i = 0; i < mPinEnteredOK.length(); i++) {
						pinEnteredBytes[i] = (byte) mPinEnteredOK.charAt(i);
					}

					for (int i = 0; i < mPinNewPIN.length(); i++) {
						newPinBytes[i] = (byte) mPinNewPIN.charAt(i);
					}

					if (GTCore.DEBUG_MODE) {
						Logger.w(
							TAG,
							"got the mPinEnteredOK and mPinNewPIN");
					}
					
					if (pinEnteredBytes == null || newPinBytes == null) {
					  if (GTCore.DEBUG_MODE) {
					    Logger.e(TAG, "in onReceiveResult(), one of mPinEnteredOK or mPinNewPIN is null !!!");
					  }
					}
					else {
					  // A result other than 0 means the PIN change failed
					  if (core.callingJNItoChangePIN(pinEnteredBytes, newPinBytes) != 0) {
					    if (GTCore.DEBUG_MODE) {
					      Logger.e(TAG, "Error received calling callingJNItoChangePIN()");
					    }
					    // the card keeps the old PIN
					    newPinBytes = pinEnteredBytes;
					  }
					  else {
					    if (GTCore.DEBUG_MODE) {
					      Logger.d(TAG, "callingJNItoChangePIN() got returned GTCore.OP_OK !!");
					    }
					    
					    Toast.makeText(this, "PIN Changed OK", Toast.LENGTH_SHORT).show();
					  }
					}

					// Return the PIN now in use: the new one, or the old one when the change failed
					rstring = new String(newPinBytes);

				} else {
					// enterPIN action
					if (GTCore.DEBUG_MODE) {
						Logger.w(TAG,
							"in onReceiveResult(), oldToNewPin == null, we're in compare_pin action ...");
					}

					// In the compare case the PIN comes from the core rather than from resultData.
					rstring = new String(core.getmPinEnteredAndVerified());
				}

		}

		// Activity.RESULT_CANCELED is 0, RESULT_OK is -1
		else if (status == Activity.RESULT_CANCELED) {

			if (GTCore.DEBUG_MODE) {
				Logger.e(TAG,
					"in onReceiveResult(), resultCode == RESULT_CANCELED ...");
			}

			rstring = "";

		} else {
			if (GTCore.DEBUG_MODE) {
				Logger.e(
					TAG,
					"in onReceiveResult(), resultCode != RESULT_OK, something is wrong ! ...");
			}

			rstring = "";

		}

		// returnValue, not rstring, is what returnPin hands out below.
		modifiedOnReturnSetValue(status, rstring);

		// The runner thread only exists in the RESULT_OK case
		if (runnerThread != null) {

			try {
				Logger.w(TAG, "wait for runnerThread to finish ...");

				// Blocks so that the waiting thread is woken only after KeyInitTask completes.
				runnerThread.join();

			} catch (InterruptedException e) {
				Logger.e(TAG,
					"Got interruptedException in new FirstRunThread execution ...");
				Logger.e(TAG, e);
			}

		}

		// Here we do the final thing after all the above are done !!
		returnPin(returnValue);
	}

	@Override
	public void onResume() {

		if (GTCore.DEBUG_MODE) {
			Logger.v(TAG, "onResume");
		}

		super.onResume();
	}

	@Override
	protected void onStop() {

		if (GTCore.DEBUG_MODE) {
			Logger.v(TAG, "onStop");
		}

		super.onStop();
	}

}
