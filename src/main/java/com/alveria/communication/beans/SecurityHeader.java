package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Proves the request comes from the paired device: hmac is the Base64 HmacSHA256, keyed by the SID,
 * of device_id + ":" + ts (epoch ms). Never written to the logs (SkippedFieldForLoggingExclusionStrategy).
 */
public class SecurityHeader {

	@SerializedName("device_id")
	private final String deviceId;

	@SerializedName("device_fp")
	private final String deviceFp;

	@SerializedName("ts")
	private final long ts;

	@SerializedName("hmac")
	private final String hmac;

	public SecurityHeader(String deviceId, String deviceFp, long ts, String hmac) {
		this.deviceId = deviceId;
		this.deviceFp = deviceFp;
		this.ts = ts;
		this.hmac = hmac;
	}
}
