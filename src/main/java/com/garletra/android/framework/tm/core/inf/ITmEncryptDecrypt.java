package com.garletra.android.framework.tm.core.inf;

/**
 * Encryption of the token database file, handed to ITmDbManager.dbInitialize. The managers
 * here encrypt the file themselves (ICryptoModule, or the card in GTCore), so they ask nothing
 * of it and are given null.
 */
public interface ITmEncryptDecrypt
{
}
