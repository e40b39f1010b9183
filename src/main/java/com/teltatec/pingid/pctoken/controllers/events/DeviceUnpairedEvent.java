/*
 * A message with no payload, created with the event name "device_unpaired".
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class DeviceUnpairedEvent extends Message {

    public DeviceUnpairedEvent() {
        super("device_unpaired");
    }
}
