package com.garletra.android.utils;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * A message reaches logcat and LoggerFile only when logging is enabled and the tag's level is at
 * or below the call's level. Each call returns the Android level it used, or LOG_IS_SWITCHED_OFF
 * when suppressed.
 */
public final class Logger {

    // =============================================================================================

    // Maximum message length for a single log call. Longer messages are written in chunks.
    public static final int LOG_MAX_LEN       = 4000;

    // Log levels meaning "logging on" and "logging off" for a tag
    public static final int LOG_IS_SWITCHED_ON  = (1 << 0);
    /**
     * 1 lies below VERBOSE (2), so every call passes. 8 lies above ASSERT (7), so none does.
     */
    public static final int LOG_IS_SWITCHED_OFF = (1 << 3);

    // =============================================================================================

    private static String hexDump(String aPrefix, byte[] aData) {

        // The output is the prefix, then "(length):", then one line per 16 bytes: a six-digit hex
        // offset, the hex bytes padded with spaces, then the printable ASCII. For example, 20
        // bytes give lines at 000000 and 000010, the second holding 4 bytes. Null data gives
        // "prefix:null", and a null prefix is left out.
        String ret;
        ret = "";

        if (aPrefix != null) {
            ret += aPrefix;
        }

        if (aData == null) {
            ret += ":null";
        } else {

            int len;
            len = aData.length;

            ret += "(" + len + "):\n";

            for (int line = 0; line < len; line += 16) {
                ret += String.format("%06x:", line);

                for (int i = 0; i < 16; i++) {
                    if (line + i < len) {
                        // The & 0xff keeps negative bytes from sign-extending, so -1 prints as ff.
                        ret += String.format("%02x ", (int) (aData[line + i] & 0xff));
                    } else {
                        ret += "   ";
                    }
                }

                ret += " ";

                for (int i = 0; i < 16; i++) {
                    if (line + i < len) {
                        // Only 0x20 to 0x7e print as themselves; every other byte shows as '.'.
                        char c = (char) (aData[line + i] & 0xff);
                        ret += String.format("%c",  (c >= 0x20 && c <= 0x7e) ? c : '.');
                    }
                }

                ret += "\n";
            }
        }

        return ret;
    }

    // =============================================================================================

    // Map which contains mapping between the applications TAGs and their log levels
    private static HashMap<String, Integer> sTagLevels = new HashMap<String, Integer>();

    // Set to "true" to enable logging
    private static boolean sLogEnabled = false;

    // =============================================================================================

    // Returns the log level set for the tag in the map, or LOG_IS_SWITCHED_ON if the tag is not
    // found in the map
    public static int getLogLevel(String aTag) {
        // Tags without an entry get LOG_IS_SWITCHED_ON, so they log at every level.
        return (sTagLevels.containsKey(aTag) ? sTagLevels.get(aTag).intValue() : LOG_IS_SWITCHED_ON);
    }

    // =============================================================================================

    // Sends a Log.d log message and log the message to file.
    public static int d(String aTag, String aMsg) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        // sLogEnabled starts false, so nothing logs until setLogEnabled(true), whatever the tag
        // levels are.
        if (sLogEnabled && (getLogLevel(aTag) <= Log.DEBUG)) {

            isSwitched = Log.DEBUG;

            LoggerFile.d(aTag, aMsg);

            int msgLen;
            // aMsg must be non-null here.
            msgLen = aMsg.length();

            if (msgLen > LOG_MAX_LEN) {

                int start;
                int end;
                start = end = 0;

                // Chunks of LOG_MAX_LEN are written in order. A 9000-char message goes out as
                // 0-4000, 4000-8000 and 8000-9000, while the file gets the whole message once.
                do {
                    end = end + ((msgLen > LOG_MAX_LEN) ? LOG_MAX_LEN : msgLen);
                    msgLen -= (end - start);
                    Log.d(aTag, aMsg.substring(start, end));
                    start += LOG_MAX_LEN;
                } while (msgLen > 0);

            } else {
                Log.d(aTag, aMsg);
            }

        }

