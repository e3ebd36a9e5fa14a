package com.garletra.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Provides access to the configuration file of the current application.
 * 
 * <blockquote>
 * 
 * <pre>
 * String url = confManager.get(&quot;branch.server&quot;);
 * </pre>
 * 
 * </blockquote>
 * 
 */

public class AppConfManager {

    // ==============================================================================================

    private static final String TAG = AppConfManager.class.getSimpleName();

    // ==============================================================================================

    // Default values
    private HashMap<String, String> mDefaults = null;

    // Configuration file
    private File mConfigFile = null;
    
    // ==============================================================================================

    // Constructor
    public AppConfManager(HashMap<String, String> aDefaults, File aConfigFile) {
        mConfigFile = aConfigFile;
        mDefaults = aDefaults;
    }
    
    // Constructor
    public AppConfManager(HashMap<String, String> aDefaults, String aConfigFileName) {
        // A null name leaves no file, so get() answers from the defaults only.
        mConfigFile = (aConfigFileName != null) ? new File(aConfigFileName) : null;
        mDefaults = aDefaults;
    }

    // ==============================================================================================

    /**
     * Gets configuration string values of the file.
     * 
     * @param key
     * @return Configuration string values of the file.
     */
    public String get(String key) {
        // The file is opened and parsed again on every call, so edits to it show up on the next
        // get().
        String ret = null;

        if (mConfigFile != null) {
            Properties properties;
            
            FileInputStream bis;
            bis = null;

            try {
                properties = new Properties();
                bis = new FileInputStream(mConfigFile);
                properties.load(bis);
                ret = properties.getProperty(key);
            } catch (FileNotFoundException e) {
                // A missing or unreadable file is logged and then handled like an absent key.
                Logger.e(TAG, e);
            } catch (IOException e) {
                Logger.e(TAG, e);
            } finally {
                if (null != bis) {
                    try {
                        bis.close();
                    } catch (IOException e1) {
                        Logger.e(TAG, e1);
                    }
                }
            }
        }

        // This is in case the properties file is not present or there are not
        // values in the file
        if (ret == null && mDefaults != null) {
            // Defaults apply only when the file yields null. A present but empty entry such as
            // "key=" returns an empty string, and the default is not consulted.
            ret = mDefaults.get(key);
        }

        return ret;
    }
    
    // ==============================================================================================
}
