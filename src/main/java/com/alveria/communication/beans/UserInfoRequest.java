package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the user and the services of every organisation bound to the device.
 */
public class UserInfoRequest extends BaseRequest {

	@SerializedName("device_id")
	private String deviceId;

	public UserInfoRequest() {
		super("get_user_info");
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
