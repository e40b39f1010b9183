/*
 * On Windows, selects FilePreferencesFactory as the java.util.prefs backend and records
 * roaming_support as true in SYSTEM-role PcTokenPreferences; on any other OS it returns without
 * writing anything.
 */
package com.teltatec.proxy.proxyhelper;

import com.teltatec.pingid.AppPreferences;
import com.teltatec.pingid.FilePreferencesFactory;
import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenPreferences;
import com.teltatec.pingid.pctoken.PreferenceRole;

import java.io.File;
import java.io.IOException;

public class RoamingSupportExternalEntryPoint {
    private static AppPreferences appSystemPreferences;

    private static boolean isWindows = false;
    private static final String ROAMING_SUPPORT = "roaming_support";

    public static void main(String[] args) {
        String os = System.getProperty("os.name");
        // A null os.name leaves isWindows false, so nothing is written.
        if (os != null) {
            if (os.toLowerCase().startsWith("windows")) {
                isWindows = true;
            } else {
                return;
            }
        }

        if (isWindows) {

            // Set before the preferences object is built so that the preferences API picks the
            // file-backed factory when it is first used.
            System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());
            appSystemPreferences = new PcTokenPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM, null);
            appSystemPreferences.addEntry(ROAMING_SUPPORT, true);
        }
    }

    /**
     * Probes write access by creating and deleting a file; an existing probe file or an
     * IOException gives false.
     */
    private static boolean canWriteToProgramFiles() {
        try {
            String rootPath = System.getenv("ProgramFiles");
            if (rootPath == null) {
                rootPath = "C:\\Program Files";
            }
            File testFile = new File(rootPath, "write-probe.txt");
            if (!testFile.createNewFile()) {
                return false;
            }
            testFile.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
