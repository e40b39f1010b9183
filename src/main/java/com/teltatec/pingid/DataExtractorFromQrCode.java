package com.teltatec.pingid;

/**
 * Reads a pairing code (spaces already removed): 12 or 13 digits. A 12-digit code belongs to
 * {@link DataCenter#US}; in a 13-digit code the first digit names the data center, '1' for US and
 * '2' for EU. Both methods accept null and any text.
 */
public final class DataExtractorFromQrCode {

    private DataExtractorFromQrCode() {
    }

    public static boolean validateActivationCodeFormat(String activationCode) {
        return getDataCenterFromActivationCode(activationCode) != null;
    }

    /**
     * Returns null when the code is not a valid pairing code.
     */
    public static DataCenter getDataCenterFromActivationCode(String activationCode) {
        if (activationCode == null || !activationCode.matches("\\d{12,13}")) {
            return null;
        }
        if (activationCode.length() == 12) {
            return DataCenter.US;
        }
        switch (activationCode.charAt(0)) {
            case '1':
                return DataCenter.US;
            case '2':
                return DataCenter.EU;
            default:
                return null;
        }
    }
}
