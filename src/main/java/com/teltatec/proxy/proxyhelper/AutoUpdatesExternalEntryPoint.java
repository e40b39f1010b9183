/*
 * Command-line tool that writes the autoupdatemode system preference as "enable" or "disable" from
 * its first argument. On Windows it first requires write access to the Program Files folder, then
 * switches java.util.prefs to the file-based factory before the preferences object is built.
 */
package com.teltatec.proxy.proxyhelper;

import com.teltatec.pingid.AppPreferences;
import com.teltatec.pingid.FilePreferencesFactory;
import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenPreferences;
import com.teltatec.pingid.pctoken.PreferenceRole;

import java.io.File;
import java.io.IOException;

public class AutoUpdatesExternalEntryPoint {

	private static AppPreferences appSystemPreferences;
	private static boolean isWindows = false;
	private static final String AUTO_UPDATES = "autoupdatemode";

	
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("Usage: provide \"enable\" or \"disable\"");
			return;
		}
		final String os = System.getProperty("os.name");
		if (os != null) {
			if (os.toLowerCase().startsWith("windows")) {
				isWindows = true;
			}
		}
		// Without write access the tool exits silently, printing nothing and changing nothing.
		if (isWindows && !canWriteToProgramFiles()) {
			return;
		}

		if (isWindows) { //Always use files instead of registry on windows
			// The property has to be set before PcTokenPreferences is created, because
			// java.util.prefs picks its factory on first use.
			System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());
		}

		appSystemPreferences = new PcTokenPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM, null);

		// Any first argument other than "enable" or "-enable", e.g. "off", writes "disable".
		if (args[0].equalsIgnoreCase("enable") || args[0].equalsIgnoreCase("-enable")) {
			try {
				appSystemPreferences.addEntry(AUTO_UPDATES, "enable");
				System.out.println("Enabling autoupdates setting on this machine");
				return;
			} catch (Throwable e) {
				System.out.println("Changing autoupdates setting failed.");
			}
		} else {
			try {
				appSystemPreferences.addEntry(AUTO_UPDATES, "disable");
				System.out.println("Disabling autoupdates setting on this machine");
				return;
			} catch (Throwable e) {
				System.out.println("Changing autoupdates setting failed.");
			}
		}
	}

	/**
	 * Creates a probe file and deletes it again. It returns false if the file already exists or
	 * creation throws IOException, and it falls back to C:\Program Files when the ProgramFiles
	 * variable is unset.
	 */
	private static boolean canWriteToProgramFiles() {
		try {
			String program_files = System.getenv("ProgramFiles");
			if (program_files == null) {
				program_files = "C:\\Program Files";
			}
			File test = new File(program_files, "teltatec.txt");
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
