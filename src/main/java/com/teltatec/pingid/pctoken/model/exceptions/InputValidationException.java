/*
 * Checked error that carries a validation message and extends Throwable directly.
 */
package com.teltatec.pingid.pctoken.model.exceptions;

public class InputValidationException extends Throwable {

    public InputValidationException(String message) {
        super(message);
    }
}
