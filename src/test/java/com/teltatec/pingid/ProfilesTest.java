package com.teltatec.pingid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.pingid.pctoken.PcTokenConfiguration;
import com.teltatec.pingid.pctoken.PcTokenPreferences;
import com.teltatec.pingid.pctoken.PcTokenSingleton;
import com.teltatec.pingid.pctoken.PreferenceRole;
import com.teltatec.pingid.pctoken.model.exceptions.InputValidationException;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Profiles as the add-profile, settings and profile-list screens drive them.
 */
class ProfilesTest {

    private static PreferenceManager switchTo(String profile) {
        PcTokenSingleton.INSTANCE.init(false, profile);
        return PcTokenSingleton.INSTANCE.getPreferenceManager();
    }

    @Test
    void firstProfileMovesTheSettingsIntoDefaultThenSwitchRenameDelete() throws Throwable {
        PreferenceManager pm = TestPreferences.reset();
        pm.setDeviceID("device-1");
        pm.setActivationStatusActive();
        assertFalse(pm.isProfileMode());

        // AddProfileController.doCreate for the first profile
        PreferenceManager.validateInputs("Work");
        PreferenceManager.validateDublicateProfileName("Default", "Work");
        pm.migrateExistingPrefsToProfile(null, "Default");
        pm.setProfileMode();
        pm.addProfileToList("Work");
        pm.setCurrentProfile("Work");

        // MainApp.isProfile reads "curpr" from the profile-less node
        assertEquals("Work", new PcTokenPreferences(new PcTokenConfiguration(), PreferenceRole.USER, false, null).getEntry("curpr", null));
        assertEquals(Set.of("Default", "Work"), pm.getProfiles());
        assertNull(switchTo(null).getDeviceID());
        pm = switchTo("Default");
        assertTrue(pm.isProfileMode());
        assertEquals("device-1", pm.getDeviceID());
        assertTrue(pm.appStatusActive());
        pm = switchTo("Work");
        assertNull(pm.getDeviceID());
        pm.setDeviceID("device-2");

        // SettingsController.onChangeProfileNameButtonClicked
        PreferenceManager.validateDublicateProfileName("Work", "Home");
        pm.editProfile("Work", "Home");
        pm.setCurrentProfile("Home");
        assertEquals(Set.of("Default", "Home"), pm.getProfiles());
        assertEquals("device-2", switchTo("Home").getDeviceID());
        assertNull(switchTo("Work").getDeviceID());

        // SettingsController.onProfileButtonPush removes the current profile
        pm = switchTo("Home");
        pm.removeProfile("Home");
        assertEquals(Set.of("Default"), pm.getProfiles());
        assertEquals("Default", pm.getCurrentProfile());
        assertNull(switchTo("Home").getDeviceID());
    }

    @Test
    void profileNamesAreValidatedWithAMessageForTheUser() throws Throwable {
        PreferenceManager pm = TestPreferences.reset();
        pm.addProfileToList("Work");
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
