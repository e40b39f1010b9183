/*
 * Stores key-value settings for one role, user or system, either in Java Preferences or in a
 * FilePreferences tree. Each call builds its node afresh: a root node, then the node named by the
 * ENVIRONMENT configuration value, then the profile node for the user role when a profile is
 * given. Every write or removal is flushed at once, and a flush failure is logged instead of
 * thrown.
 */
package com.teltatec.pingid.pctoken;

import com.teltatec.pingid.AppPreferences;
import com.teltatec.pingid.Configuration;
import com.teltatec.pingid.FilePreferences;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.alveria.util.general.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcTokenPreferences implements AppPreferences {

	private static final Logger logger = LoggerFactory.getLogger(PcTokenPreferences.class);

	private final Configuration configuration;
	private final PreferenceRole role;
	/**
	 * Picks the backend; the three-argument constructor leaves it false, meaning Java Preferences.
	 */
	private boolean isFile = false;
	/**
	 * Adds a sub-node only for the USER role. A SYSTEM store ignores it.
	 */
	private String profile;

	public PcTokenPreferences(Configuration configuration, PreferenceRole role, String profile) {
		this.configuration = configuration;
		this.role = role;
		this.profile = profile;
	}

	public PcTokenPreferences(Configuration configuration, PreferenceRole role,boolean isFile, String profile) {
		this.configuration = configuration;
		this.role = role;
		this.isFile = isFile;
		this.profile = profile;
	}

	@Override
	public void addEntry(String key, String value) {
		// Java Preferences rejects null values with NullPointerException, so a null is skipped and
		// any stored value is kept.
		if (value == null) {
			return;
		}
		Preferences prefs = createPreferences();
		prefs.put(key, value);
		try {
			// Flushing after each put persists at once. If it fails the change may exist only in
			// memory, and the caller is not told.
			prefs.flush();
		} catch (BackingStoreException ex) {
			logger.error(String.format("Save of key '%s' FAILED", key), ex);
		}
	}

	@Override
	public void addEntry(String key, boolean value) {
		Preferences prefs = createPreferences();
		prefs.putBoolean(key, value);
		try {
			prefs.flush();
		} catch (BackingStoreException ex) {
			logger.error(String.format("Save of key '%s' FAILED", key), ex);
		}
	}

	@Override
	public void addEntry(String key, int value) {
		Preferences prefs = createPreferences();
		prefs.putInt(key, value);
		try {
			prefs.flush();
		} catch (BackingStoreException ex) {
			logger.error(String.format("Save of key '%s' FAILED", key), ex);
		}
	}

	@Override
	public void addEntry(String key, long value) {
		Preferences prefs = createPreferences();
		prefs.putLong(key, value);
		try {
			prefs.flush();
		} catch (BackingStoreException ex) {
			logger.error(String.format("Save of key '%s' FAILED", key), ex);
		}
	}

	@Override
	public String getEntry(String key, String defaultValue) {
		Preferences prefs = createPreferences();
		return prefs.get(key, defaultValue);
	}

	@Override
	public boolean hasEntry(String key) {
		Preferences prefs = createPreferences();
		// Uses a sentinel default, so a key whose stored value is exactly "wrong_value" reads as
		// absent.
		String value = prefs.get(key, "wrong_value");
		return !value.equals("wrong_value");
	}

	@Override
	public boolean getBooleanEntry(String key, boolean defaultValue) {
		Preferences prefs = createPreferences();
		// Java Preferences returns the default when the stored text is not a valid boolean; the
		// int and long getters do the same for unparsable numbers.
		return prefs.getBoolean(key, defaultValue);
	}

	@Override
	public int getIntEntry(String key, int defaultValue) {
		Preferences prefs = createPreferences();
		return prefs.getInt(key, defaultValue);
	}

	@Override
	public long getLongEntry(String key, long defaultValue) {
		Preferences prefs = createPreferences();
		return prefs.getLong(key, defaultValue);
	}

	@Override
	public void removeEntryByKey(String key) {
		Preferences prefs = createPreferences();
		prefs.remove(key);
		try {
			prefs.flush();
		} catch (BackingStoreException ex) {
			logger.error(String.format("Save of key '%s' FAILED", key), ex);
		}
	}

	/**
	 * Example: ENVIRONMENT "prod", USER role, profile "work" gives
	 * userRoot/com/teltatec/pingid/pctoken/prod/work. In file mode the first node is one node
	 * named "com.teltatec.pingid.pctoken" under a FilePreferences root.
	 */
	private Preferences createPreferences() {
		if (!isFile) {
			if (role.equals(PreferenceRole.SYSTEM)) {
				Preferences prefs = Preferences.systemNodeForPackage(PcTokenPreferences.class)
						.node(configuration.getStringValue("ENVIRONMENT"));
				return prefs;
			} else {
				return StringUtils.isEmpty(profile)
						?
						Preferences.userNodeForPackage(PcTokenPreferences.class)
						.node(configuration.getStringValue("ENVIRONMENT"))
						:
						Preferences.userNodeForPackage(PcTokenPreferences.class)
								.node(configuration.getStringValue("ENVIRONMENT")).node(profile);
			}
		} else {
			if (role.equals(PreferenceRole.SYSTEM)) {
				Preferences prefs = new FilePreferences(null, "", PreferenceRole.SYSTEM)
						.node("com.teltatec.pingid.pctoken")
						.node(configuration.getStringValue("ENVIRONMENT"));
				return prefs;
			} else {
				return StringUtils.isEmpty(profile) ?
					new FilePreferences(null, "", PreferenceRole.USER)
						.node("com.teltatec.pingid.pctoken")
						.node(configuration.getStringValue("ENVIRONMENT"))
					:
						new FilePreferences(null, "", PreferenceRole.USER)
						.node("com.teltatec.pingid.pctoken")
						.node(configuration.getStringValue("ENVIRONMENT"))
						.node(profile);
			}
		}
	}

	@Override
	public Preferences getPreferences() {
		// Builds the same node path as createPreferences; the two methods must be changed together
		// or reads and writes will target different nodes.
		if (!isFile) {
			if (role.equals(PreferenceRole.SYSTEM)) {
				Preferences prefs = Preferences.systemNodeForPackage(PcTokenPreferences.class)
					.node(configuration.getStringValue("ENVIRONMENT"));
				return prefs;
			} else {
				return StringUtils.isEmpty(profile) ?
					Preferences.userNodeForPackage(PcTokenPreferences.class)
					.node(configuration.getStringValue("ENVIRONMENT"))
					:
					Preferences.userNodeForPackage(PcTokenPreferences.class)
					.node(configuration.getStringValue("ENVIRONMENT")).node(profile);
			}
		} else {
			if (role.equals(PreferenceRole.SYSTEM)) {
				Preferences prefs = new FilePreferences(null, "", PreferenceRole.SYSTEM)
						.node("com.teltatec.pingid.pctoken")
						.node(configuration.getStringValue("ENVIRONMENT"));
				return prefs;
			} else {
				return StringUtils.isEmpty(profile) ?
						new FilePreferences(null, "", PreferenceRole.USER)
							.node("com.teltatec.pingid.pctoken")
							.node(configuration.getStringValue("ENVIRONMENT"))
					:
						new FilePreferences(null, "", PreferenceRole.USER)
							.node("com.teltatec.pingid.pctoken")
							.node(configuration.getStringValue("ENVIRONMENT"))
						.node(profile);
			}
		}
	}

	/**
	 * The salt and both key strings are constants that do not depend on role, profile or
	 * environment.
	 */
	@Override
	public String getSalt() {
		return "OnboardingThread";
	}

	@Override
	public String getEncryptionKey1String() {
		return "com.teltatec.pingid";
	}

	@Override
	public String getEncryptionKey2String() {
		return "CommunicationManager";
	}

	@Override
	public void clearAll() {
		// Preferences.clear removes only the keys of this node. For a user store without a
		// profile, the profile sub-nodes below it keep their entries.
		Preferences prefs = createPreferences();
		try {
			prefs.clear();
			prefs.flush();
		} catch (BackingStoreException ex) {
			logger.error("Clear preferences FAILED", ex);
		}
	}

}
