package com.teltatec.pingid;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * App-wide watch over user-info requests, whoever sends them (Home, Settings, onboarding, and the
 * reloads that skip the per-screen limiters). Callers go on to send in every case and may be on the
 * FX thread, so the critical limit neither refuses nor waits: passing it is logged.
 */
public class RequestRateLimitingHandler {

    private static final Logger logger = LoggerFactory.getLogger(RequestRateLimitingHandler.class);

    private static final RequestRateLimitingHandler INSTANCE = new RequestRateLimitingHandler();

    private static final long CRITICAL_PERIOD_NANOS = TimeUnit.MINUTES.toNanos(1);

    /**
     * Far above what the screens send in normal use (one a minute each, plus a reload after adding
     * or removing a company).
     */
    private static final int CRITICAL_LIMIT = 10;

    private final Deque<Long> requestTimes = new ArrayDeque<>();

    private RequestRateLimitingHandler() {
    }

    public static RequestRateLimitingHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Counts this user-info request and logs an error while more than CRITICAL_LIMIT were made in
     * the last minute.
     */
    public synchronized void handleCriticalLimit() {
        long now = System.nanoTime();
        while (!requestTimes.isEmpty() && now - requestTimes.peekFirst() >= CRITICAL_PERIOD_NANOS) {
            requestTimes.pollFirst();
        }
        requestTimes.addLast(now);
        if (requestTimes.size() > CRITICAL_LIMIT) {
            logger.error("[flow=USER_INFO] {} user info requests in the last minute, critical limit is {}", requestTimes.size(), CRITICAL_LIMIT);
        }
    }
}
