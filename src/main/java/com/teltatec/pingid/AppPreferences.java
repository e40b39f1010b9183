package com.teltatec.pingid;

import java.util.prefs.Preferences;

/**
 * One preferences node of the app (user or system role) with typed entries. Every write is stored
 * at once.
 */
public interface AppPreferences {

    /**
     * A null value leaves the stored entry as it is.
     */
    void addEntry(String key, String value);

    void addEntry(String key, boolean value);

    void addEntry(String key, int value);

    void addEntry(String key, long value);

    String getEntry(String key, String defaultValue);

    boolean hasEntry(String key);

    boolean getBooleanEntry(String key, boolean defaultValue);

    int getIntEntry(String key, int defaultValue);

    long getLongEntry(String key, long defaultValue);

    void removeEntryByKey(String key);

    /**
     * The node the entries live in.
     */
    Preferences getPreferences();

    /**
     * Its first 16 characters serve as the AES IV of the stored secrets.
     */
    String getSalt();

    String getEncryptionKey1String();

    String getEncryptionKey2String();

    /**
     * Removes every entry of the node; child nodes (profiles) are kept.
     */
    void clearAll();
}
