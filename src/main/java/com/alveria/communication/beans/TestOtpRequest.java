package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the first passcode after provisioning, so the server can check it shares SID and counter.
 */
public class TestOtpRequest extends OnboardingSessionRequest {

	@SkippedForLoggingField
	@SerializedName("otp")
	private String otp;

	public TestOtpRequest() {
		super("test_otp");
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}
}
