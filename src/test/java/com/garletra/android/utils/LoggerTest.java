/*
 * Robolectric tests of Logger, which writes each message to logcat, read back through ShadowLog,
 * and to a log file, read back through LoggerFile. Setup enables logging before each test, and
 * teardown disables it and turns every tag back on, because the switches are set by static calls
 * that outlast a test. The tests cover per-tag levels, the global switches, chunking, hex dumps
 * and file rollover.
 */
package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Before
    public void enable() {
        Logger.initLogger(RuntimeEnvironment.getApplication());
        Logger.setLogEnabled(true);
    }

    @After
    public void restore() {
        Logger.setLogEnabled(false);
        Logger.turnAllOn();
    }

    private static String logFile() {
        return new String(LoggerFile.getLogFile());
    }

    @Test
    public void logsToLogcatAndToTheFileByLevel() {
        // With Quiet at WARN, its INFO call returns LOG_IS_SWITCHED_OFF and its WARN call returns
        // the level.
        Logger.setLogLevel("Quiet", Log.WARN);

        assertEquals(Log.INFO, Logger.i("Card", "card ready"));
        assertEquals(Logger.LOG_IS_SWITCHED_OFF, Logger.i("Quiet", "hidden"));
        assertEquals(Log.WARN, Logger.w("Quiet", "shown"));

        assertEquals("card ready", ShadowLog.getLogsForTag("Card").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("Quiet").size());
        assertTrue(logFile().contains("Tag:Card Message:card ready\n"));
        assertTrue(logFile().contains("Tag:Quiet Message:shown\n"));
        assertFalse(logFile().contains("hidden"));
    }

    @Test
    public void theSwitchesTurnTagsOffAndOn() {
        Logger.setLogLevel("Mapped", Log.VERBOSE);
        // turnAllOff silences Mapped, which has a level set, but not Unmapped, which has none.
        Logger.turnAllOff();
        assertEquals(Logger.LOG_IS_SWITCHED_OFF, Logger.e("Mapped", "a"));
        assertEquals(Log.DEBUG, Logger.d("Unmapped", "b"));

        // LOG_IS_SWITCHED_ON as a level lets VERBOSE through, both for a tag switched off and for
        // a new tag.
        Logger.setLogLevel("Mapped", Logger.LOG_IS_SWITCHED_ON);
        assertEquals(Log.VERBOSE, Logger.v("Mapped", "c"));
        Logger.setLogLevel("Fresh", Logger.LOG_IS_SWITCHED_ON);
        assertEquals(Log.VERBOSE, Logger.v("Fresh", "e"));

        // With the global switch off, even an unmapped tag's error returns off.
        Logger.setLogEnabled(false);
        assertEquals(Logger.LOG_IS_SWITCHED_OFF, Logger.e("Unmapped", "d"));
    }

    @Test
    public void longMessagesGoToLogcatInChunksAndToTheFileWhole() {
        char[] text = new char[9000];
        Arrays.fill(text, 'x');
        Logger.i("Long", new String(text));

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Long");
        // 9000 characters reach logcat as 4000 + 4000 + 1000 and reach the file whole.
        assertEquals(3, items.size());
        assertEquals(4000, items.get(0).msg.length());
        assertEquals(4000, items.get(1).msg.length());
        assertEquals(1000, items.get(2).msg.length());
        assertTrue(logFile().contains("Message:" + new String(text) + "\n"));
    }

    @Test
    public void bytesAreDumpedSixteenALine() {
        byte[] data = "ABCDEFGHIJKLMNOP\0\0~ ".getBytes();
        data[17] = (byte) 0xff;
        Logger.d("Dump", "apdu", data);

        // Header gives the label and length 20; each line holds a six-digit hex offset, sixteen
        // padded hex bytes, two spaces, then the text with 0x00 and 0xff as dots.
        assertEquals("apdu(20):\n"
                + "000000:41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50  ABCDEFGHIJKLMNOP\n"
                + "000010:00 ff 7e 20                                      ..~ \n",
                ShadowLog.getLogsForTag("Dump").get(0).msg);
    }

    @Test
    public void theLogRollsOverTwoFiles() {
        // A file takes messages until it would pass 64 KB; then the next file starts empty, and
        // after the second file the first one is used again.
        for (char c = 'a'; c <= 'e'; c++) {
            char[] text = new char[30000];
            Arrays.fill(text, c);
            Logger.i("Roll", new String(text));
        }

        String log = logFile();
        // Each message is about 30000 characters, so a and b fill the first file and c and d the
        // second. e then restarts the first file, which leaves only c, d and e.
        assertFalse(log.contains("aaaa"));
        assertFalse(log.contains("bbbb"));
        assertTrue(log.contains("cccc") && log.contains("dddd") && log.contains("eeee"));
    }
}
