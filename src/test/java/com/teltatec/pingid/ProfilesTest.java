/*
 * Checks PreferenceManager's static profile-name checks. validateInputs rejects each bad name with
 * a non-blank message the screens can show. validateDublicateProfileName rejects a name that
 * matches, ignoring case, either the current profile or one already in the stored list.
 */
package com.teltatec.pingid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltatec.pingid.pctoken.model.exceptions.InputValidationException;

import org.junit.jupiter.api.Test;

/**
 * The profile name rules of the add-profile and settings screens.
 */
class ProfilesTest {

    @Test
    void profileNamesAreValidatedWithAMessageForTheUser() throws Throwable {
        PreferenceManager pm = TestPreferences.reset();
        pm.addProfileToList("Work");
        // Rejected here: empty, a slash, a dot, a space and 21 characters; "Team-2_b" below
        // passes, so hyphens, digits and underscores are allowed.
        for (String name : new String[] {"", "a/b", "a.b", "my profile", "x".repeat(21)}) {
            InputValidationException e = assertThrows(InputValidationException.class, () -> PreferenceManager.validateInputs(name), name);
            assertFalse(e.getMessage().isBlank());
        }
        PreferenceManager.validateInputs("Team-2_b");
        assertThrows(InputValidationException.class, () -> PreferenceManager.validateDublicateProfileName("Default", "default"));
        assertThrows(InputValidationException.class, () -> PreferenceManager.validateDublicateProfileName("Default", "WORK"));
        PreferenceManager.validateDublicateProfileName("Default", "Home");
    }
}
