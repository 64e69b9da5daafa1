package org.telvavia;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LanguageLoader {

    private ResourceBundle bundle;

    // El prefijo estándar para los archivos de idioma.
    private static final String BUNDLE_BASE_NAME = "strings.strings";

    /**
     * Constructor que inicializa y carga el paquete de idioma.
     * Intenta cargar el paquete de recursos para el código de idioma solicitado (e.g., "es", "en").
     * Si no se encuentra, intenta cargar el paquete para el locale predeterminado del sistema.
     * Si esto falla, cargará el paquete para el idioma por defecto del bundle (el archivo base).
     *
     * @param language El código de idioma deseado (e.g., "es", "en", "fr").
     */
    public LanguageLoader(String language) {
        try {
            // Intento 1: Cargar el paquete usando el código de idioma solicitado (e.g., "es")
            Locale requestedLocale = new Locale(language);
            // "strings.strings" resolves to strings/strings_<lang>.properties on the classpath.
            // getBundle already falls back to the default locale and then the base bundle, so it
            // throws only when none of those exist.
            bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, requestedLocale);
            System.out.println("✅ Idioma cargado exitosamente: " + language);

        } catch (MissingResourceException e) {
            System.err.println("⚠️ Advertencia: Paquete de idioma para '" + language + "' no encontrado.");

            // Intento 2: Cargar el paquete del idioma por defecto del sistema
            System.out.println("🔄 Intentando cargar idioma del sistema: " + getSystemLanguage());
            try {
                // Si el paquete solicitado no existe, intentará con el Locale por defecto
                bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, Locale.getDefault());

            } catch (MissingResourceException ex) {
                // Intento 3 (Fallback final): Cargar el paquete base (sin extensión, e.g., strings.properties)
                System.err.println("🛑 Error: No se encontró ni el idioma del sistema. Cargando el paquete por defecto.");
                // An exception from this last attempt leaves the constructor.
                bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME);
            }
        }
    }

    /**
     * Obtiene el valor traducido para una clave.
     * @param key La clave de la string (ej. "titulo").
     * @return El valor de la string, o la clave marcada si no se encuentra (ej. [!titulo!]).
     */
    public String get(String key) {
        try {
            // A null key throws NullPointerException, which is not caught.
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return "[!" + key + "!]";
        }
    }
    
    public static String getSystemLanguage() {
        // Obtiene el idioma del locale predeterminado del sistema (e.g., "es", "en")
        return Locale.getDefault().getLanguage();
    }
}
