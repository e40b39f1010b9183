package com.alveria.communication.beans;

/**
 * A request sent to the server: its full JSON, its JSON with secrets left out for logging, and its
 * type.
 */
public interface Request {

	String toJsonString();

	String toFilteredJsonString();

	String getRequestType();
}
