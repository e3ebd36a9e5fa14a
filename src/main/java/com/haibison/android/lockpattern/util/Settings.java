package com.haibison.android.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The settings of the lock pattern screens, kept in shared preferences. */
public final class Settings
{
  /** The preference file that holds the name of the preference file with the settings. */
  private static final String OWN_PREFERENCE_FILENAME = "alp_42447968_settings";
  private static final String KEY_PREFERENCE_FILENAME = "preference_filename";
  private static final String DEFAULT_PREFERENCE_FILENAME = "alp_42447968_lockpattern";

  private Settings()
  {
  }// constructor

  /**
   * Sets the name of the preference file in which all other settings are kept.
   *
   * @param context the context.
   * @param filename the name of the preference file.
   */
  public static void setPreferenceFilename(Context context, String filename)
  {
    context.getSharedPreferences(OWN_PREFERENCE_FILENAME, Context.MODE_PRIVATE).edit()
           .putString(KEY_PREFERENCE_FILENAME, filename).commit();
  }// setPreferenceFilename

  /**
   * Gets the preferences that hold the settings.
   *
   * @param context the context.
   * @return the preferences.
   */
  static SharedPreferences getPreferences(Context context)
  {
    final String filename = context.getSharedPreferences(OWN_PREFERENCE_FILENAME, Context.MODE_PRIVATE)
                                   .getString(KEY_PREFERENCE_FILENAME, DEFAULT_PREFERENCE_FILENAME);
    return context.getSharedPreferences(filename, Context.MODE_PRIVATE);
  }// getPreferences

  /** Settings of the display. */
  public static final class Display
  {
    private static final String KEY_MAX_RETRIES = "max_retries";
    private static final int DEFAULT_MAX_RETRIES = 5;

    private Display()
    {
    }// constructor

    /**
     * Sets how many wrong patterns may be drawn before the screen gives up.
     *
     * @param context the context.
     * @param maxRetries the number of tries.
     */
    public static void setMaxRetries(Context context, int maxRetries)
    {
      getPreferences(context).edit().putInt(KEY_MAX_RETRIES, maxRetries).commit();
    }// setMaxRetries

    /**
     * Gets how many wrong patterns may be drawn before the screen gives up.
     *
     * @param context the context.
     * @return the number of tries.
     */
    public static int getMaxRetries(Context context)
    {
      return getPreferences(context).getInt(KEY_MAX_RETRIES, DEFAULT_MAX_RETRIES);
    }// getMaxRetries
  }// Display

  /** Settings of the security. */
  public static final class Security
  {
    private static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";
    private static final String KEY_ENCRYPTER_CLASS = "encrypter_class";
    private static final String KEY_PATTERN = "pattern";

    private Security()
    {
    }// constructor

    /**
     * Sets whether a newly made pattern is kept with {@link #setPattern(Context, char[])}.
     *
     * @param context the context.
     * @param autoSave {@code true} to keep it.
     */
    public static void setAutoSavePattern(Context context, boolean autoSave)
    {
      getPreferences(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).commit();
    }// setAutoSavePattern

    /**
     * Gets whether a newly made pattern is kept.
     *
     * @param context the context.
     * @return {@code true} if it is kept.
     */
    public static boolean isAutoSavePattern(Context context)
    {
      return getPreferences(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
    }// isAutoSavePattern

    /**
     * Sets the {@link IEncrypter} class the screens use.
     *
     * @param context the context.
     * @param encrypterClass the class, with a public constructor without parameters; {@code null}
     *          for none.
     */
    public static void setEncrypterClass(Context context, Class<?> encrypterClass)
    {
      getPreferences(context).edit()
                             .putString(KEY_ENCRYPTER_CLASS, encrypterClass != null ? encrypterClass.getName() : null)
                             .commit();
    }// setEncrypterClass

    /**
     * Gets the name of the {@link IEncrypter} class the screens use.
     *
     * @param context the context.
     * @return the class name, or {@code null} if none is set.
     */
    public static String getEncrypterClass(Context context)
    {
      return getPreferences(context).getString(KEY_ENCRYPTER_CLASS, null);
    }// getEncrypterClass

    /**
     * Keeps a pattern.
     *
     * @param context the context.
     * @param pattern the (encrypted) pattern.
     */
    public static void setPattern(Context context, char[] pattern)
    {
      getPreferences(context).edit().putString(KEY_PATTERN, pattern != null ? new String(pattern) : null).commit();
    }// setPattern
  }// Security
}// Settings
