package com.teltatec.pingid;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every event posted on the device helper's bus: a name, named string values and one
 * optional integer argument, which stays null until it is set.
 */
public class Message {

    private final String name;
    private final Map<String, String> values = new HashMap<>();
    private Integer arg1;

    public Message(String name) {
        this.name = name;
    }

    public void addValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * Returns null when no value was added under the key.
     */
    public String getValue(String key) {
        return values.get(key);
    }

    public Integer getArg1() {
        return arg1;
    }

    public void setArg1(int arg1) {
        this.arg1 = arg1;
    }
}
