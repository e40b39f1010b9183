package com.teltatec.pingid;

import java.net.UnknownHostException;

import org.slf4j.Logger;

/**
 * Platform hooks for masking values in logs, the SSL switch and keeping private preferences.
 */
public interface EnvironmentProxyHelper {

    String maskHierPartOfUrl(String discoveryUrl);

    boolean isSslEnabled(boolean defaultValue);

    void sendRequestIfNeed(UnknownHostException t);

    String maskSignature(String val);

    String maskOtp(String adminOtp);

    String maskPrivateKey(String privateKey);

    void init();

    void savedPrivatePreferences();

    void restorePrivatePreferences(PreferenceManager prefmgr);

    void addLogCatIfNeed(Logger aftLogger, String afterLogCat);
}
