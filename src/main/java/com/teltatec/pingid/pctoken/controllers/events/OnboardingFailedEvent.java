/*
 * An "onboarding_failed" message: the error code goes into the message's first argument slot and
 * the description is stored under the "error_description" key. Both are filled in by setters after
 * construction, not by the constructor.
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class OnboardingFailedEvent extends Message {

    public OnboardingFailedEvent() {
        super("onboarding_failed");
    }

    public Integer getErrorCode() {
        return getArg1();
    }

    public void setErrorCode(int errorCode) {
        setArg1(errorCode);
    }

    public String getErrorDescription() {
        return getValue("error_description");
    }

    public void setErrorDescription(String errorDescription) {
        addValue("error_description", errorDescription);
    }
}