        return isSwitched;
    }

    // Sends a Log.d log message and log the message to file.
    public static int d(String aTag, String aPrefix, byte[] aData) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.DEBUG)) {
            isSwitched = d(aTag, hexDump(aPrefix, aData));
        }

        return isSwitched;
    }

    // =============================================================================================

    // Sends a Log.d log message and log the message to file.
    public static int d(String aTag, Throwable aExc) {
        // toString() keeps only the class and message, so the stack trace is dropped, unlike
        // e(String, Throwable). aExc must be non-null.
        return d(aTag, aExc.toString());
    }

    // =============================================================================================

    // Sends a Log.e log message and log the message to file.
    public static int e(String aTag, String aMsg) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.ERROR)) {

            isSwitched = Log.ERROR;

            LoggerFile.e(aTag, aMsg);

            int msgLen;
            msgLen = aMsg.length();

            if (msgLen > LOG_MAX_LEN) {

                int start;
                int end;
                start = end = 0;

                do {
                    end = end + ((msgLen > LOG_MAX_LEN) ? LOG_MAX_LEN : msgLen);
                    msgLen -= (end - start);
                    Log.e(aTag, aMsg.substring(start, end));
                    start += LOG_MAX_LEN;
                } while (msgLen > 0);
            } else {
                Log.e(aTag, aMsg);
            }
        }

        return isSwitched;
    }    

    // Sends a Log.e log message and log the message to file.
    public static int e(String aTag, String aMsg, byte[] aData) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.ERROR)) {
            isSwitched = e(aTag, hexDump(aMsg, aData));
        }

        return isSwitched;
    }
    
    // =============================================================================================

    // Sends a Log.e log message and log the message to file.
    public static int e(String aTag, Throwable aExc) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.ERROR)) {
            LoggerFile.e(aTag, aExc);

            // Passing the exception keeps its stack trace. The result is Log.e's return value, not
            // Log.ERROR.
            isSwitched = Log.e(aTag, "", aExc);
        }

        return isSwitched;
    }

    // =============================================================================================

    // Sends a Log.i log message and log the message to file.
    public static int i(String aTag, String aMsg) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.INFO)) {

            isSwitched = Log.INFO;

            LoggerFile.i(aTag, aMsg);

            int msgLen;
            msgLen = aMsg.length();

            if (msgLen > LOG_MAX_LEN) {

                int start;
                int end;
                start = end = 0;

                do {
                    end = end + ((msgLen > LOG_MAX_LEN) ? LOG_MAX_LEN : msgLen);
                    msgLen -= (end - start);
                    Log.i(aTag, aMsg.substring(start, end));
                    start += LOG_MAX_LEN;
                } while (msgLen > 0);

            } else {
                Log.i(aTag, aMsg);
            }
        }

        return isSwitched;
    }

    // Sends a Log.i log message and log the message to file.
    public static int i(String aTag, String aPrefix, byte[] aData) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.INFO)) {
            isSwitched = i(aTag, hexDump(aPrefix, aData));
        }

        return isSwitched;
    }

    // =============================================================================================

    // Sends a Log.i log message and log the message to file.
    public static int i(String aTag, Throwable aExc) {
        return i(aTag, aExc.toString());
    }

    // =============================================================================================

    public static void initLogger(Context aContext) {
        LoggerFile.init(aContext);
    }

    // =============================================================================================

    public static void setLogEnabled(boolean aEnable) {
        sLogEnabled = aEnable;
    }

    // =============================================================================================
    
    public static void setLogLevel(String aTag, int aLevel) {
        // Levels strictly between the two switches (Android's 2 to 7) are stored as the tag's
        // threshold. ON removes any entry, so that tag falls back to the default.
        if ((aLevel > LOG_IS_SWITCHED_ON) && (aLevel < LOG_IS_SWITCHED_OFF)) {
            sTagLevels.put(aTag, aLevel);
        } else if (aLevel == LOG_IS_SWITCHED_ON) {
            sTagLevels.remove(aTag);
        } else {
            sTagLevels.put(aTag, LOG_IS_SWITCHED_OFF);
        }
    }

    // =============================================================================================

    public static void setTagMap(HashMap<String, Integer> aTagMap) {
        if (aTagMap != null) {
            // The caller's map is kept by reference, so later setLogLevel and turnAllOff calls
            // change it too. A null argument clears the current map instead.
            sTagLevels = aTagMap;
        } else { 
            sTagLevels.clear();
        }
    }

    // =============================================================================================

    public static void turnAllOff() {
        Iterator<Entry<String, Integer>> it;
        Entry<String, Integer> pairs;

        // Only tags already in the map are switched off; tags without an entry keep logging.
        it = sTagLevels.entrySet().iterator();

        while (it.hasNext()) {
            pairs = it.next();
            pairs.setValue(LOG_IS_SWITCHED_OFF);
        }
    }

    // =============================================================================================

    public static void turnAllOn() {
        // With the map empty, every tag falls back to LOG_IS_SWITCHED_ON.
        sTagLevels.clear();
    }

    // =============================================================================================

    // Sends a Log.v log message and log the message to file.
    public static int v(String aTag, String aMsg) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.VERBOSE)) {

            isSwitched = Log.VERBOSE;

            LoggerFile.v(aTag, aMsg);

            int msgLen;
            msgLen = aMsg.length();

            if (msgLen > LOG_MAX_LEN) {

                int start;
                int end;
                start = end = 0;

                do {
                    end = end + ((msgLen > LOG_MAX_LEN) ? LOG_MAX_LEN : msgLen);
                    msgLen -= (end - start);
                    Log.v(aTag, aMsg.substring(start, end));
                    start += LOG_MAX_LEN;
                } while (msgLen > 0);

            } else {
                Log.v(aTag, aMsg);
            }
        }

        return isSwitched;
    }

    // Sends a Log.v log message and log the message to file.
    public static int v(String aTag, String aMsg, byte[] aData) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.VERBOSE)) {
            isSwitched = v(aTag, hexDump(aMsg, aData));
        }

        return isSwitched;
    }

    // =============================================================================================

    // Sends a Log.v log message and log the message to file.
    public static int v(String aTag, Throwable aExc) {
        return v(aTag, aExc.toString());
    }

    // =============================================================================================

    // Sends a Log.w log message and log the message to file.
    public static int w(String aTag, String aMsg) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.WARN)) {

            isSwitched = Log.WARN;

            LoggerFile.w(aTag, aMsg);

            int msgLen;
            msgLen = aMsg.length();

            if (msgLen > LOG_MAX_LEN) {

                int start;
                int end;
                start = end = 0;

                do {
                    end = end + ((msgLen > LOG_MAX_LEN) ? LOG_MAX_LEN : msgLen);
                    msgLen -= (end - start);
                    Log.w(aTag, aMsg.substring(start, end));
                    start += LOG_MAX_LEN;
                } while (msgLen > 0);

            } else {
                Log.w(aTag, aMsg);
            }

        }

        return isSwitched;
    }

    // Sends a Log.w log message and log the message to file.
    public static int w(String aTag, String aMsg, byte[] aData) {

        int isSwitched;
        isSwitched = LOG_IS_SWITCHED_OFF;

        if (sLogEnabled && (getLogLevel(aTag) <= Log.WARN)) {
            isSwitched = w(aTag, hexDump(aMsg, aData));
        }

        return isSwitched;
    }

    // =============================================================================================

    // Sends a Log.w log message and log the message to file.
    public static int w(String aTag, Throwable aExc) {
        return w(aTag, aExc.toString());
    }

    // =============================================================================================
}
