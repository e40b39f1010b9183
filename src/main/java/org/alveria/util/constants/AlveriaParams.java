package org.alveria.util.constants;

/**
 * Enumerations shared by the device and onboarding code.
 */
public final class AlveriaParams {

    private AlveriaParams() {
    }

    /**
     * Kind of network the device reports in its meta header. A desktop reports NETWORK_OTHER.
     */
    public enum NetworkType {
        NETWORK_OTHER
    }

    /**
     * Form the server asks for at the end of onboarding. This client shows no such form and names
     * none; the type is only logged.
     */
    public enum OnboardingFormType {
        ;

        /**
         * The type whose name matches, ignoring case; null for null or an unknown name.
         */
        public static OnboardingFormType getOnboardingFormType(String name) {
            for (OnboardingFormType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }
}
