package com.teltatec.pingid;

import com.teltatec.pingid.pctoken.PreferenceRole;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * Makes java.util.prefs use {@link FilePreferences}; installed through the system property
 * "java.util.prefs.PreferencesFactory" before preferences are first used.
 */
public class FilePreferencesFactory implements PreferencesFactory {

    @Override
    public Preferences userRoot() {
        return new FilePreferences(null, "", PreferenceRole.USER);
    }

    @Override
    public Preferences systemRoot() {
        return new FilePreferences(null, "", PreferenceRole.SYSTEM);
    }
}
