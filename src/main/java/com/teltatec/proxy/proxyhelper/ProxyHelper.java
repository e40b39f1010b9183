/*
 * Works out which proxy, if any, outbound calls should use, reading stored settings from
 * SYSTEM-role ProxyPreferences and from the PcTokenSingleton preference manager. When the stored
 * type is PAC, resolveProxyAutoConfiguration asks each ProxySearch strategy for the proxy serving
 * the heartbeat URL and saves the first address found in the static proxyPacHost and proxyPacPort.
 * getProxyHost and getProxyPort then prefer those static values over the stored host and port.
 * Resolution must therefore run before the getters for PAC results to appear, and the two static
 * fields are shared by every caller in the process.
 */
package com.teltatec.proxy.proxyhelper;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.teltatec.pingid.communication.CommunicationManager;
import com.teltatec.pingid.communication.NetworkException;
import com.teltatec.pingid.communication.apache.ApacheCommunicationClient;
import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenDeviceHelper;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.PreferenceRole;
import com.teltatec.pingid.pctoken.ProxyPreferences;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyHelper {

    private static final Logger logger = LoggerFactory.getLogger(ProxyHelper.class);
    /**
     * Keys under which proxy settings are kept in the preference store; the values stored under
     * PROXY_TYPE and PROXY_AUTHENTICATION_TYPE are the enums' getName() strings.
     */
    public static final String PROXY_HOST = "prxhst";
    public static final String PROXY_PORT = "prxprt";
    public static final String PROXY_USER = "prxusr";
    public static final String PROXY_PSWD = "prxpswd";
    public static final String PROXY_RESTRICTIVE = "prxrstr";
    public static final String PROXY_DATA_ENCRYPTED = "pdes";
    public static final String PROXY_ENCRYPTED_KEY1 = "pek_f";
    public static final String PROXY_ENCRYPTED_KEY2 = "pek_s";
    public static final String PROXY_TYPE = "prxtype";
    public static final String PROXY_AUTHENTICATION_TYPE = "prxauthtype";
    public static final String PROXY_USE_WINDOWS_AUTH = "prxwinauth";
    /**
     * Port given to a PAC result whose address text has no colon.
     */
    public static final int DEFAULT_PROXY_PORT = 8080;

    /**
     * Set only by PAC resolution (or the setters); null and 0 mean no PAC result yet, so the host
     * and port getters fall back to stored preferences.
     */
    public static String proxyPacHost = null;
    public static int proxyPacPort = 0;

    /**
     * True only when a proxy is configured and either the "prxnbldcb" user preference holds (it
     * counts as true when absent) or the proxy is marked restrictive.
     */
    public static boolean shouldUseProxy() {
        return PcTokenSingleton.INSTANCE.getPreferenceManager().hasProxyConfigured() &&
                (PcTokenSingleton.INSTANCE.getAppUserPreferences().getBooleanEntry("prxnbldcb", true) || PcTokenSingleton.INSTANCE.getPreferenceManager().isProxyRestrictive());
    }

    public static boolean isProxyAuthRequired() {
        return PcTokenSingleton.INSTANCE.getPreferenceManager().isProxyRequiresAuth();
    }

    public static String getProxyHost() {
        String host = null;
        // The type is matched inline instead of through getProxyType, because getProxyType calls
        // getProxyHost when no type is stored and the two would recurse without end.
        ProxyPreferences m_proxyPreferences = new ProxyPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM, PcTokenDeviceHelper.isWindows(System.getProperty("os.name")));
        String proxyType = m_proxyPreferences.getEntry(
                PROXY_TYPE, null);
        ProxyType type = null;
        for (ProxyType pType : ProxyType.values())
        {
            if (pType.getName().equals(proxyType))
            {
                type = pType;
            }
        }
        // The PAC host wins only if the stored type is PAC and resolution has filled proxyPacHost;
        // otherwise the stored PROXY_HOST entry is returned, which may be null.
        if((type != null && type.equals(ProxyType.PAC)) && proxyPacHost != null) {
            host = proxyPacHost;
        } else {
            host = m_proxyPreferences.getEntry(
                    PROXY_HOST, null);
        }
        return host;
    }

    public static int getProxyPort() {
        int port = 0;
        // A PAC port is used only when it is positive, so a PAC type with no completed resolution
        // still yields the preference manager's port.
        if(getProxyType().equals(ProxyType.PAC) && proxyPacPort > 0) {
            port = proxyPacPort;
        } else {
            port = PcTokenSingleton.INSTANCE.getPreferenceManager().getProxyPort();
        }
        return port;
    }

    public static String getPacProxyHost() {
        return proxyPacHost;
    }

    public static int getPacProxyPort() {
        return proxyPacPort;
    }

    public static void setPacProxyHost(String proxyHost) {
        proxyPacHost = proxyHost;
    }

    public static void setPacProxyPort(int proxyPort) {
        proxyPacPort = proxyPort;
    }

    /**
     * Reads the raw SYSTEM entry, so any stored username counts, unlike getProxyUsername, which
     * goes through the preference manager.
     */
    public static boolean proxyUsernameExists(){
        String user = null;
        ProxyPreferences proxyPreferences = new ProxyPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM, PcTokenDeviceHelper.isWindows(System.getProperty("os.name")));
        user = proxyPreferences.getEntry(PROXY_USER, null);
        return user != null;
    }

    public static String getProxyUsername(){
        return PcTokenSingleton.INSTANCE.getPreferenceManager().getProxyUsername();
    }

    public static String getProxyPassword(){
        return PcTokenSingleton.INSTANCE.getPreferenceManager().getProxyPswd();
    }

    /**
     * Returns true when the type is not PAC or every strategy ran without throwing; the first
     * failure returns false at once, skipping later strategies but keeping any PAC host and port
     * already set.
     */
    public static boolean resolveProxyAutoConfiguration(){
        /*
         Steps for resolving PAC file
         1. Check if the user has chosen PAC file as the option for configuring the proxy
         2. Get the service URL
         3. Go through each strategy for finding the PAC script
         4. Find proxy
         */

        String proxyAddress = null;
        String pacServiceURL = null;
        String osType = System.getProperty("os.name");

        // Step 1.
        if(!getProxyType().equals(ProxyType.PAC)) {
            logger.info("Proxy configuration is NOT PAC, exiting function");
            return true;
        } else {
            logger.info("Proxy configuration is PAC");
        }

        // Step 2.
        try {
            CommunicationManager communicationManager = new CommunicationManager(PcTokenSingleton.INSTANCE.getDeviceHelper(),
                    PcTokenSingleton.INSTANCE.getPreferenceManager(), PcTokenSingleton.INSTANCE.getConfiguration(), new ApacheCommunicationClient());
            // If this throws NetworkException the URL stays null, and new URI(null) below raises
            // NullPointerException. The catch below turns that into a false return on the first
            // strategy that is not skipped.
            pacServiceURL = communicationManager.getPingHeartbeatUrl();
        } catch (NetworkException ex) {
            java.util.logging.Logger.getLogger(ProxyHelper.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Step 3.
        // Iterate through the strategies
        for (ProxySearch.Strategy strategy : ProxySearch.Strategy.values()) {
            // Each strategy gets its own ProxySearch holding only that strategy, so results show
            // which source found a proxy.
            try {
                // If we're running on a Mac OS, we do not traverse the Win registry, IE or WIN strategies
                if( PcTokenDeviceHelper.isMac(osType) && (ProxySearch.Strategy.IE.equals(strategy) || ProxySearch.Strategy.WIN.equals(strategy)) ) {
                    continue;
                }

                logger.info("PAC resolution Strategy : '" + strategy.name() + "' | Setting up proxy search object");
                ProxySearch proxySearch = new ProxySearch();
                proxySearch.addStrategy(strategy);

                logger.info("PAC resolution Strategy : '" + strategy.name() + "' | Setting up proxy selector");
                ProxySelector proxySelector = proxySearch.getProxySelector();

                logger.info("PAC resolution Strategy : '" + strategy.name() + "' | URL for proxy resolution is " + pacServiceURL);
                URI uri = new URI(pacServiceURL);

                // Step 4.
                // get the list of proxies
                List<Proxy> proxyList = null;
                logger.info("PAC resolution Strategy : '" + strategy.name() + "' | Getting Proxy Selector");
                if(proxySelector != null) {
                    proxyList = proxySelector.select(uri);
                }

                if (proxyList != null && proxyList.size() > 0) {
                    // A DIRECT entry has a null address; only a real proxy address is recorded.
                    if (proxyList.get(0).address() != null) {
                        // Keep the first proxy address found across strategies
                        if (proxyAddress == null) {
                            InetSocketAddress address = (InetSocketAddress) proxyList.get(0).address();
                            proxyAddress = address.getHostString() + ":" + address.getPort();
                        }
                        logger.info("PAC resolution Strategy : '" + strategy.name() + "' | Proxy located. Address : " + proxyAddress);
                    } else {
                        logger.info("PAC resolution Strategy : '" + strategy.name() + "' | Proxy is null");
                    }
                } else {
                    logger.info("PAC resolution Strategy : '" + strategy.name() + "' | Unable to locate proxy.");
                }

                // Once an address is found this block runs on every later strategy too, rewriting
                // the same host and port.
                if(proxyAddress != null && proxyAddress.length() > 0) {
                    // Check if port is embedded in the result
                    if(proxyAddress.contains(":")) {
                        setPacProxyHost(proxyAddress.substring(0, proxyAddress.lastIndexOf(":")));
                        setPacProxyPort(Integer.parseInt(proxyAddress.substring(proxyAddress.lastIndexOf(":") + 1, proxyAddress.length())));
                        logger.info("PAC config set to host : " + getPacProxyHost() + ", port = " + getPacProxyPort());
                    } else {
                        setPacProxyHost(proxyAddress);
                        setPacProxyPort(DEFAULT_PROXY_PORT);
                        logger.info("PAC config set to host : " + proxyAddress + ", port = " + getPacProxyPort());
                    }
                    logger.info("PAC Proxy is " + (proxyAddress == null ? "Null" : proxyAddress));
                }
            } catch (Throwable e) {
                logger.error("PAC resolution Strategy : '" + strategy.name() + "' | Error resolving proxy PAC", e);
                return false;

            }
        }
        return true;
    }

    /**
     * No stored type gives SIMPLE if a host is stored and NONE if not; a stored string matching no
     * enum name also gives NONE.
     */
    public static ProxyType getProxyType(){
        String type = null;
        ProxyPreferences proxyPreferences = new ProxyPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM, PcTokenDeviceHelper.isWindows(System.getProperty("os.name")));
        type = proxyPreferences.getEntry(PROXY_TYPE, null);
        if(type == null) {
            if (getProxyHost() != null) {
                return ProxyType.SIMPLE;
            }
            return ProxyType.NONE;
        } else {
            for (ProxyType pType : ProxyType.values())
            {
                if (pType.getName().equals(type))
                {
                    return pType;
                }
            }
            return ProxyType.NONE;
        }
    }

    public static void setProxyType(ProxyType proxyType) throws BackingStoreException {
        // Writes through the singleton's ProxyPreferences, whereas setProxyAuthenticationType
        // builds its own; BackingStoreException goes to the caller.
        PcTokenSingleton.INSTANCE.getProxyPreferences().addEntry(PROXY_TYPE, proxyType.getName());
    }


    /**
     * Follows the same rules as getProxyType: no stored value gives BASIC if a username entry
     * exists and NONE if not, and an unknown value gives NONE.
     */
    public static ProxyAuthenticationType getProxyAuthenticationType(){
        String authType = null;
        ProxyPreferences proxyPreferences = new ProxyPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM, PcTokenDeviceHelper.isWindows(System.getProperty("os.name")));
        authType = proxyPreferences.getEntry(PROXY_AUTHENTICATION_TYPE, null);
        if (authType == null) {
            if (proxyUsernameExists()) {
                return ProxyAuthenticationType.BASIC;
            }
            return ProxyAuthenticationType.NONE;
        } else {
            for (ProxyAuthenticationType pAuthType : ProxyAuthenticationType.values()) {
                if (pAuthType.getName().equals(authType)) {
                    return pAuthType;
                }
            }
            return ProxyAuthenticationType.NONE;
        }
    }

    public static void setProxyAuthenticationType(ProxyAuthenticationType proxyAuthType) throws BackingStoreException {
        ProxyPreferences proxyPreferences = new ProxyPreferences(new PcTokenConfiguration(), PreferenceRole.SYSTEM, PcTokenDeviceHelper.isWindows(System.getProperty("os.name")));
        proxyPreferences.addEntry(PROXY_AUTHENTICATION_TYPE, proxyAuthType.getName());
    }

    /**
     * The name strings are what is persisted, so changing one makes values already stored under it
     * read back as NONE.
     */
    public enum ProxyType {
        NONE("NONE"), SIMPLE("SIMPLE"), PAC("PAC");

        private final String name;

        private ProxyType(String name) {this.name = name;}

        public String getName() {return name;}
    }

    public enum ProxyAuthenticationType {
        NONE("NONE"), BASIC("BASIC"), KERBEROS("KERBEROS");

        private final String name;

        private ProxyAuthenticationType(String name) {this.name = name;}

        public String getName() {return name;}
    }

}
