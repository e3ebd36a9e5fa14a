package com.haibison.android.lockpattern.util;

import android.content.Context;

import com.haibison.android.lockpattern.widget.LockPatternView;

import java.util.List;

/** Turns patterns into the characters that are kept or checked, and checks them. */
public interface IEncrypter
{
  /**
   * Encrypts a pattern.
   *
   * @param context the context.
   * @param pattern the cells of the pattern, in drawing order.
   * @return the encrypted pattern.
   */
  char[] encrypt(Context context, List<LockPatternView.Cell> pattern);

  /**
   * Decrypts what {@link #encrypt(Context, List)} made.
   *
   * @param context the context.
   * @param encryptedPattern the encrypted pattern.
   * @return the cells of the pattern.
   */
  List<LockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);

  /**
   * Checks an encrypted pattern.
   *
   * @param context the context.
   * @param pin the encrypted pattern.
   * @return 99 when it is verified, 199 when nothing can be verified any more (locked), otherwise
   *         the number of tries left.
   */
  int verifyPIN(Context context, char[] pin);
}// IEncrypter
