/*
 * Request bean for session info that adds session id, push type and random to the base request
 * fields, with get_session_info as its default request type.
 */
package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

public class GetSessionInfoRequest extends BaseRequest {

	/**
	 * Gson leaves null fields out of the JSON.
	 */
	@SerializedName("session_id")
	private String sessionId =  null;
	
	@SerializedName("push_type")
	private String pushType =  null;
	
	@SerializedName("random")
	private String random =  null;
	
	public GetSessionInfoRequest() {
		super("get_session_info");
	}
		
	/**
	 * Lets a caller reuse these fields under a different request type.
	 */
	public GetSessionInfoRequest(String requestType) {
        super(requestType);
    }
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String getPushType() {
		return pushType;
	}
	
	public void setPushType(String pushType) {		
		this.pushType = pushType;
	}

	public String getRandom() {
		return random;
	}

	public void setRandom(String random) {
		this.random = random;
	}
	
}
