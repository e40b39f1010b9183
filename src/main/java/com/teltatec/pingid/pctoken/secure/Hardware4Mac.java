/*
 * Reads an Apple machine's model name, serial number and hardware UUID by running system_profiler.
 * The output is parsed with the shared line scanner in Hardware4Win. init must run first: until
 * then every getter except getManufacturer returns null, and getManufacturer always returns the
 * fixed vendor string.
 */
package com.teltatec.pingid.pctoken.secure;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hardware4Mac {
    private static final Logger logger = LoggerFactory.getLogger(Hardware4Mac.class);

    private static final String MARKERS[] = {"Model Name", "Serial Number", "Hardware UUID"};
    private static final String VENDOR_APPLE = "Apple";

    /**
     * Null before init. Afterwards it is keyed by the exact MARKERS strings.
     */
    private static Map<String, String> hardwareIDs = null;

    public static final String getModel() {
        if ((hardwareIDs != null) && (hardwareIDs.get(MARKERS[0]) != null)) {
            return hardwareIDs.get(MARKERS[0]);
        } else {
            return null;
        }
    }

    public static final String getSerialNumber() {
        if ((hardwareIDs != null) && (hardwareIDs.get(MARKERS[1]) != null)) {
            return hardwareIDs.get(MARKERS[1]);
        } else {
            return null;
        }
    }

    public static final String getHardwareUUID() {
        if ((hardwareIDs != null) && (hardwareIDs.get(MARKERS[2]) != null)) {
            return hardwareIDs.get(MARKERS[2]);
        } else {
            return null;
        }
    }

    public static final String getManufacturer() {
        return VENDOR_APPLE;
    }

    public static final void init() {
        final Runtime runtime = Runtime.getRuntime();
        hardwareIDs = new HashMap<String, String>();

        // The output has lines in the form "Label: value", so ":" is the splitter. A value that
        // itself contains ':' keeps only the text before its first colon.
        Hardware4Win.executeCommand(runtime, new String[]{"/usr/sbin/system_profiler", "SPHardwareDataType"}, MARKERS, ":", hardwareIDs);
    }
}
