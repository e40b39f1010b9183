package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to verify_activation_code. public_key is the Base64 X.509 key of the server that the
 * OTP counter is encrypted to at provisioning.
 */
public class VerifyActivationCodeResponse extends BaseResponse {

	@SerializedName("session_id")
	private String sessionId;

	@SerializedName("device_id")
	private String deviceId;

	@SerializedName("public_key")
	private String publicKey;

	@SerializedName("onboarding_form_type")
	private String onboardingFormType;

	@SerializedName("onboarding_form_type_params")
	private String[] onboardingFormTypeParams;

	@SerializedName("user_image")
	private String userImage;

	public String getSessionId() {
		return sessionId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getOnboardingFormType() {
		return onboardingFormType;
	}

	public String[] getOnboardingFormTypeParams() {
		return onboardingFormTypeParams;
	}

	public String getUserImage() {
		return userImage;
	}
}
