package com.alveria.communication.beans;

/**
 * Where the device is, carried in the meta header. The desktop client knows no location
 * (PcTokenDeviceHelper.createLocationHeader returns null), so it never fills one.
 */
public class LocationHeader {
}
