/*
 * Checks that LanguageLoader resolves every UI key in each shipped language, and that an unknown
 * language still loads. A missing key shows up as the key wrapped in [! and !], which is what the
 * assertions look for.
 */
package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LanguageLoaderTest {

    static final String[] KEYS = {"advanced_config_mnu", "automatic_calibration_mnu", "manual_calibration_mnu",
            "sensitivity_mnu", "language_mnu", "quit_mnu", "alta_mnu", "media_mnu", "baja_mnu", "no_divece_title",
            "no_divece_message", "app_tooltip", "calibration_title", "cancel_calib", "calibration_manual_izq_sup",
            "calibration_manual_der_sup", "calibration_manual_der_inf", "calibration_manual_izq_inf"};

    @Test
    void everyLanguageAnswersEveryKeyWithItsOwnText() {
        Set<String> quitTexts = new HashSet<>();
        for (String language : new String[] {"es", "en", "pt", "ar"}) {
            LanguageLoader loader = new LanguageLoader(language);
            for (String key : KEYS) {
                assertNotEquals("[!" + key + "!]", loader.get(key), language + " " + key);
            }
            quitTexts.add(loader.get("quit_mnu"));
        }
        // Four languages must give four different quit labels, so no bundle repeats another's
        // text.
        assertEquals(4, quitTexts.size());
    }

    @Test
    void aLanguageWithoutBundleStillLoads() {
        // fr has no bundle of its own, yet quit_mnu must still resolve to a real text.
        assertNotEquals("[!quit_mnu!]", new LanguageLoader("fr").get("quit_mnu"));
    }
}
