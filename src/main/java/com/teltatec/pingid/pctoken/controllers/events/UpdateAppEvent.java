/*
 * An "update_app" message that carries an overlay status, SHOW or HIDE, in a final field set at
 * construction.
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class UpdateAppEvent extends Message {

    public enum OverlayStatus {
			SHOW,
			HIDE
		}

    private final OverlayStatus status;

    public UpdateAppEvent(OverlayStatus status) {
        super("update_app");

        this.status = status;
    }

    public OverlayStatus getStatus() {
        return status;
    }
}
