/*
 * A message with no payload, created with the event name "onboarding_finished_successfully".
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class OnboardingFinishedSuccessfullyEvent extends Message {
    public OnboardingFinishedSuccessfullyEvent() {
        super("onboarding_finished_successfully");
    }
}
