/*
 * Generic envelope pairing a typed response body with a signature. For logs it writes either the
 * body alone, pretty-printed, or the whole envelope on one line with unquoted keys.
 */
package com.alveria.communication.beans;

import com.google.gson.GsonBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonResponse<T extends Response> {
	
	private static final Logger logger = LoggerFactory.getLogger(CommonResponse.class);

	private T body;
	
	@SkippedField
	private String signature;
	
	public T getBody() {
		return body;
	}

	public void setBody(T body) {
		this.body = body;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String toFilteredJsonString() {
		String jsonObject = "";
		// A failure is logged and leaves the empty string as the result.
		try {
			jsonObject =  new GsonBuilder()
				.setExclusionStrategies(new SkippedFieldForLoggingExclusionStrategy())
				.disableHtmlEscaping()
				.setPrettyPrinting()
				.create().toJson(body);
		}
		catch(Throwable e) {
			logger.error("Cannot serialize object "+body.getClass().getName(), e);
		}
		
		return jsonObject;
	}
	
	public String toSplunkFriendlyFilteredJsonString() {
		String jsonObject = new GsonBuilder()
			.setExclusionStrategies(new SkippedFieldForLoggingExclusionStrategy())
			.create().toJson(this);
		
		// replace all ": with : , to support splunk format
		jsonObject = jsonObject.replaceAll("\"([^\"]+)\":", "$1:");
		
		return jsonObject;
	}
}
