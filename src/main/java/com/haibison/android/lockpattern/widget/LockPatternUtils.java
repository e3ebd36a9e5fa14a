package com.haibison.android.lockpattern.widget;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/** Conversions of patterns. */
public final class LockPatternUtils
{
  private LockPatternUtils()
  {
  }// constructor

  /**
   * Makes the SHA-1 of a pattern: each cell counts as one byte, its id.
   *
   * @param pattern the pattern.
   * @return the SHA-1, in lower-case hex.
   */
  public static String patternToSha1(List<LockPatternView.Cell> pattern)
  {
    final byte[] ids = new byte[pattern.size()];
    for (int i = 0; i < ids.length; i++)
      ids[i] = (byte) pattern.get(i).getId();

    try
    {
      final byte[] digest = MessageDigest.getInstance("SHA-1").digest(ids);
      final StringBuilder result = new StringBuilder();
      for (byte b : digest)
        result.append(String.format("%02x", b & 0xff));
      return result.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }// patternToSha1

  /**
   * Makes a pattern from the ids of its cells.
   *
   * @param ids the id of each cell, in hex, in drawing order.
   * @return the pattern.
   */
  public static List<LockPatternView.Cell> stringsToPattern(String[] ids)
  {
    final List<LockPatternView.Cell> pattern = new ArrayList<LockPatternView.Cell>(ids.length);
    for (String id : ids)
      pattern.add(LockPatternView.Cell.of(Integer.parseInt(id, 16)));
    return pattern;
  }// stringsToPattern
}// LockPatternUtils
