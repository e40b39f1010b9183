/*
 * Collects the BIOS serial number and the computer system's manufacturer and model by running wmic
 * three times. Each run's output goes through executeCommand, which scans the process output line
 * by line and stores the value of any line that mentions a marker. init must run before the
 * getters, which return null until then or when a value was not found.
 */
package com.teltatec.pingid.pctoken.secure;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hardware4Win {
    private static final Logger logger = LoggerFactory.getLogger(Hardware4Mac.class);

    private static final String BIOS_MARKERS[] = {"serialnumber"};
    private static final String COMPUTER_SYSTEM_MARKERS[] = {"manufacturer", "model"};

    /**
     * Shared by all three wmic runs. Keys are the marker strings, so each run adds its own entry.
     */
    private static Map<String, String> hardwareIDs = null;

    public static final String getSerialNumber() {
        if ((hardwareIDs != null) && (hardwareIDs.get(BIOS_MARKERS[0]) != null)) {
            return hardwareIDs.get(BIOS_MARKERS[0]);
        } else {
            return null;
        }
    }

    public static final String getManufacturer() {
        if ((hardwareIDs != null) && (hardwareIDs.get(COMPUTER_SYSTEM_MARKERS[0]) != null)) {
            return hardwareIDs.get(COMPUTER_SYSTEM_MARKERS[0]);
        } else {
            return null;
        }
    }

    public static final String getModel() {
        if ((hardwareIDs != null) && (hardwareIDs.get(COMPUTER_SYSTEM_MARKERS[1]) != null)) {
            return hardwareIDs.get(COMPUTER_SYSTEM_MARKERS[1]);
        } else {
            return null;
        }
    }

    public static final void init() {
        hardwareIDs = new HashMap<String, String>();

        final Runtime runtime = Runtime.getRuntime();

        // "/format:list" makes wmic print "name=value" lines, which the "=" splitter separates.
        executeCommand(runtime, new String[]{"wmic", "bios", "get", BIOS_MARKERS[0], "/format:list"}, new String[]{BIOS_MARKERS[0]}, "=", hardwareIDs);
        executeCommand(runtime, new String[]{"wmic", "computersystem", "get", COMPUTER_SYSTEM_MARKERS[0], "/format:list"}, new String[]{COMPUTER_SYSTEM_MARKERS[0]}, "=", hardwareIDs);
        executeCommand(runtime, new String[]{"wmic", "computersystem", "get", COMPUTER_SYSTEM_MARKERS[1], "/format:list"}, new String[]{COMPUTER_SYSTEM_MARKERS[1]}, "=", hardwareIDs);
    }

    /**
     * Runs the command and matches each stdout line against each marker case-insensitively. A
     * matching line is split on the splitter, which is a regex, and its second token, trimmed, is
     * stored under the marker. A later match overwrites an earlier one. A matching line without
     * the splitter throws and is caught by the catch-all, which stops reading the remaining lines.
     * Errors are logged, not rethrown.
     */
    public static final void executeCommand(final Runtime runtime, final String[] command, final String[] markers, final String splitter, final Map<String, String> response) {
        Process proc = null;
        OutputStream procOut = null;
        InputStream procIn = null;
        BufferedReader reader = null;
        String line = null;
        try {
            proc = runtime.exec(command);
            procOut = proc.getOutputStream();
            procIn = proc.getInputStream();
            // Closing the process's stdin straight away means the command sees end of input and
            // does not wait for any.
            closeStream(procOut);

            reader = new BufferedReader(new InputStreamReader(procIn));
            line = null;
            while ((line = reader.readLine()) != null) {
                final String checkingLine = line.toLowerCase();
                for (int i = 0; i < markers.length; i++) {
                    if (checkingLine.contains(markers[i].toLowerCase())) {
                        final String lineTokens[] = line.split(splitter);
                        final String value = lineTokens[1].trim();
                        response.put(markers[i], value);
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Device Parameters NOT received", t);
        } finally {
            // Runs on every path: it closes stdout and stderr and then destroys the process, so no
            // child process or stream is left open.
            closeStream(procIn);
            if (proc != null) {
                closeStream(proc.getErrorStream());
                proc.destroy();
            }
        }
    }

    /**
     * A null stream is ignored, and a failure to close is logged instead of thrown.
     */
    public static final void closeStream(final Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            logger.error("Closing stream FAILED", e);
        }
    }
}
