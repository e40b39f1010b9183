/*
 * A message with no payload, created with the event name "user_present".
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class UserPresentEvent extends Message {

    public UserPresentEvent() {
        super("user_present");
    }
}
