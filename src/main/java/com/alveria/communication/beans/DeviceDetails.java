package com.alveria.communication.beans;

import java.io.Serializable;

/**
 * The "device_details" object of a session info answer. This client reads none of its fields, so
 * Gson fills nothing here.
 */
public class DeviceDetails implements Serializable {
}
