package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * The fields every onboarding step after verify_activation_code sends: the session the server
 * opened and the device it belongs to.
 */
public abstract class OnboardingSessionRequest extends BaseRequest {

	@SerializedName("session_id")
	private String sessionId;

	@SerializedName("device_fp")
	private String deviceFp;

	@SerializedName("device_id")
	private String deviceId;

	protected OnboardingSessionRequest(String requestType) {
		super(requestType);
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setDeviceFp(String deviceFp) {
		this.deviceFp = deviceFp;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
