/*
 * A message with no payload, created with the event name "app_to_front".
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class AppToFrontEvent extends Message {

    public AppToFrontEvent() {
        super("app_to_front");
    }
}
