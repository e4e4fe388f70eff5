package com.renrolix.hypervibe2.utils;

import java.util.Locale;

public class ConfigurationConstants {

    /**
     * The languages the app has strings for. Every list here follows the order of LOCALES, so an
     * index into one is an index into the others.
     */
    public static class LocaleManager {

        /**
         * Only the default resources (English) ship with the app.
         */
        private static final Locale[] LOCALES = {
                Locale.ENGLISH
        };

        public static Locale[] availableLocales() {
            return LOCALES.clone();
        }

        /**
         * Language codes as Locale.getLanguage() gives them, e.g. "en".
         */
        public static String[] availableLanguagesCodes() {
            String[] codes = new String[LOCALES.length];
            for (int i = 0; i < LOCALES.length; i++) {
                codes[i] = LOCALES[i].getLanguage();
            }
            return codes;
        }

        /**
         * Each language named in itself, e.g. "English".
         */
        public static String[] availableLanguagesForDisplay() {
            String[] names = new String[LOCALES.length];
            for (int i = 0; i < LOCALES.length; i++) {
                names[i] = LOCALES[i].getDisplayLanguage(LOCALES[i]);
            }
            return names;
        }

        /**
         * Used when the device's language is not one of the available ones.
         */
        public static Locale defaultLocale() {
            return Locale.ENGLISH;
        }
    }
}
