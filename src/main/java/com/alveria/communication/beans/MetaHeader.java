/*
 * Gson writes each field under its snake_case name. Every field is final and set once by the
 * constructor, so a header cannot change after it is built.
 */
package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Describes the app and the machine it runs on; the server only records it. Null values are left
 * out of the JSON.
 */
public class MetaHeader {

	@SerializedName("version_name")
	private final String versionName;

	@SerializedName("build_number")
	private final String buildNumber;

	@SerializedName("os_version")
	private final String osVersion;

	@SerializedName("device_type")
	private final String deviceType;

	@SerializedName("vendor")
	private final String vendor;

	@SerializedName("model")
	private final String model;

	@SerializedName("network_type")
	private final String networkType;

	@SerializedName("network_info")
	private final String networkInfo;

	/**
	 * These are primitive booleans, so is_rooted and is_locked are always written, even when
	 * false, unlike the String fields.
	 */
	@SerializedName("is_rooted")
	private final boolean rooted;

	@SerializedName("is_locked")
	private final boolean locked;

	@SerializedName("location_header")
	private final LocationHeader locationHeader;

	/**
	 * Eight String parameters come in a row, so callers must pass them in field order. A swap
	 * still compiles and sends the wrong values.
	 */
	public MetaHeader(String versionName, String buildNumber, String osVersion, String deviceType, String vendor, String model,
			String networkType, String networkInfo, boolean rooted, boolean locked, LocationHeader locationHeader) {
		this.versionName = versionName;
		this.buildNumber = buildNumber;
		this.osVersion = osVersion;
		this.deviceType = deviceType;
		this.vendor = vendor;
		this.model = model;
		this.networkType = networkType;
		this.networkInfo = networkInfo;
		this.rooted = rooted;
		this.locked = locked;
		this.locationHeader = locationHeader;
	}
}
