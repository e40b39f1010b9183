package com.teltatec.pingid;

import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.PreferenceRole;
import com.teltatec.pingid.pin.InMemoryKeySingleton;

import java.nio.file.Files;

/**
 * Starts a test from empty preferences. Under surefire every store is a file under target/ (see
 * the pom), so deleting the files empties them.
 */
public final class TestPreferences {

    private TestPreferences() {
    }

    /**
     * Empties both file stores, then initialises the app as MainApp does off Windows.
     */
    public static PreferenceManager reset() throws Exception {
        for (PreferenceRole role : PreferenceRole.values()) {
            Files.deleteIfExists(FilePreferences.getFile(role).toPath());
        }
        PcTokenSingleton.INSTANCE.init(null);
        InMemoryKeySingleton.INSTANCE.destroyTheKeys();
        InMemoryKeySingleton.INSTANCE.refreshAppUserPrefs();
        return PcTokenSingleton.INSTANCE.getPreferenceManager();
    }
}
