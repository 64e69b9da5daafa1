package org.telvavia;

import java.util.prefs.Preferences;

/**
 * Guarda el idioma y la sensibilidad elegidos entre un inicio y otro.
 */
public class ConfigManager {

    private static final String LANGUAGE_KEY = "language";
    private static final String SENSITIVITY_KEY = "sensitivity";

    private final Preferences preferences = Preferences.userNodeForPackage(ConfigManager.class);

    // null si todavía no se eligió un idioma
    public String loadLanguage() {
        return preferences.get(LANGUAGE_KEY, null);
    }

    public void saveLanguage(String language) {
        preferences.put(LANGUAGE_KEY, language);
    }

    // 1 baja, 2 media, 3 alta; en el primer inicio, media
    public int loadSensitivity() {
        return preferences.getInt(SENSITIVITY_KEY, 2);
    }

    public void saveSensitivity(int level) {
        preferences.putInt(SENSITIVITY_KEY, level);
    }
}
