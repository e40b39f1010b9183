/*
 * Envelope holding a JSON body plus signature, iat and jti, filled from a raw body string or from
 * a ready JsonObject. Full output goes through one shared Gson, while each log form builds a Gson
 * with the logging exclusions on every call. The filtered form writes only the body, and the
 * Splunk form writes the whole envelope.
 */
package com.alveria.communication.beans;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonRequest{

	private static final Logger logger = LoggerFactory.getLogger(CommonRequest.class);
		
	/**
	 * Gson instances are thread-safe, so one static instance serves every object.
	 */
	private static final Gson gson = new Gson();
	
	@SerializedName("body")
	private JsonObject body;
	
	@SkippedField
	@SecureField
	@SerializedName("signature")
	private String signature;
	
	@SerializedName("iat")
	private Long iat;
		
	@SerializedName("jti")
	private String jti;
	
	public JsonObject getBody() {
		return body;
	}

	/**
	 * Parses the string into a JsonObject, and malformed JSON makes Gson throw JsonSyntaxException
	 * here.
	 */
	public void setBody(String body) {
		this.body = gson.fromJson(body, JsonObject.class);
	}
	
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String toJsonString() {
	    return gson.toJson(this);
	}
	
	public String toFilteredJsonString() {
		String jsonObject = "";
		// Any failure is logged and the empty string is returned instead of an exception.
		try {
			jsonObject = new GsonBuilder()
				.setExclusionStrategies(new SkippedFieldForLoggingExclusionStrategy())
				.create()
				.toJson(body);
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
	
	public void setBody(JsonObject body) {
		this.body = body;
	}

	public String getSignature() {
		return signature;
	}

	public Long getIat() {
		return iat;
	}

	public void setIat(Long iat) {
		this.iat = iat;
	}

	public String getJti() {
		return jti;
	}

	public void setJti(String jti) {
		this.jti = jti;
	}
	
}
