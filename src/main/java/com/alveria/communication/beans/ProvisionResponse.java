package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

/**
 * encrypted_sid is the Base64 raw-RSA encryption of the SID under the device public key.
 */
public class ProvisionResponse extends BaseResponse {

	@SkippedForLoggingField
	@SerializedName("encrypted_sid")
	private String encryptedSid;

	public String getEncryptedSid() {
		return encryptedSid;
	}
}
