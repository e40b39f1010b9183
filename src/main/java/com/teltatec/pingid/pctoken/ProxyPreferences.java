/*
 * Stores and reads string and boolean entries in a preferences node that is built again on every
 * call from two switches: the role picks the system or user tree, and isFile picks the JDK
 * Preferences store or FilePreferences. In every case the node is then narrowed to a child named
 * by the configuration's ENVIRONMENT value, so each environment keeps its own entries. Nothing is
 * cached, so the ENVIRONMENT value is read again on each call. Writes and clearAll flush at once;
 * removeEntryByKey does not.
 */
package com.teltatec.pingid.pctoken;

import com.teltatec.pingid.Configuration;
import com.teltatec.pingid.FilePreferences;
import com.teltatec.proxy.proxyhelper.ProxyHelper;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class ProxyPreferences {


    private final Configuration configuration;
    private final PreferenceRole role;
    /**
     * Defaults to false, so the two-argument constructor always selects the JDK Preferences store.
     */
    private boolean isFile = false;

    public ProxyPreferences(Configuration configuration, PreferenceRole role) {
        this.configuration = configuration;
        this.role = role;
    }

    public ProxyPreferences(Configuration configuration, PreferenceRole role, boolean isFile) {
        this.configuration = configuration;
        this.role = role;
        this.isFile = isFile;
    }


    /**
     * With the JDK store, the root is ProxyHelper's package node in the chosen tree. With
     * FilePreferences, a fresh root is built and a single child named
     * "com.teltatec.proxy.proxyhelper" is added. For example, role USER, isFile false and
     * ENVIRONMENT "prod" resolve to the user node /com/teltatec/proxy/proxyhelper/prod. node()
     * creates any node on that path that is missing.
     */
    private Preferences createPreferences() {
        if (!isFile) {
            if (this.role.equals(PreferenceRole.SYSTEM)) {
                return Preferences.systemNodeForPackage(ProxyHelper.class).node(configuration.getStringValue("ENVIRONMENT"));
            }

            return Preferences.userNodeForPackage(ProxyHelper.class).node(configuration.getStringValue("ENVIRONMENT"));
        }

        if (this.role.equals(PreferenceRole.SYSTEM)) {
            return new FilePreferences(null, "", PreferenceRole.SYSTEM).node("com.teltatec.proxy.proxyhelper").node(configuration.getStringValue("ENVIRONMENT"));
        }

        return new FilePreferences(null, "", PreferenceRole.USER).node("com.teltatec.proxy.proxyhelper").node(configuration.getStringValue("ENVIRONMENT"));
    }

    public void addEntry(String key, String entry) throws BackingStoreException {
        Preferences prefs = createPreferences();
        prefs.put(key, entry);
        // flush writes the change to the backing store before returning. A BackingStoreException
        // from it is passed on to the caller.
        prefs.flush();
    }

    public void addEntry(String key, boolean entry) throws BackingStoreException {
        Preferences prefs = createPreferences();
        prefs.putBoolean(key, entry);
        prefs.flush();
    }


    public String getEntry(String key, String defaultValue) {
        return createPreferences().get(key, defaultValue);
    }

    public boolean getBooleanEntry(String key, boolean defaultValue) {
        return createPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Unlike addEntry and clearAll, this method does not call flush.
     */
    public void removeEntryByKey(String key) {
        createPreferences().remove(key);
    }

    public void clearAll() throws BackingStoreException {
        Preferences prefs = createPreferences();
        // clear removes the keys of this environment node only. Child nodes and other environments
        // are kept.
        prefs.clear();
        prefs.flush();
    }

    public void clearProxyPreferences() {
        createPreferences();
    }

    /**
     * Resolves the node exactly as createPreferences does, so callers of this method see the same
     * node as the entry methods.
     */
    public Preferences getPreferences() {


        if (!isFile) {
            if (this.role.equals(PreferenceRole.SYSTEM)) {
                return Preferences.systemNodeForPackage(ProxyHelper.class).node(configuration.getStringValue("ENVIRONMENT"));
            }

            return Preferences.userNodeForPackage(ProxyHelper.class).node(configuration.getStringValue("ENVIRONMENT"));
        }

        if (this.role.equals(PreferenceRole.SYSTEM)) {
            return new FilePreferences(null, "", PreferenceRole.SYSTEM).node("com.teltatec.proxy.proxyhelper").node(configuration.getStringValue("ENVIRONMENT"));
        }

        return new FilePreferences(null, "", PreferenceRole.USER).node("com.teltatec.proxy.proxyhelper").node(configuration.getStringValue("ENVIRONMENT"));


    }

    /**
     * @return the Salt string
     */
    public String getSalt() {
        return "OnboardingThread";
    }

    /**
     * @return the first keystring for encryption
     */
    public String getEncryptionKey1String() {
        return "com.teltatec.pingid";
    }

    /**
     * @return the second keystring for encryption
     */
    public String getEncryptionKey2String() {
        return "CommunicationManager";
    }


}
