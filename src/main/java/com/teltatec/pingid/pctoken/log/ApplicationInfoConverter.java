/*
 * A logback converter that adds one line of application and device details to each log record.
 * Every field except the process id and the fixed API version comes from the shared singleton's
 * device helper. While that helper is null the converter returns an empty string, so records
 * written before it exists carry no details.
 */
package com.teltatec.pingid.pctoken.log;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.teltatec.pingid.pctoken.PcTokenSingleton;

import java.lang.management.ManagementFactory;

public class ApplicationInfoConverter extends ClassicConverter {

	private static final String APP_INFO_PATTERN = "processId=%s, app_version=%s, apiVersion=%s, osVersion=%s, vendor=%s, model=%s, app_build=%s";

    @Override
    public String convert(ILoggingEvent event) {
		if (PcTokenSingleton.INSTANCE.getDeviceHelper() == null) {
			return "";
		}

		// The full JVM runtime name is passed as the fallback, so the whole name is logged when no
		// numeric id can be extracted.
		String processId = getProcessId(ManagementFactory.getRuntimeMXBean().getName());
		String appVersion = PcTokenSingleton.INSTANCE.getDeviceHelper().getVersionName();
		String apiVersion = "10.0";
		String osVersion = PcTokenSingleton.INSTANCE.getDeviceHelper().getOsVersion();
		String vendor = PcTokenSingleton.INSTANCE.getDeviceHelper().getVendor();
		String model = PcTokenSingleton.INSTANCE.getDeviceHelper().getModel();
		String appBuild = PcTokenSingleton.INSTANCE.getDeviceHelper().getBuildNumber();

		return String.format(APP_INFO_PATTERN, processId, appVersion, apiVersion, osVersion, vendor, model, appBuild);
    }

	/**
	 * Takes the text before '@' in the JVM runtime name, so "1234@host" yields "1234". Parsing it
	 * as a long and printing it back rejects a non-numeric prefix, which falls back. It also
	 * normalises the number, so "0012@host" yields "12".
	 */
	private static String getProcessId(String fallback) {
		final String jvmName = ManagementFactory.getRuntimeMXBean().getName();
		final int index = jvmName.indexOf('@');

		if (index < 1) {
			// part before '@' empty (index = 0) / '@' not found (index = -1)
			return fallback;
		}

		try {
			return Long.toString(Long.parseLong(jvmName.substring(0, index)));
		}
		catch (NumberFormatException e) {
			// ignore
		}

		return fallback;
	}

}
