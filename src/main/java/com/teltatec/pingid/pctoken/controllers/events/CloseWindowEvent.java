/*
 * A "close_window" message that stores the layout name under the "layout_name" key and reads it
 * back from that same key.
 */
package com.teltatec.pingid.pctoken.controllers.events;

import com.teltatec.pingid.Message;

public class CloseWindowEvent extends Message {

    private static final String KEY_LAYOUT_NAME = "layout_name";

    public CloseWindowEvent(String layoutName) {
        super("close_window");

        addValue(KEY_LAYOUT_NAME, layoutName);
    }

    public String getLayoutName() {
        return getValue(KEY_LAYOUT_NAME);
    }
}
