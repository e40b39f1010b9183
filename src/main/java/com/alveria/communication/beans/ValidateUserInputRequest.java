/*
 * Request of type validate_user_input carrying session, auth and flag fields plus a map of
 * user-entered values. Both JSON forms serialize the bean with valuesMap excluded through the
 * nested annotation and strategy. They then add each map entry as a top-level property, so the
 * entries sit beside the fixed keys. The log form also drops @SecureField fields and any entry
 * keyed pass, ignoring case.
 */
package com.alveria.communication.beans;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

public class ValidateUserInputRequest extends BaseRequest {
	
	@SerializedName("session_id")
	private String sessionId;
	
	/**
	 * Marked so that Gson skips it; the two toJson methods write its entries by hand.
	 */
	@ManualGenerationJsonField
	private Map<String, String> valuesMap;
	
	@SerializedName("auth_type")
	private String authType;
	
	@SerializedName("random")
	private String random;
	
	/**
	 * Gson writes false booleans too, since it only skips nulls, so is_trusted, is_ignore,
	 * is_primary and from_banner always appear.
	 */
	@SerializedName("is_trusted")
	private boolean isTrusted;
	
	@SerializedName("is_ignore")
	private boolean isIgnore;
	
	@SerializedName("is_primary")
	private boolean isPrimary;

	@SerializedName("action_type")
	private String action_type;
	
	@SerializedName("from_banner")
	private boolean fromBanner;
	
	@SerializedName("ignore_interval")
	private String interval;
	
	public ValidateUserInputRequest() {
		super("validate_user_input");
	}
		
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Map<String, String> getValuesMap() {
		return valuesMap;
	}

	public void setValuesMap(Map<String, String> valuesMap) {
		this.valuesMap = valuesMap;
	}
	
	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	@Override
	public String toJsonString() {
		// toJsonTree on a bean gives a JsonObject, so the cast holds.
		JsonObject jsonObject = (JsonObject)new GsonBuilder()
		.setExclusionStrategies(new ManualGenerationJsonFieldExclusionStrategy())
		.create()
		.toJsonTree(this);
		
		// A null map adds nothing. Entries are added after the bean's own keys, so an entry with a
		// field's key, such as session_id, replaces that field's value, because addProperty
		// overwrites an existing key.
		if(valuesMap!=null){
			for (Map.Entry<String, String> entry : valuesMap.entrySet()){
				jsonObject.addProperty(entry.getKey(), entry.getValue());
			}
		}
		return jsonObject.toString();
	}
	
	@Override
	public String toFilteredJsonString() {
		// Example: a map of user=a and PASS=b adds only user.
		JsonObject jsonObject = (JsonObject)new GsonBuilder()
				.setExclusionStrategies(new SecureFieldExclusionStrategy(), new ManualGenerationJsonFieldExclusionStrategy())
				.create()
				.toJsonTree(this);
		if(valuesMap!=null){
			for (Map.Entry<String, String> entry : valuesMap.entrySet()){
				//Don't print password in logs
				if(!"pass".equalsIgnoreCase(entry.getKey()))
					jsonObject.addProperty(entry.getKey(), entry.getValue());
				}
			}
			return jsonObject.toString();
	}

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}

	public boolean isTrusted() {
		return isTrusted;
	}

	public void setTrusted(boolean isTrusted) {
		this.isTrusted = isTrusted;
	}

	public boolean isIgnore() {
		return isIgnore;
	}

	public void setIgnore(boolean isIgnore) {
		this.isIgnore = isIgnore;
	}
	
	public String getActionType() {
		return action_type;
	}

	public void setActionType(String action_type) {
		this.action_type = action_type;
	}
	
	public boolean isFromBanner() {
		return fromBanner;
	}

	public void setFromBanner(boolean fromBanner) {
		this.fromBanner = fromBanner;
	}
	
	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}
			
	public boolean isPrimary() {
		return isPrimary;
	}

	public void setPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
	}
	
	/**
	 * Runtime retention lets Gson's FieldAttributes.getAnnotation see the marker through
	 * reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public @interface ManualGenerationJsonField{
	}
	
	/**
	 * This is an inner class, so it is created inside this bean's instance methods, where an
	 * enclosing instance exists.
	 */
	public class ManualGenerationJsonFieldExclusionStrategy implements ExclusionStrategy {

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}

		@Override
		public boolean shouldSkipField(FieldAttributes f) {
		    return f.getAnnotation(ManualGenerationJsonField.class) != null;
		}
	}
}
