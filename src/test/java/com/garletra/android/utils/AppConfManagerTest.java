/*
 * Robolectric tests of AppConfManager lookups. A key comes from the properties file when the file
 * has it, else from the defaults map, else null. The manager is built from a path string, a File
 * and a null path, and the second test writes the file after construction to check that reads see
 * its current contents.
 */
package com.garletra.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    private static HashMap<String, String> defaults() {
        HashMap<String, String> defaults = new HashMap<String, String>();
        defaults.put("branch.server", "https://default.example");
        defaults.put("timeout", "30");
        return defaults;
    }

    @Test
    public void answersFromTheFileElseFromTheDefaults() throws IOException {
        File file = tmp.newFile("app.properties");
        write(file, "branch.server=https://branch.example\n");
        AppConfManager conf = new AppConfManager(defaults(), file.getPath());

        assertEquals("https://branch.example", conf.get("branch.server"));
        assertEquals("30", conf.get("timeout"));
        // A key in neither source yields null.
        assertNull(conf.get("missing"));
    }

    @Test
    public void aMissingFileGivesTheDefaultsAndEditsShowUpAtOnce() throws IOException {
        // The file is not created here, so it does not exist when the manager is built.
        File file = new File(tmp.getRoot(), "later.properties");
        AppConfManager conf = new AppConfManager(defaults(), file);
        assertEquals("https://default.example", conf.get("branch.server"));

        write(file, "branch.server=https://edited.example\n");
        assertEquals("https://edited.example", conf.get("branch.server"));

        // The cast picks the String constructor; a null path still serves the defaults.
        assertEquals("30", new AppConfManager(defaults(), (String) null).get("timeout"));
    }
}
