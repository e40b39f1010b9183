package com.teltatec.pingid;

/**
 * Two values read through public fields, such as an HTTP status and a response body.
 */
public class Pair<F, S> {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
