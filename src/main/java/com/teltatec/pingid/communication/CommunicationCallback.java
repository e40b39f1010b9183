package com.teltatec.pingid.communication;

import com.alveria.communication.beans.Response;

/**
 * The outcome of one asynchronous call is reported through one of these four methods.
 */
public interface CommunicationCallback<T extends Response> {

    /**
     * Called when an asynchronous call completes successfully.
     */
    void onSuccess(T response);
    /**
     * Called when an asynchronous call fails to complete normally.
     */
    void onFailure(int errorCode);

    /**
     * Called when an exception is thrown during the call.
     */
    void onException(Throwable error);
    /**
     * Called when an asynchronous call is canceled.
     */
    void onCanceled();

}
