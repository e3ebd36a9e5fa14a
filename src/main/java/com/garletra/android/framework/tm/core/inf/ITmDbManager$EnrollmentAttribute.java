package com.garletra.android.framework.tm.core.inf;

/**
 * No constructor: both fields start null until the caller assigns them.
 */
public class ITmDbManager$EnrollmentAttribute
{
  public String mAttrName;
  public String mAttrValue;
}
