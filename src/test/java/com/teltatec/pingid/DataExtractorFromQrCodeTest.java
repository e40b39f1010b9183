/*
 * Checks the activation-code rule through validateActivationCodeFormat and
 * getDataCenterFromActivationCode. A code of 12 digits maps to US whatever its first digit, and
 * one of 13 digits maps by its first digit, 1 to US and 2 to EU. Every rejected input gives false
 * from the format check and null as the data center.
 */
package com.teltatec.pingid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The pairing-code rule: 12 digits are US; 13 digits name the data center by the first digit.
 */
class DataExtractorFromQrCodeTest {

    @Test
    void validCodesPickTheirDataCenter() {
        assertEquals(DataCenter.US, DataExtractorFromQrCode.getDataCenterFromActivationCode("912345678901"));
        assertEquals(DataCenter.US, DataExtractorFromQrCode.getDataCenterFromActivationCode("1123456789012"));
        assertEquals(DataCenter.EU, DataExtractorFromQrCode.getDataCenterFromActivationCode("2123456789012"));
        assertTrue(DataExtractorFromQrCode.validateActivationCodeFormat("2123456789012"));
    }

    @Test
    void otherInputIsRejected() {
        // Each entry breaks one rule: null, empty, 11 and 14 digits, a 13-digit code starting with
        // 3, a letter, and spaces, which the pairing field strips but these methods do not.
        for (String code : new String[] {null, "", "12345678901", "12345678901234", "3123456789012", "12345678901a", "1234 5678 9012"}) {
            assertFalse(DataExtractorFromQrCode.validateActivationCodeFormat(code), String.valueOf(code));
            assertNull(DataExtractorFromQrCode.getDataCenterFromActivationCode(code), String.valueOf(code));
        }
    }
}
