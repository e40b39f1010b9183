/*
 * Request of type create_logs that gathers log events in order and serializes them as a logs array
 * of objects with text and level.
 */
package com.alveria.communication.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OnlineLoggingRequest extends BaseRequest {
	private static final String REQUEST_TYPE = "create_logs";
	private static final String LOGS_FIELD_KEY = "logs";
	private static final String ONLINE_LOG_TEXT_KEY = "text";
	private static final String ONLINE_LOG_LEVEL_KEY = "level";
	
	@SerializedName(value = LOGS_FIELD_KEY)
	private List<OnlineLogEvent> logs = new ArrayList<OnlineLogEvent>();
	
	public OnlineLoggingRequest() {
		super(REQUEST_TYPE);
	}
	
	/**
	 * Appends one event; calls may repeat, and duplicates are kept.
	 */
	public void addLogForOnlineLogging(String text, OnlineLoggingLevel level) {
		logs.add(new OnlineLogEvent(text, level));
	}
	
	private class OnlineLogEvent {
		@SerializedName(value = ONLINE_LOG_TEXT_KEY)
		private String text;
		
		@SerializedName(value = ONLINE_LOG_LEVEL_KEY)
		private OnlineLoggingLevel level;
		
		OnlineLogEvent(String text, OnlineLoggingLevel level) {
			this.text = text;
			this.level = level;
		}
	}
}
