package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the OTP counter, encrypted to the server key, and the device public key the SID is
 * encrypted to in the answer.
 */
public class ProvisionRequest extends OnboardingSessionRequest {

	@SerializedName("device_type")
	private String deviceType;

	@SkippedForLoggingField
	@SerializedName("encrypted_counter_and_reg_id")
	private String encryptedCounterAndRegId;

	@SerializedName("public_key")
	private String publicKey;

	@SerializedName("pushless")
	private boolean pushless;

	public ProvisionRequest() {
		super("provision");
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setEncryptedCounterAndRegId(String encryptedCounterAndRegId) {
		this.encryptedCounterAndRegId = encryptedCounterAndRegId;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public void setPushless(boolean pushless) {
		this.pushless = pushless;
	}
}
