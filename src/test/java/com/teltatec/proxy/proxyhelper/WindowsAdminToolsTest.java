/*
 * Runs each admin tool's main in a child JVM through runOnWindows, checks that it exits with 0,
 * and then re-initialises PcTokenSingleton here to see what the app reads. Both JVMs use the same
 * preference folders because runOnWindows passes the systemRoot and FilePreferences directory
 * properties on to the child. Each test keeps the same order: reset and create the registry
 * folder, run the tool, then call appOnWindows so the app reads what the tool has just written.
 */
package com.teltatec.proxy.proxyhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.pingid.FilePreferences;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.TestPreferences;
import com.teltatec.pingid.pctoken.PcTokenSingleton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The admin tools that act only on Windows, each run as in the README: its own JVM with os.name
 * "Windows 10" and ProgramFiles at a writable folder. The JDK's own store under
 * java.util.prefs.systemRoot stands in for the registry. The app then reads the file store as it
 * does on Windows (PcTokenSingleton.init(true, null)).
 */
class WindowsAdminToolsTest {

    /**
     * The file-based JDK preferences keep system nodes under systemRoot/.systemPrefs. The
     * migration test writes a node there directly.
     */
    private static final Path REGISTRY = Paths.get(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs");

    private static void runOnWindows(Class<?> tool, String... args) throws Exception {
        File programFiles = new File("target/test-programfiles");
        programFiles.mkdirs();
        // The child uses this JVM's java binary and class path. Its user root is the sibling
        // folder "user", so its user preferences also stay inside the test folder.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dos.name=Windows 10",
                "-Djava.util.prefs.PreferencesFactory=java.util.prefs.FileSystemPreferencesFactory",
                "-Djava.util.prefs.userRoot=" + REGISTRY.resolveSibling("user")));
        for (String property : List.of("java.util.prefs.systemRoot", FilePreferences.USER_DIR_PROPERTY, FilePreferences.SYSTEM_DIR_PROPERTY)) {
            command.add("-D" + property + "=" + System.getProperty(property));
        }
        command.add(tool.getName());
        command.addAll(List.of(args));
        // The child's output and errors go to target/<ToolName>.log, which can be read when the
        // exit code is not 0.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target", tool.getSimpleName() + ".log"));
        // ProgramFiles points the tool at a writable folder under target instead of a system
        // location.
        builder.environment().put("ProgramFiles", programFiles.getAbsolutePath());
        Process process = builder.start();
        // waitFor returns false on timeout, so a stuck tool fails with its name instead of
        // blocking the test run.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), tool.getSimpleName() + " did not finish");
        assertEquals(0, process.exitValue());
    }

    private static PreferenceManager appOnWindows() {
        // Called after each tool run so the app reads the stores as that run left them.
        PcTokenSingleton.INSTANCE.init(true, null);
        return PcTokenSingleton.INSTANCE.getPreferenceManager();
    }

    @BeforeEach
    void emptyPreferences() throws Exception {
        TestPreferences.reset();
        // Without this folder the JDK would keep system preferences in java.home.
        Files.createDirectories(REGISTRY);
    }

    @Test
    void autoUpdatesSwitchReachesTheApp() throws Exception {
        // "disable" and then "enable" in one test shows that the second run clears the flag the
        // first one set.
        runOnWindows(AutoUpdatesExternalEntryPoint.class, "disable");
        assertTrue(appOnWindows().isAutoUpdatedisabled());
        runOnWindows(AutoUpdatesExternalEntryPoint.class, "enable");
        assertFalse(appOnWindows().isAutoUpdatedisabled());
    }

    @Test
    void roamingSupportIsWrittenToTheSystemFileStore() throws Exception {
        runOnWindows(RoamingSupportExternalEntryPoint.class);
        appOnWindows();
        assertTrue(PcTokenSingleton.INSTANCE.getAppSystemPreferences().getBooleanEntry("roaming_support", false));
    }

    @Test
    void migrationMovesTheSystemSettingsIntoTheFileStore() throws Exception {
        // The node path follows the preference node com/teltatec/pingid/pctoken/PRODUCTION under
        // the system root. prefs.xml holds its entries in the JDK preferences XML format.
        Path node = REGISTRY.resolve("com/teltatec/pingid/pctoken/PRODUCTION/prefs.xml");
        Files.createDirectories(node.getParent());
        Files.writeString(node, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                + "<!DOCTYPE map SYSTEM \"http://java.sun.com/dtd/preferences.dtd\">\n"
                + "<map MAP_XML_VERSION=\"1.0\"><entry key=\"autoupdatemode\" value=\"disable\"/></map>\n");

        runOnWindows(MigrationHelper.class);

        // After migration the value must be readable by the app, the completion flag must be set
        // in the file store, and the old node must no longer hold the key.
        assertTrue(appOnWindows().isAutoUpdatedisabled());
        assertTrue(PcTokenSingleton.INSTANCE.getAppSystemPreferences().getBooleanEntry(MigrationHelper.MIGRATION_COMPLETE, false));
        assertFalse(Files.readString(node).contains("autoupdatemode"));
    }
}
