package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

// The build points java.util.prefs.userRoot at target/prefs, away from the user's preferences.
class ConfigManagerTest {

    @Test
    void languageAndSensitivitySurviveARestart() {
        ConfigManager first = new ConfigManager();
        first.saveLanguage("pt");
        first.saveSensitivity(3);

        ConfigManager afterRestart = new ConfigManager();
        assertEquals("pt", afterRestart.loadLanguage());
        assertEquals(3, afterRestart.loadSensitivity());
    }
}
