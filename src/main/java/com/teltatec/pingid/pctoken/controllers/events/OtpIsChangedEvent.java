/*
 * A message with no payload, created with the event name "otp_is_changed".
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class OtpIsChangedEvent extends Message {

    public OtpIsChangedEvent() {
        super("otp_is_changed");
    }
}
