/*
 * Request naming a log file to upload, with the local file name and the export name; its request
 * type is always upload_log.
 */
package com.alveria.communication.beans;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UploadLogFileRequest implements Request {

	private String localLogFileName;
	
	private String exportFileName;

	public String getLocalLogFileName() {
		return localLogFileName;
	}

	public void setLocalLogFileName(String localLogFileName) {
		this.localLogFileName = localLogFileName;
	}

	public String getExportFileName() {
		return exportFileName;
	}

	public void setExportFileName(String exportFileName) {
		this.exportFileName = exportFileName;
	}
	
	@Override
	public String toJsonString() {
	    return new Gson().toJson(this);
	}
	
	@Override
	public String toFilteredJsonString() {
		// Filters @SecureField fields, and neither field here carries that mark, so this output
		// equals toJsonString.
		return new GsonBuilder().
				setExclusionStrategies(new SecureFieldExclusionStrategy())
				.create().toJson(this);
	}

	@Override
	public String getRequestType() {
		return "upload_log";
	}	
}
