package com.teltatec.pingid;

/**
 * The data centers a device can be paired in. The name picks the settings key
 * "URL_SERVER_&lt;name&gt;" and the bundle key "data_center_&lt;name&gt;".
 */
public enum DataCenter {
    US,
    EU;

    public String getName() {
        return name();
    }
}
