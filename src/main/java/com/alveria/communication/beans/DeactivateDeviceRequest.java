package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * With an org_alias only that organisation is removed from the device; without one (null, left out
 * of the JSON) the whole device is deactivated.
 */
public class DeactivateDeviceRequest extends BaseRequest {

	@SerializedName("device_id")
	private String deviceId;

	@SerializedName("org_alias")
	private String orgAlias;

	public DeactivateDeviceRequest() {
		super("deactivate_device");
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setOrgAlias(String orgAlias) {
		this.orgAlias = orgAlias;
	}
}
