/*
 * An "install_and_relaunch" message whose accept flag lives in a final field set at construction,
 * not among the message's stored values.
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class InstallAndRelaunchEvent extends Message {

    private final boolean accept;

    public InstallAndRelaunchEvent(boolean accept) {
        super("install_and_relaunch");
        this.accept = accept;
    }

    public boolean isAccept() {
        return this.accept;
    }
}
