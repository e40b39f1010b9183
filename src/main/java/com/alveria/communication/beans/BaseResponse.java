/*
 * Base of the response beans: it reads status, error id and error description from JSON keys and
 * writes JSON both for display and for logs. Subclasses inherit these keys and the output methods.
 */
package com.alveria.communication.beans;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseResponse implements Response, Serializable {
	/**
	 * These are primitive fields, so a missing response_status or error_id leaves 0.
	 */
	@SerializedName(value = "response_status")
	private int responseStatus;
	
	@SerializedName(value = "error_id")
	private long errorId;
	
	@SerializedName(value = "err_dscr")
	private String errorDescription;
	
	public int getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(int responseStatus) {
		this.responseStatus = responseStatus;
	}

	public long getErrorId() {
		return errorId;
	}

	public void setErrorId(long errorId) {
		this.errorId = errorId;
	}
	
	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
	
	@Override
	public String toString(){
		return new Gson().toJson(this);
	}
	
	public String toFilteredJsonString() {
		return new GsonBuilder()
			.setExclusionStrategies(new SkippedFieldForLoggingExclusionStrategy())
			.create().toJson(this);
	}
	
	/**
	 * Applies the same key quote stripping as the request beans, after the logging exclusions have
	 * run.
	 */
	public String toSplunkFriendlyFilteredJsonString() {
		String jsonObject = new GsonBuilder()
			.setExclusionStrategies(new SkippedFieldForLoggingExclusionStrategy())
			.create().toJson(this);
		
		// replace all ": with : , to support splunk format
		jsonObject = jsonObject.replaceAll("\"([^\"]+)\":", "$1:");
		
		return jsonObject;
	}
}
