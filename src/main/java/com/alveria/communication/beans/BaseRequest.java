/*
 * Base of the JSON request beans: it holds the request type, the shared headers and app_id, and
 * writes itself as JSON either whole or for logs, where SecurityHeader fields and logging-skipped
 * fields are dropped. Subclasses add their own fields, and Gson writes those too because it walks
 * the class hierarchy.
 */
package com.alveria.communication.beans;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class BaseRequest implements Request {
	@SerializedName(value = "request_type")
	private String requestType;
	
	@SerializedName(value = "meta_header")
	private MetaHeader metaHeader;
	
	@SerializedName(value = "security_header")
	private SecurityHeader securityHeader;
	
	@SerializedName(value = "app_id")
	private String applicationId;
	
	/**
	 * The type is fixed at construction, and each subclass passes its own constant here.
	 */
	public BaseRequest(String requestType){
		this.requestType = requestType;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	
	public MetaHeader getMetaHeader() {
		return metaHeader;
	}

	public void setMetaHeader(MetaHeader metaHeader) {
		this.metaHeader = metaHeader;
	}

	public SecurityHeader getSecurityHeader() {
		return securityHeader;
	}

	public void setSecurityHeader(SecurityHeader securityHeader) {
		this.securityHeader = securityHeader;
	}
	
	@Override
	public String toJsonString() {
	    return new Gson().toJson(this);
	}
	
	@Override
	public String toFilteredJsonString() {
		return new GsonBuilder()
			.setExclusionStrategies(new SkippedFieldForLoggingExclusionStrategy())
			.create()
			.toJson(this);
	}
	
	/**
	 * Strips the quotes from each key, so {"request_type":"x"} comes out as {request_type:"x"},
	 * while string values keep their quotes.
	 */
	public String toSplunkFriendlyFilteredJsonString() {
		String jsonObject = new GsonBuilder()
			.setExclusionStrategies(new SkippedFieldForLoggingExclusionStrategy())
			.create()
			.toJson(this);
		
		// replace all ": with : , to support splunk format
		jsonObject = jsonObject.replaceAll("\"([^\"]+)\":", "$1:");
		
		return jsonObject;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}


	
}
