package org.alveria.util.exception;

/**
 * Checked failure of a security operation (keys, ciphers, signatures).
 */
public class AlveriaSecurityException extends Exception {

    private static final long serialVersionUID = -6315839034275601187L;

    public AlveriaSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
