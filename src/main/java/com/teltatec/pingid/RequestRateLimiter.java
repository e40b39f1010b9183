package com.teltatec.pingid;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets one owner (a screen) send at most one user-info request a minute. Each owner has its own
 * instance, so the screens do not hold each other back.
 */
public class RequestRateLimiter {

    private static final Logger logger = LoggerFactory.getLogger(RequestRateLimiter.class);

    private static final long USER_INFO_REQUEST_LIMIT_PERIOD_NANOS = TimeUnit.MINUTES.toNanos(1);

    private final String ownerName;

    private boolean userInfoRequested = false;
    private long lastUserInfoRequest;

    public RequestRateLimiter(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * True for the first call and for a call a minute or more after the last one that returned
     * true; a true answer counts as a request sent at that moment.
     */
    public synchronized boolean canSendUserInfoRequest() {
        long now = System.nanoTime();
        if (userInfoRequested && now - lastUserInfoRequest < USER_INFO_REQUEST_LIMIT_PERIOD_NANOS) {
            logger.info("[owner={}] User info was requested less than a minute ago, request skipped", ownerName);
            return false;
        }
        userInfoRequested = true;
        lastUserInfoRequest = now;
        return true;
    }
}
