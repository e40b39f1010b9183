package com.teltatec.pingid.pin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The PIN rule of the PIN screens: enough distinct digits, and no ascending or descending run.
 */
class PinValidatorTest {

    @Test
    void simplePinsAreRefused() {
        PinValidator validator = new PinValidator();
        for (String pin : new String[] {"1357", "0246", "135792"}) {
            assertTrue(validator.matchesRequirements(pin), pin);
        }
        for (String pin : new String[] {"1234", "0123", "4321", "1121", "112233", "345678"}) {
            assertFalse(validator.matchesRequirements(pin), pin);
        }
    }
}
