package com.ralrovan.nuogameentry;

import java.security.Security;

import androidkeystore.AndroidKeyStoreProvider;

/** Host side of the settings area: puts the "AndroidKeyStore" stand-in in place for tests and the start runner. */
public class SettingsHost
{
    /** Registers the key store stand-in, replacing any provider of that name (e.g. one from an earlier sandbox). */
    public static void installKeyStore()
    {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
