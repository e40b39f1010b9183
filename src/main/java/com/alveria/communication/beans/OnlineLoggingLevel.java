package com.alveria.communication.beans;

/**
 * Level of a line sent with OnlineLoggingRequest, written by its name. Nothing in this client sends
 * such lines, so no level is named.
 */
public enum OnlineLoggingLevel {
}
