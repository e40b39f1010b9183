/*
 * Logs every uncaught throwable and then passes it to the handler that was the default before this
 * one, so the platform's usual reporting still happens. The nested callback logs the outcome of a
 * server response under the APP_FAILED flow tag. The stack-trace helper turns a throwable into a
 * string.
 */
package com.teltatec.pingid.pctoken;

import com.alveria.communication.beans.BaseResponse;
import com.teltatec.pingid.communication.BaseCommunicationCallback;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private final static Logger logger = LoggerFactory.getLogger(AppUncaughtExceptionHandler.class);
    /**
     * The handler that was installed before this one. It may be null, in which case an uncaught
     * throwable is only logged.
     */
    final private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    public AppUncaughtExceptionHandler(final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler)
    {
        this.defaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        logger.error("UncaughtException catched.", e);
        // Forwarding after logging keeps the earlier handler's behaviour, such as printing to
        // standard error, in addition to the log entry.
        if (defaultUncaughtExceptionHandler != null) {
            defaultUncaughtExceptionHandler.uncaughtException(thread, e);
        }
    }

    /**
     * Prints the trace into an in-memory writer and returns its text. Returns null if printing
     * throws. The writer is closed in the finally block either way.
     */
    private String getStackTraceAsString(final Throwable e)
    {
        String stackTrace = null;
        PrintWriter printWriter = null;
        try {
            final StringWriter stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            printWriter.flush();
            stackTrace = stringWriter.toString();
        }
        catch (final Throwable throwable) {
            logger.error("StackTrace NOT printed to string", throwable);
        }
        finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
        return stackTrace;
    }

    /**
     * Logs the result of a call that returns a BaseResponse. Transport failures and exceptions are
     * logged as failed, and the server's own status is checked in handleSuccess.
     */
    private class UncaughtExceptionCallback extends BaseCommunicationCallback<BaseResponse>
    {
        public UncaughtExceptionCallback()
        {
            super(null, null, "MainApp");
        }

        @Override
        public void onFailure(final int statusCode)
        {
            logger.error("[flow=APP_FAILED] [result=failed] Response handling failed");
        }

        @Override
        public void onException(final Throwable throwable)
        {
            logger.error(String.format("[flow=APP_FAILED] [result=failed] [eMsg=%s] Response handling failed", throwable.getMessage()), throwable);
        }

        @Override
        protected void handleSuccess(final BaseResponse response)
        {
            // A response status of 0 counts as success. Any other value logs the server's error
            // description.
            if (response.getResponseStatus() != 0) {
                logger.error(String.format("[flow=APP_FAILED] [result=failed] Error from server [errorDescription=%s]", response.getErrorDescription()));
            }
            else {
                logger.info("[flow=APP_FAILED] [result=success]");
            }
        }
    }
}
