package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * First onboarding step. device_id is set only when the app is already activated (adding an
 * organisation); unset fields are left out of the JSON.
 */
public class VerifyActivationCodeRequest extends BaseRequest {

	@SerializedName("activation_code")
	private String activationCode;

	@SerializedName("device_fp")
	private String deviceFp;

	@SerializedName("device_type")
	private String deviceType;

	@SerializedName("device_id")
	private String deviceId;

	public VerifyActivationCodeRequest() {
		super("verify_activation_code");
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public void setDeviceFp(String deviceFp) {
		this.deviceFp = deviceFp;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
