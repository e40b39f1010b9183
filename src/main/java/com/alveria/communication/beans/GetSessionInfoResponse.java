/*
 * Response bean for session info that adds a request type, a random flag, pairing questions,
 * device details and a form-data block to the base status fields. Gson fills it from JSON,
 * including the FormData inner class of timeout and auth-method strings. FormData is private, so
 * code outside this class cannot name its type.
 */
package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetSessionInfoResponse extends BaseResponse implements Serializable {

	@SerializedName(value = "request_type")
	private String requestType = null;

	/**
	 * Stays false when the key is missing, since Gson keeps field initial values for a class with
	 * a no-arg constructor.
	 */
	@SerializedName(value = "random")
	private boolean random = false;

	@SerializedName(value = "pairing_questions")
	private ArrayList<String> pairingQuestions;

	@SerializedName(value = "device_details")
	private DeviceDetails deviceDetails;

	@SerializedName(value = "form_data")
	private FormData formData;

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public boolean isRandom() {
		return random;
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it alter this response.
	 */
	public List<String> getPairingQuestions() {
		return pairingQuestions;
	}

	/**
	 * Copies the given list into a new ArrayList, so later changes to the caller's list do not
	 * reach this response, and a null argument throws NullPointerException.
	 */
	public void setPairingQuestions(List<String> pairingQuestions) {
        this.pairingQuestions = new ArrayList<String>(pairingQuestions);		
	}

	public DeviceDetails getDeviceDetails() {
		return deviceDetails;
	}

	public void setDeviceDetails(DeviceDetails deviceDetails) {
		this.deviceDetails = deviceDetails;
	}

	public FormData getFormData() {
		return formData;
	}

	public void setFormData(FormData formData) {
		this.formData = formData;
	}

	/**
	 * Every timeout here is held as a String rather than a number.
	 */
	private class FormData implements Serializable {
		@SerializedName(value = "additional_auth_method")
		private String additionalAuthMethod;

		@SerializedName(value = "passcode_no_fallback")
		private String passcodeNoFallback;

		@SerializedName(value = "max_timeout")
		private String maxTimeout;

		@SerializedName(value = "current_timeout")
		private String currentTimeout;

		@SerializedName(value = "critical_timeout")
		private String criticalTimeout;

		public String getAdditionalAuthMethod() {
			return additionalAuthMethod;
		}

		public void setAdditionalAuthMethod(String additionalAuthMethod) {
			this.additionalAuthMethod = additionalAuthMethod;
		}

		public String getPasscodeNoFallback() {
			return passcodeNoFallback;
		}

		public void setPasscodeNoFallback(String passcodeNoFallback) {
			this.passcodeNoFallback = passcodeNoFallback;
		}

		public String getMaxTimeout() {
			return maxTimeout;
		}

		public void setMaxTimeout(String maxTimeout) {
			this.maxTimeout = maxTimeout;
		}

		public String getCurrentTimeout() {
			return currentTimeout;
		}

		public void setCurrentTimeout(String currentTimeout) {
			this.currentTimeout = currentTimeout;
		}

		public String getCriticalTimeout() {
			return criticalTimeout;
		}

		public void setCriticalTimeout(String criticalTimeout) {
			this.criticalTimeout = criticalTimeout;
		}
	}
}
