/*
 * Runs ProxyExternalEntryPoint.main with command-line arguments in this JVM and reads the stored
 * settings back through the PreferenceManager of PcTokenSingleton. Each test starts from empty
 * preferences and then calls run several times in a row, so every call must replace what the
 * previous one stored. The argument shapes are: host and port, optionally user and password, a
 * trailing "r" for restrictive, "kerberos" in place of credentials, "pac" with or without
 * credentials, and "disable".
 */
package com.teltatec.proxy.proxyhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.TestPreferences;
import com.teltatec.pingid.pctoken.PcTokenSingleton;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The proxy tool's settings as the app's PreferenceManager reads them back.
 */
class ProxyExternalEntryPointTest {

    /**
     * The manager is fetched after main returns, so the assertions see what that call stored.
     */
    private static PreferenceManager run(String... args) {
        ProxyExternalEntryPoint.main(args);
        return PcTokenSingleton.INSTANCE.getPreferenceManager();
    }

    @BeforeEach
    void emptyPreferences() throws Exception {
        TestPreferences.reset();
    }

    @Test
    void hostPortCredentialsRestrictiveAndDisable() {
        PreferenceManager pm = run("proxy.test", "3128");
        assertTrue(pm.hasProxyConfigured());
        assertEquals(3128, pm.getProxyPort());
        assertFalse(pm.isProxyRequiresAuth());
        assertFalse(pm.isProxyRestrictive());

        pm = run("proxy.test", "3128", "alice", "s3cret pw");
        assertTrue(pm.isProxyRequiresAuth());
        assertEquals("alice", pm.getProxyUsername());
        assertEquals("s3cret pw", pm.getProxyPswd());
        // The raw entry under ProxyHelper.PROXY_USER must not equal the plain name, while pm still
        // returns "alice".
        assertNotEquals("alice", PcTokenSingleton.INSTANCE.getProxyPreferences().getEntry(ProxyHelper.PROXY_USER, null));

        pm = run("proxy.test", "3128", "alice", "pw", "r");
        assertTrue(pm.isProxyRestrictive());
        assertEquals("pw", pm.getProxyPswd());

        // "disable" must clear the host, the auth flag and the username left by the calls above.
        pm = run("disable");
        assertFalse(pm.hasProxyConfigured());
        assertFalse(pm.isProxyRequiresAuth());
        assertNull(pm.getProxyUsername());

        // 65536 is one past the highest TCP port, 65535, so this call must leave no proxy
        // configured.
        assertFalse(run("proxy.test", "65536").hasProxyConfigured());
    }

    @Test
    void pacWithAndWithoutCredentialsAndKerberos() {
        PreferenceManager pm = run("pac");
        assertTrue(pm.hasProxyConfigured());
        assertFalse(pm.isProxyRequiresAuth());

        pm = run("pac", "bob", "pw2");
        assertTrue(pm.isProxyRequiresAuth());
        assertEquals("bob", pm.getProxyUsername());
        assertEquals("pw2", pm.getProxyPswd());

        // Kerberos counts as requiring auth but stores no username.
        pm = run("pac", "kerberos");
        assertTrue(pm.isProxyRequiresAuth());
        assertNull(pm.getProxyUsername());

        pm = run("proxy.test", "8080", "kerberos");
        assertTrue(pm.hasProxyConfigured());
        assertTrue(pm.isProxyRequiresAuth());
        assertEquals(8080, pm.getProxyPort());
        assertFalse(pm.isProxyRestrictive());

        pm = run("proxy.test", "8080", "kerberos", "r");
        // With Kerberos, the host and the auth type are read from the static getters of
        // ProxyHelper.
        assertEquals("proxy.test", ProxyHelper.getProxyHost());
        assertEquals(8080, pm.getProxyPort());
        assertEquals(ProxyHelper.ProxyAuthenticationType.KERBEROS, ProxyHelper.getProxyAuthenticationType());
        assertTrue(pm.isProxyRestrictive());
        assertNull(pm.getProxyUsername());
    }
}
