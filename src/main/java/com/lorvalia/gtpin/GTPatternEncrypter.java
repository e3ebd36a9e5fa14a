/*
 * Connects the lock pattern widget to the card. A drawn pattern becomes a char array of hex
 * digits, and that array can be turned back into cells. verifyPIN sends the same array as bytes to
 * the GTCore card check. It then maps the card's answer to a count of remaining trials, setting
 * the shared verified or locked state in GTCore along the way.
 */
package com.lorvalia.gtpin;

import android.content.Context;

import com.garletra.android.utils.Logger;
import com.haibison.android.lockpattern.util.IEncrypter;
import com.haibison.android.lockpattern.widget.LockPatternUtils;
import com.haibison.android.lockpattern.widget.LockPatternView;

import java.util.List;

public class GTPatternEncrypter implements IEncrypter {
    protected static final String TAG = GTPatternEncrypter.class.getSimpleName();

    @Override
    public List<LockPatternView.Cell> decrypt(Context context,
                              char[] encryptedPattern) {
        // Each char becomes its own one-char string, giving one entry per hex digit that encrypt
        // wrote.
        String[] patternsToDecrypt = new String[encryptedPattern.length];
        for (int i = 0; i < encryptedPattern.length; ++i) {
            patternsToDecrypt[i] = String.valueOf(encryptedPattern[i]);
        }
        return LockPatternUtils.stringsToPattern(patternsToDecrypt);
    }

    @Override
    public char[] encrypt(Context context,
                          List<LockPatternView.Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        // Integer.toHexString gives a single digit only for ids 0 to 15; cells with ids 0, 4 and 8
        // give "048", which decrypt splits back into three entries.
        for (LockPatternView.Cell c : pattern) {
            sb.append(Integer.toHexString(c.getId()));
        }
        return sb.toString().toCharArray();
    }

    @Override
    public int verifyPIN(Context context,
                         char[] pin) {
        StringBuilder strb = new StringBuilder();
        int pinLeftTrials;
        // verifyCardPIN fills this array, and only index 0, the trials left, is read below.
        int[] pinTrials = new int[2];
        byte[] pinBytes = new byte[pin.length];
        GTCore core;
        int ret;
        for (int i = 0; i < pin.length; ++i) {
            strb.append(pin[i]);
            // The cast keeps the low 8 bits of each char, so the digit '4' becomes byte 0x34.
            pinBytes[i] = (byte) pin[i];
        }
        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "user entered pattern length: " + strb.length());
        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "user entered pattern in bytes: " + pinBytes);
        core = GTCore.getInstance();
        ret = core.verifyCardPIN(pinBytes, pinTrials);
        // The result becomes the trial count the caller gets back: 99 on success, 199 once the
        // card is locked, otherwise the card's own count.
        switch (ret) {
            case 0: {
                if (GTCore.DEBUG_MODE)
                    Logger.d(TAG, "verifyPIN OK = " + ret);
                /* put in mPinVerified == true */
                core.setmPinVerified(true);
                pinLeftTrials = 99;
                /* keep the verified pin */
                core.setmPinEnteredAndVerified(pinBytes);
                break;
            }
            case 0x0F000021: { // wrong PIN
                if (GTCore.DEBUG_MODE)
                    Logger.e(TAG, "verifyPIN returned = " + ret + ", left pin trial ="
                            + pinTrials[0]);
                pinLeftTrials = pinTrials[0];
                break;
            }
            case 0x0F000022: { // authentication blocked
                // the card is locked now
                if (GTCore.DEBUG_MODE)
                    Logger.e(TAG, "verifyPIN returned = " + ret + ", left pin trial ="
                            + pinTrials[0]);
                if (GTCore.DEBUG_MODE)
                    Logger.e(TAG, "got F000022, card locked !");
                GTCore.mCardLocked = true; // get the card locked flag on !
                pinLeftTrials = 199;
                break;

            }
            default: {
                if (GTCore.DEBUG_MODE)
                    Logger.e(TAG, "verifyPIN other ERR returned = " + ret
                            + ", left pin trial =" + pinTrials[0]);
                pinLeftTrials = pinTrials[0];
                // Any other error that leaves zero trials is treated like the blocked case.
                if (pinLeftTrials == 0) {
                    if (GTCore.DEBUG_MODE)
                        Logger.e(TAG, "verifyPIN left pin trial==0, card locked !");
                    GTCore.mCardLocked = true; // get the card locked flag on !
                    pinLeftTrials = 199;

                }
                break;
            }
        }
        return pinLeftTrials;
    }

}
