/*
 * A "security_header_failed" message whose owner string is held in a final field rather than among
 * the message's stored values.
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class SecurityHeaderFailed extends Message {

	private final String owner;

	public SecurityHeaderFailed(String owner) {
		super("security_header_failed");
		this.owner = owner;
	}

	public String getOwner() {
		return owner;
	}
}
