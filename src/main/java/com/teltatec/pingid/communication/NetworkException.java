/*
 * Checked exception for network failures, with constructors for no detail, a message, a cause, or
 * both.
 */
package com.teltatec.pingid.communication;

/**
 * network exception
 */
public class NetworkException extends Exception {
	private static final long serialVersionUID = -2229289149528471365L;

	public NetworkException() {
		super();
	}

	public NetworkException(String detailMessage) {
		super(detailMessage);
	}

	public NetworkException(Throwable throwable) {
		super(throwable);
	}

	public NetworkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
