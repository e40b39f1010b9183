/*
 * Answer to test_otp. Gson fills the user's first name, email and image, and each getter returns
 * null when the server left that field out.
 */
package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

public class TestOtpResponse extends BaseResponse {

	@SerializedName("first_name")
	private String firstName;

	@SerializedName("email")
	private String email;

	@SerializedName("user_image")
	private String userImage;

	public String getFirstName() {
		return firstName;
	}

	public String getEmail() {
		return email;
	}

	public String getUserImage() {
		return userImage;
	}
}
