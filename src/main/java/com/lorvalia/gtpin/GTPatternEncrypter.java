package com.lorvalia.gtpin;

import android.content.Context;

import com.garletra.android.utils.Logger;
import com.haibison.android.lockpattern.util.IEncrypter;
import com.haibison.android.lockpattern.widget.LockPatternUtils;
import com.haibison.android.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * A lock pattern is stored as the hex ids of its cells, and those characters are sent to the card
 * as the PIN.
 */
public class GTPatternEncrypter implements IEncrypter {
    protected static final String TAG = GTPatternEncrypter.class.getSimpleName();

    @Override
    public List<LockPatternView.Cell> decrypt(Context paramContext,
                              char[] paramArrayOfChar) {
        // Each character becomes its own one-character string, so this matches encrypt() only
        // while every id fits one hex digit (0..15).
        String str1 = new String(paramArrayOfChar);
        char[] arrayOfChar = str1.toCharArray();
        String[] patternsToDecrypt = new String[arrayOfChar.length];
        for (int i = 0; i < arrayOfChar.length; ++i) {
            patternsToDecrypt[i] = String.valueOf(arrayOfChar[i]);
        }
        return LockPatternUtils.stringsToPattern(patternsToDecrypt);
    }

    @Override
    public char[] encrypt(Context paramContext,
                          List<LockPatternView.Cell> paramList) {
        StringBuilder localStringBuilder = new StringBuilder();
        for (LockPatternView.Cell c : paramList) {
            // E.g. cells with ids 0, 4 and 8 give "048"; id 12 gives "c".
            String hex1 = Integer.toHexString(c.getId()).toString();
            localStringBuilder.append(hex1);
        }
        return localStringBuilder.toString().toCharArray();
    }

    @Override
    public int verifyPIN(Context paramContext,
                         char[] paramArrayOfChar) {
        StringBuilder strb = new StringBuilder();
        int pinLeftTrials;
        // pinTrials[0] is read after the call as the number of trials left.
        int[] pinTrials = new int[2];
        byte[] pinBytes = new byte[paramArrayOfChar.length];
        GTCore gc;
        int pInRet;
        for (int i = 0; i < paramArrayOfChar.length; ++i) {
            strb.append(paramArrayOfChar[i]);
            // The cast keeps only the low 8 bits of each char; hex digits are ASCII, so nothing is
            // lost for encrypt() output.
            pinBytes[i] = (byte) paramArrayOfChar[i];
        }
        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "user entered pattern length: " + strb.length());
        if (GTCore.DEBUG_MODE)
            Logger.d(TAG, "user entered pattern in bytes: " + pinBytes);
        gc = GTCore.getInstance();
        pInRet = gc.verifyCardPIN(pinBytes, pinTrials);
        // Returns 99 when verified, 199 when the card is locked, and otherwise the trials left.
        switch (pInRet) {
            case 0: {
                if (GTCore.DEBUG_MODE)
                    Logger.d(TAG, "verifyPIN OK = " + pInRet);
                /* put in mPinVerified == true */
                gc.setmPinVerified(true);
                pinLeftTrials = 99;
                /* keep the verified pin */
                gc.setmPinEnteredAndVerified(pinBytes);
                break;
            }
            // 0x0F000021 is handled as a wrong PIN; only the trial count is passed back.
            case 0x0F000021: { // wrong PIN
                if (GTCore.DEBUG_MODE)
                    Logger.e(TAG, "verifyPIN returned = " + pInRet + ", left pin trial ="
                            + pinTrials[0]);
                pinLeftTrials = pinTrials[0];
                break;
            }
            case 0x0F000022: { // authentication blocked
                // the card is locked now
                if (GTCore.DEBUG_MODE)
                    Logger.e(TAG, "verifyPIN returned = " + pInRet + ", left pin trial ="
                            + pinTrials[0]);
                if (GTCore.DEBUG_MODE)
                    Logger.e(TAG, "got F000022, card locked !");
                GTCore.mCardLocked = true; // get the card locked flag on !
                pinLeftTrials = 199;
                break;

            }
            default: {
                if (GTCore.DEBUG_MODE)
                    Logger.e(TAG, "verifyPIN other ERR returned = " + pInRet
                            + ", left pin trial =" + pinTrials[0]);
                pinLeftTrials = pinTrials[0];
                // Any other error with no trials left is also treated as a locked card.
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
