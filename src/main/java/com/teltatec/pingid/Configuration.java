package com.teltatec.pingid;

/**
 * Read-only key/value settings of the app.
 */
public interface Configuration {

    String getStringValue(String key);

    int getIntValue(String key);

    boolean getBooleanValue(String key);
}
