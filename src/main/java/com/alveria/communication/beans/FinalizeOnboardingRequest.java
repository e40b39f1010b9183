package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Last onboarding step; binds the user and organisation of the session to the device. A null
 * password is left out of the JSON.
 */
public class FinalizeOnboardingRequest extends OnboardingSessionRequest {

	@SerializedName("nickname")
	private String nickname;

	@SkippedForLoggingField
	@SerializedName("password")
	private String password;

	public FinalizeOnboardingRequest() {
		super("finalize_onboarding");
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
