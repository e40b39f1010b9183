/*
 * Windows-only migration that moves preferences from the java.util.prefs system node for the
 * PcTokenPreferences package, under the child named by the ENVIRONMENT setting, into the
 * PcTokenPreferences system store. All keys and values are read first. Each one is then written to
 * the new store and removed from the old node, and a completion flag is stored last.
 */
package com.teltatec.proxy.proxyhelper;

import com.teltatec.pingid.AppPreferences;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenPreferences;
import com.teltatec.pingid.pctoken.PreferenceRole;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationHelper {

	private static final Logger logger = LoggerFactory.getLogger(PreferenceManager.class);
	private static AppPreferences appSystemPreferences;
	public static final String MIGRATION_COMPLETE = "mgrtncmplt";

	public static void main(String[] args) {

		// The probe also returns false on any OS whose name does not start with "windows", so the
		// migration never runs there.
		if (!canWriteToProgramFiles()) {
			return;
		}

		PcTokenConfiguration configuration = new PcTokenConfiguration();

		logger.info("Starting migration");

		Map<String, Object> systemUserPreferences = new HashMap<>();
		try {
			// Reading every value before writing anything means a backing-store error while
			// listing keys aborts with both stores unchanged.
			String[] preferenceKeys = Preferences.systemNodeForPackage(PcTokenPreferences.class)
					.node(configuration.getStringValue("ENVIRONMENT")).keys();
			for (String preferenceKey : preferenceKeys) {
				Object value = Preferences.systemNodeForPackage(PcTokenPreferences.class)
						.node(configuration.getStringValue("ENVIRONMENT")).get(preferenceKey, null);
				systemUserPreferences.put(preferenceKey, value);
				logger.info("moving key " + preferenceKey + " from system");
			}
		} catch (BackingStoreException bse) {
			logger.error("Error during system settings migration caused by ", bse);
			// Not marked complete, so the next run tries again.
			return;
		}

		appSystemPreferences = new PcTokenPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM, true, null);
		
		systemUserPreferences.entrySet().forEach((entry)->{
			// Values come from Preferences.get, so each one is a String or null and the cast
			// holds.
			appSystemPreferences.addEntry(entry.getKey(), (String) entry.getValue());
			logger.info("Writing to system profile "+entry.getKey());
			//Remove the setting from the system node once it has been written to the new store
			Preferences.systemNodeForPackage(PcTokenPreferences.class).node(configuration.getStringValue("ENVIRONMENT")).remove(entry.getKey());
		});
		
		//Mark the migration as done
		appSystemPreferences.addEntry(MIGRATION_COMPLETE, true);
	}

	private static boolean canWriteToProgramFiles() {
		final String os = System.getProperty("os.name");
		// A missing os.name property is not rejected; the method goes on to the write probe.
		if (os != null) {
			if (!os.toLowerCase().startsWith("windows")) {
				return false;
			}
		}

		try {
			String program_files = System.getenv("ProgramFiles");
			if (program_files == null) {
				program_files = "C:\\Program Files";
			}
			File test = new File(program_files, "teltatec2.txt");
			final boolean created = test.createNewFile();
			if (!created) {
				return false;
			}
			test.delete();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
