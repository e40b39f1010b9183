/*
 * A message with no payload, created with the event name "onboarding_canceled".
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class OnboardingCanceledEvent extends Message {
	public OnboardingCanceledEvent() {
		super("onboarding_canceled");
	}
}
