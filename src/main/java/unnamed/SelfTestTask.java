/*
 * Runs the device self-diagnostic off the UI thread: it initialises the key file, classifies the
 * first-run flag and queries device info through native code. When the card is present it also
 * runs two sign/verify checks, rereads the serial number and checks for a registered token. Each
 * check writes 1 (pass) or 0 (fail) into the activity's diagResults array and appends text to the
 * static sendReportContent buffer. Progress values 0, 10, 30, 50, 70 and 100 are published at
 * fixed stages and redrawn by onProgressUpdate. onPostExecute reads diagResults to show either
 * success or the failed checks.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garletra.android.utils.Logger;
import com.lorvalia.gtpin.GTActivity;
import com.lorvalia.gtpin.GTDevInfoActivity;
import com.lorvalia.gtpin.GTDevInfoActivity.SELFDIAGITEMS;
import com.lorvalia.gtpin.GTFIDOApp;
import com.lorvalia.gtpin.R;

public final class SelfTestTask extends AsyncTask {
    /**
     * All state the task reads and writes lives on this activity: its GTCore, diagResults, views
     * and the values set through its static accessors.
     */
    final GTDevInfoActivity activity;

    public SelfTestTask(GTDevInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        if (GTDevInfoActivity.isDebugMode(this.activity)) {
            Logger.i("GTDevInfoActivity_InitTaskSelfTest", "Background thread starting...");
        }
        // Progress 0 is published only when the flag is 1 before key init, so the initialising
        // message appears only on a first run.
        if (GTDevInfoActivity.getGtCore(this.activity).getmFirstRunFlag() == 1) {
            publishProgress(new Integer[]{0});
        }
        // Key file initialisation runs on its own thread; wait for it to finish
        Thread thread = new Thread(new InitKeyRunnable(this));
        // The join matters because InitKeyRunnable may set the flag to -1, and that must be
        // settled before the flag is read below.
        thread.start();
        try {
            thread.join();
            // A flag still at 1 after init becomes 10, so a completed first run reports
            // "true-to-false". If join is interrupted, this step is skipped and the flag stays as
            // it was.
            if (GTDevInfoActivity.getGtCore(this.activity).getmFirstRunFlag() == 1) {
                GTDevInfoActivity.getGtCore(this.activity).setmFirstRunFlag(10);
            }
        } catch (InterruptedException e) {
            Logger.e(GTDevInfoActivity.getTag(), "Got interruptedException in new FirstRunThread execution ...");
            Logger.e(GTDevInfoActivity.getTag(), e);
        }
        StringBuffer signVerifyText = new StringBuffer();
        publishProgress(new Integer[]{10});
        // diagIndex is a copy of the flag taken after the join, and every later branch reads this
        // copy.
        GTDevInfoActivity.setDiagIndex(this.activity, GTDevInfoActivity.getGtCore(this.activity).getmFirstRunFlag());
        if (GTDevInfoActivity.isDebugMode(this.activity)) {
            Logger.v(GTDevInfoActivity.getTag(), "firstRun returned = " + GTDevInfoActivity.getDiagIndex(this.activity));
        }
        // With a copy of -1 the device-info call is skipped, so the serial number and the
        // SELF_TEST entry keep whatever values they held before this run.
        if (GTDevInfoActivity.getDiagIndex(this.activity) != -1) {
            GTDevInfoActivity.setSerialNumber(this.activity, GTDevInfoActivity.getGtCore(this.activity).callDevInfoFromJNI(GTFIDOApp.getIoConnectString()));
            // A native reply beginning with "err" is error text, not a serial number. It still
            // goes into the report below, and only SELF_TEST is marked failed.
            if (GTDevInfoActivity.getSerialNumber(this.activity).startsWith("err")) {
                if (GTDevInfoActivity.isDebugMode(this.activity)) {
                    Logger.e(GTDevInfoActivity.getTag(), "callDevInfoFromJNI returned err : " + GTDevInfoActivity.getSerialNumber(this.activity));
                }
                this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] = 0;
            } else {
                if (GTDevInfoActivity.isDebugMode(this.activity)) {
                    Logger.v(GTDevInfoActivity.getTag(), "callDevInfoFromJNI returned normal ...");
                }
                this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] = 1;
            }
        }
        StringBuffer firstRunBuffer = new StringBuffer();
        // Maps the copied flag to a report line and a FIRST_RUN result: -1 and any unlisted value
        // fail, while 0, 1 and 10 pass. For example, a flag of 1 before init that init leaves
        // alone becomes 10 and yields "FirstRun is true-to-false".
        switch (GTDevInfoActivity.getDiagIndex(this.activity)) {
            case -1:
                firstRunBuffer.append("FirstRun has error, maybe SD card not exist ...");
                this.activity.diagResults[SELFDIAGITEMS.FIRST_RUN.getIndex()] = 0;
                break;
            case 0:
                firstRunBuffer.append("FirstRun is false");
                this.activity.diagResults[SELFDIAGITEMS.FIRST_RUN.getIndex()] = 1;
                break;
            case 1:
                firstRunBuffer.append("FirstRun is true");
                this.activity.diagResults[SELFDIAGITEMS.FIRST_RUN.getIndex()] = 1;
                break;
            case 10:
                firstRunBuffer.append("FirstRun is true-to-false");
                this.activity.diagResults[SELFDIAGITEMS.FIRST_RUN.getIndex()] = 1;
                break;
            default:
                this.activity.diagResults[SELFDIAGITEMS.FIRST_RUN.getIndex()] = 0;
                firstRunBuffer.append("FirstRun has error !!");
                break;
        }
        // The static buffer is replaced rather than extended, so each run starts a fresh report:
        // the first-run line, a blank line, then the device-info reply.
        GTDevInfoActivity.sendReportContent = new StringBuffer();
        GTDevInfoActivity.sendReportContent.append(firstRunBuffer).append("\n\n").append(GTDevInfoActivity.getSerialNumber(this.activity));
        // Without the card, the checks below, their diagResults entries and progress stages 30 to
        // 100 are all skipped. The report then holds only the first-run and device-info parts.
        if (GTDevInfoActivity.getGtCore(this.activity).ismFIDOSDCardPresent()) {
            publishProgress(new Integer[]{30});
            // Both key pairs are tested even when the first fails, so the report always carries
            // two sign/verify lines. SIGN_VERIFY_TEST passes only when both succeed.
            boolean keyPairOk = GTDevInfoActivity.signAndVerifyTest(this.activity, GTActivity.RSAPRIKEY_FILE_ID, GTActivity.RSAPUBKEY_FILE_ID);
            if (keyPairOk) {
                signVerifyText.append("Sign and Verify using public/private key pair OK !");
            } else {
                signVerifyText.append("Sign and Verify using public/private key pair FAILED !!");
            }
            boolean attestationKeyOk = GTDevInfoActivity.signAndVerifyTest(this.activity, GTActivity.ATTEST_PRIKEY_FILE_ID, GTActivity.ATTEST_PUBKEY_FILE_ID);
            if (attestationKeyOk) {
                signVerifyText.append("\n\nSign and Verify using attestation key OK !");
            } else {
                signVerifyText.append("\n\nSign and Verify using attestation key FAILED !!");
            }
            if (keyPairOk && attestationKeyOk) {
                this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = 1;
            } else {
                this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = 0;
            }
            // The combined sign/verify text is kept on the activity as its registration info and
            // then appended to the report from there.
            GTDevInfoActivity.setRegistrationInfo(this.activity, signVerifyText.toString());
            GTDevInfoActivity.sendReportContent.append("\n\n").append(GTDevInfoActivity.getRegistrationInfo(this.activity));
            publishProgress(new Integer[]{50});
            String serialNumber = GTDevInfoActivity.getGtCore(this.activity).reReadSerialNumberFromFileAndSetVar();
            // An empty reread counts as failure and is replaced by an error message. Otherwise the
            // last character is dropped: a 9-character reply keeps its first 8. A 1-character
            // reply becomes empty yet still passes.
            if (serialNumber.length() == 0) {
                serialNumber = "MicroSD Card Serial Number Read ERROR, check with issuer !";
                this.activity.diagResults[SELFDIAGITEMS.GET_SERIAL.getIndex()] = 0;
            } else {
                serialNumber = serialNumber.substring(0, serialNumber.length() - 1);
                this.activity.diagResults[SELFDIAGITEMS.GET_SERIAL.getIndex()] = 1;
            }
            // The trimmed serial, or the error message, is stored as the activity's self-test
            // result and added to the report under "The serial test: ".
            GTDevInfoActivity.setSelfTestResult(this.activity, serialNumber);
            GTDevInfoActivity.sendReportContent.append("\n\nThe serial test: ").append(GTDevInfoActivity.getSelfTestResult(this.activity));
            publishProgress(new Integer[]{70});
            String registrationText;
            // REGISTRATION_TEST is recorded here, but onPostExecute does not use it when deciding
            // overall success.
            if (GTDevInfoActivity.getGtCore(this.activity).outerIsTokenRegistered(this.activity)) {
                registrationText = "Registered token found !";
                this.activity.diagResults[SELFDIAGITEMS.REGISTRATION_TEST.getIndex()] = 1;
            } else {
                registrationText = "No registered token !";
                this.activity.diagResults[SELFDIAGITEMS.REGISTRATION_TEST.getIndex()] = 0;
            }
            GTDevInfoActivity.setDeviceInfo(this.activity, registrationText);
            GTDevInfoActivity.sendReportContent.append("\n\n").append(GTDevInfoActivity.getDeviceInfo(this.activity));
            // The report ends with a trailing blank line only on the card-present path.
            GTDevInfoActivity.sendReportContent.append("\n\n");
            publishProgress(new Integer[]{100});
        }
        // AsyncTask hands this string to onPostExecute on the UI thread.
        return GTDevInfoActivity.sendReportContent.toString();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The cast holds because doInBackground always returns a String.
        String report = (String) result;
        if (GTDevInfoActivity.isDebugMode(this.activity)) {
            Logger.i("GTDevInfoActivity_InitTaskSelfTest", "in onPostExecute() ...");
        }
        if (GTDevInfoActivity.isDebugMode(this.activity)) {
            Logger.d("GTDevInfoActivity_InitTaskSelfTest", "in onPostExecute(), result string length = " + report.length());
        }
        TextView textView = (TextView) this.activity.findViewById(R.id.fido_txt_infomsg);
        // Makes the message view scrollable, since the failure text can join several messages.
        textView.setMovementMethod(new ScrollingMovementMethod());
        if (GTDevInfoActivity.isDebugMode(this.activity)) {
            Logger.d("GTDevInfoActivity_InitTaskSelfTest", "in onPostExecute() ... stop animation");
        }
        ImageView imageView = (ImageView) this.activity.findViewById(R.id.fido_txt_spinner);
        // Stops the spinner and clears its image; resource id 0 means no image.
        imageView.clearAnimation();
        imageView.setImageResource(0);
        // Without the card, the status image and message keep what onProgressUpdate last set,
        // which is the stage-10 first-run message.
        if (GTDevInfoActivity.getGtCore(this.activity).ismFIDOSDCardPresent()) {
            if (GTDevInfoActivity.isDebugMode(this.activity)) {
                Logger.d("GTDevInfoActivity_InitTaskSelfTest", "in onPostExecute() ... update listview status ...");
            }
            ImageView statusView = (ImageView) this.activity.findViewById(R.id.progressListOne);
            StringBuffer failureText = new StringBuffer();
            boolean okToUse = true;
            int i = 0;
            // This debug loop reads diagResults by position from 0 up to the item count, so
            // diagResults must be at least that long.
            while (i < SELFDIAGITEMS.values().length) {
                if (GTDevInfoActivity.isDebugMode(this.activity)) {
                    Logger.d("GTDevInfoActivity_InitTaskSelfTest", "in onPostExecute(),SELFDIAGITEMS[" + i + "] result is: " + this.activity.diagResults[i]);
                }
                i++;
            }
            // Four checks decide okToUse: FIRST_RUN, SELF_TEST, GET_SERIAL and SIGN_VERIFY_TEST,
            // in that order. Each failure appends its message, so failureText lists every failed
            // check in this order. A missing registered token alone does not count as a failure.
            if (this.activity.diagResults[SELFDIAGITEMS.FIRST_RUN.getIndex()] != 1) {
                failureText.append(this.activity.getResources().getString(R.string.failedFirstRun));
                okToUse = false;
            }
            if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] != 1) {
                failureText.append(this.activity.getResources().getString(R.string.failedAPIConnection));
                okToUse = false;
            }
            if (this.activity.diagResults[SELFDIAGITEMS.GET_SERIAL.getIndex()] != 1) {
                failureText.append(this.activity.getResources().getString(R.string.failedSerialNumber));
                okToUse = false;
            }
            if (this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] != 1) {
                failureText.append(this.activity.getResources().getString(R.string.failedSignAndVerify));
                okToUse = false;
            }
            if (GTDevInfoActivity.isDebugMode(this.activity)) {
                Logger.d("GTDevInfoActivity_InitTaskSelfTest", "okToUse = " + okToUse);
            }
            // On success the status image becomes the done drawable and the delete-database menu
            // flag is set. invalidateOptionsMenu makes the menu be rebuilt so the flag takes
            // effect. The return keeps the failure path below from running.
            if (okToUse) {
                statusView.setImageResource(0);
                statusView.postInvalidate();
                if (GTDevInfoActivity.isDebugMode(this.activity)) {
                    Logger.d("GTDevInfoActivity_InitTaskSelfTest", "in onPostExecute(), ALL PASS !");
                }
                textView.setText(R.string.idSuccess);
                statusView.setImageResource(R.drawable.done);
                this.activity.mDeleteDBMenuEnabled = true;
                this.activity.invalidateOptionsMenu();
                return;
            }
            if (GTDevInfoActivity.isDebugMode(this.activity)) {
                Logger.e("GTDevInfoActivity_InitTaskSelfTest", "in onPostExecute(), NOT ALL PASS ..... !");
            }
            // The action button is shown only when a check failed.
            GTDevInfoActivity.getActionButton(this.activity).setVisibility(View.VISIBLE);
            textView.setText(failureText);
            statusView.clearColorFilter();
            // The status image is built from five slots indexed by each item's getIndex(), so
            // every index used must be below 5. On this path okToUse is false, which gives slot 0
            // the grey drawable.
            Drawable[] layers = new Drawable[5];
            Resources resources = this.activity.getResources();
            if (okToUse) {
                layers[0] = resources.getDrawable(R.drawable.check_box_grey);
            } else {
                layers[0] = resources.getDrawable(R.drawable.grey);
            }
            // Each failed item gets its own failure drawable (current, red, cross_circle) and each
            // passed item its check drawable.
            if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] != 1) {
                layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.current);
            } else if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] == 1) {
                layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.check_box);
            } else {
                layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.check_box_grey);
            }
            if (this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] != 1) {
                layers[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = resources.getDrawable(R.drawable.red);
            } else if (this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] == 1) {
                layers[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = resources.getDrawable(R.drawable.small_check_box);
            } else {
                layers[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = resources.getDrawable(R.drawable.check_box_grey);
            }
            if (this.activity.diagResults[SELFDIAGITEMS.GET_SERIAL.getIndex()] != 1) {
                layers[SELFDIAGITEMS.GET_SERIAL.getIndex()] = resources.getDrawable(R.drawable.cross_circle);
            } else if (this.activity.diagResults[SELFDIAGITEMS.GET_SERIAL.getIndex()] == 1) {
                layers[SELFDIAGITEMS.GET_SERIAL.getIndex()] = resources.getDrawable(R.drawable.check_circle);
            } else {
                layers[SELFDIAGITEMS.GET_SERIAL.getIndex()] = resources.getDrawable(R.drawable.check_box_grey);
            }
            // The registration slot always gets the grey token image, whatever REGISTRATION_TEST
            // holds.
            layers[SELFDIAGITEMS.REGISTRATION_TEST.getIndex()] = resources.getDrawable(R.drawable.token_reg_grey);
            // LayerDrawable draws the slots in array order, so slot 0 sits at the bottom.
            statusView.setImageDrawable(new LayerDrawable(layers));
        }
    }

    @Override
    protected final void onProgressUpdate(Object... params) {
        // This cast works because publishProgress passes its Integer[] straight through as the
        // varargs array.
        Integer[] values = (Integer[]) params;
        TextView textView = (TextView) this.activity.findViewById(R.id.fido_txt_infomsg);
        int progress = values[0].intValue();
        ImageView imageView = (ImageView) this.activity.findViewById(R.id.progressListOne);
        // Every update rebuilds all five slots as grey, then overlays only the items finished by
        // this stage. Stages are therefore cumulative: 30 shows SELF_TEST, 50 adds
        // SIGN_VERIFY_TEST, 70 adds GET_SERIAL, and 100 adds the registration slot.
        Drawable[] layers = new Drawable[5];
        Resources resources = this.activity.getResources();
        for (int i = 0; i < 5; i++) {
            layers[i] = resources.getDrawable(R.drawable.check_box_grey);
        }
        switch (progress) {
            // Stages 0 and 10 change only the message, and the image stays all grey.
            case 0:
                textView.setText(R.string.firstRunIniting);
                break;
            case 10:
                textView.setText(R.string.firstRunDone);
                break;
            case 30:
                if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] != 1) {
                    layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.current);
                } else if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] == 1) {
                    layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.check_box);
                }
                textView.setText(R.string.selfTestDone);
                break;
            case 50:
                if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] != 1) {
                    layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.current);
                } else if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] == 1) {
                    layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.check_box);
                }
                if (this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] != 1) {
                    layers[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = resources.getDrawable(R.drawable.red);
                } else if (this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] == 1) {
                    layers[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = resources.getDrawable(R.drawable.small_check_box);
                }
                textView.setText(R.string.signAndVerifyDone);
                break;
            case 70:
                if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] != 1) {
                    layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.current);
                } else if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] == 1) {
                    layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.check_box);
                }
                if (this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] != 1) {
                    layers[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = resources.getDrawable(R.drawable.red);
                } else if (this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] == 1) {
                    layers[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = resources.getDrawable(R.drawable.small_check_box);
                }
                if (this.activity.diagResults[SELFDIAGITEMS.GET_SERIAL.getIndex()] != 1) {
                    layers[SELFDIAGITEMS.GET_SERIAL.getIndex()] = resources.getDrawable(R.drawable.cross_circle);
                } else if (this.activity.diagResults[SELFDIAGITEMS.GET_SERIAL.getIndex()] == 1) {
                    layers[SELFDIAGITEMS.GET_SERIAL.getIndex()] = resources.getDrawable(R.drawable.check_circle);
                }
                textView.setText(R.string.serialNumDone);
                break;
            case 100:
                if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] != 1) {
                    layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.current);
                } else if (this.activity.diagResults[SELFDIAGITEMS.SELF_TEST.getIndex()] == 1) {
                    layers[SELFDIAGITEMS.SELF_TEST.getIndex()] = resources.getDrawable(R.drawable.check_box);
                }
                if (this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] != 1) {
                    layers[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = resources.getDrawable(R.drawable.red);
                } else if (this.activity.diagResults[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] == 1) {
                    layers[SELFDIAGITEMS.SIGN_VERIFY_TEST.getIndex()] = resources.getDrawable(R.drawable.small_check_box);
                }
                if (this.activity.diagResults[SELFDIAGITEMS.GET_SERIAL.getIndex()] != 1) {
                    layers[SELFDIAGITEMS.GET_SERIAL.getIndex()] = resources.getDrawable(R.drawable.cross_circle);
                } else if (this.activity.diagResults[SELFDIAGITEMS.GET_SERIAL.getIndex()] == 1) {
                    layers[SELFDIAGITEMS.GET_SERIAL.getIndex()] = resources.getDrawable(R.drawable.check_circle);
                }
                layers[SELFDIAGITEMS.REGISTRATION_TEST.getIndex()] = resources.getDrawable(R.drawable.token_reg_grey);
                textView.setText(R.string.registrationInfoDone);
                break;
            // An unknown progress value leaves the message unchanged but still resets the image to
            // all grey.
            default:
                break;
        }
        imageView.setImageDrawable(new LayerDrawable(layers));
    }
}
