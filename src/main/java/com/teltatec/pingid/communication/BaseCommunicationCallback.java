/*
 * Screens each successful server response for two status codes before handing it to a subclass,
 * and drops its references to the preference store, device helper and owner once a call finishes.
 * onSuccess keeps a persisted counter of security-header failures. Each -16 status increments the
 * counter and any other status resets it. Once the stored count exceeds three, a
 * SecurityHeaderFailed event carrying owner is sent.
 */
package com.teltatec.pingid.communication;

import com.alveria.communication.beans.BaseResponse;
import com.teltatec.pingid.DeviceHelper;
import com.teltatec.pingid.PreferenceManager;
import com.teltatec.pingid.pctoken.controllers.events.SecurityHeaderFailed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCommunicationCallback<T extends BaseResponse> implements CommunicationCallback<T> {

    private static final Logger logger = LoggerFactory.getLogger(BaseCommunicationCallback.class);

    private PreferenceManager preferenceManager;
    private DeviceHelper deviceHelper;
    private String owner;

    public BaseCommunicationCallback(PreferenceManager preferenceManager, DeviceHelper deviceHelper, String owner)
    {
        this.preferenceManager = preferenceManager;
        this.deviceHelper = deviceHelper;
        this.owner = owner;
    }

    @Override
    public void onSuccess(T baseResponse) {

        // Both checks are skipped when either helper is null, as happens after an earlier
        // completion cleared the fields. In that case the response goes straight to handleSuccess.
        if(preferenceManager != null && deviceHelper != null){

            // -16: invalid security header
            if(-16 == baseResponse.getResponseStatus())
            {
                preferenceManager.increamentSecurityHeaderFailedCounter();
                // The event fires only when the stored count is above three, for example on the
                // fourth -16 in a row after a reset to zero. It fires again on every further -16
                // until another status resets the counter.
                if (preferenceManager.getSecurityHeaderFailedCounter() > 3) {
                    deviceHelper.sendMessage(new SecurityHeaderFailed(owner));
                }
            }
            else
            {
                preferenceManager.resetSecurityHeaderFailedCounter();
            }

            // -21: device deactivated
            if (-21 == baseResponse.getResponseStatus())
            {
                logger.info("Device deactivated!");
                deviceHelper.deactivateDevice(false);
                // Returning here skips handleSuccess, so a subclass never sees a deactivation
                // response while both helpers are present.
                return;
            }
        }

        handleSuccess(baseResponse);

        preferenceManager = null;
        deviceHelper = null;
        owner = null;
    }

    protected abstract void handleSuccess(T baseResponse);

    @Override
    public void onCanceled() {
        preferenceManager = null;
        deviceHelper = null;
        owner = null;
    }

    @Override
    public void onException(Throwable error) {
        preferenceManager = null;
        deviceHelper = null;
        owner = null;
    }

    @Override
    public void onFailure(int errorCode) {
        preferenceManager = null;
        deviceHelper = null;
        owner = null;
    }
}
