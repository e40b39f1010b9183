/*
 * A message with no payload named "supportId_generated"; LogReporter sends it after it saves a new
 * support ID.
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class SupportIdGenerationEvent extends Message {
    public SupportIdGenerationEvent() {
        super("supportId_generated");
    }
}
