package com.obterel.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Languages supported by the Ratio's devices.
 *
 *<p>Use {@link #parseOrUnknown(int)} to properly handle unknown language identifiers.</p>
 *
 */
public enum DcLanguage {
    English(0, "English", ".en", new Locale( "en")),
    German(1, "Deutsch", ".de", new Locale( "de")),
    Italian(2, "Italiano", ".it", new Locale( "it")),
    Spanish(3, "Español", ".es", new Locale( "es")),
    French(4, "Français", ".fr", new Locale( "fr")),
    Dutch(5, "Nederlands", ".nl", new Locale( "nl")),
    Czech(6, "Čeština", ".cs", new Locale( "cs")),
    Unknown(-1, "?", "", null);

    /**
     * Reverse mapping.
     */
    private final static HashMap<Integer, DcLanguage> map;
    /**
     * Passed to toArray so the result has the right element type.
     */
    private final static DcLanguage[] EMPTY_LANGUAGES = new DcLanguage[0];

    /**
     * Language identifier to be passed to the used data protocol.
     */
    public final int id;
    /**
     * Nice, human-understandable language name.
     */
    @NotNull
    public final String languageName;
    /**
     * Key used to download the language files for the dive computer.
     */
    @NotNull
    public final String updateKey;
    /**
     * The locale associated to this language. "Unknown" language has a null locale.
     */
    @Nullable
    public final Locale locale;

    static {
        map = new HashMap<>();
        for(DcLanguage language: values()) {
            map.put(language.id, language);
        }
    }

    /**
     * Parse the given language identifier.
     * @param id The language identifier to parse.
     * @return The language or null if not found.
     */
    @Nullable
    public static DcLanguage parse(final int id) {
        return map.get(id);
    }

    /**
     * Parse the given language identifier or throw an exception if it's invalid.
     * @param id The language identifier to parse.
     * @return The language or an exception will be thrown.
     */
    @NotNull
    public static DcLanguage parseOrFail(final int id) {
        final @Nullable DcLanguage result = DcLanguage.parse(id);
        if (result != null) {
            return result;
        }
        // Unchecked, so callers are not forced to handle it.
        throw new DcLanguageException("Invalid DC language ID = " + id);
    }

    /**
     * Parse the language identifier.
     * @param id The language identifier.
     * @return The language, or {@link #Unknown} if not found.
     */
    @NotNull
    public static DcLanguage parseOrUnknown(final int id) {
        final @Nullable DcLanguage result = DcLanguage.parse(id);
        return result != null ? result : Unknown;
    }

    /**
     * @return An array of every language that has a locale.
     */
    public static @NotNull DcLanguage[] getTranslatableValues() {
        final ArrayList<DcLanguage> result = new ArrayList<>();
        for (final DcLanguage lang : DcLanguage.values()) {
            if (lang.locale != null) {
                result.add(lang);
            }
        }
        return result.toArray(EMPTY_LANGUAGES);
    }

    /**
     * @param locale The locale to find.
     * @return The supported {@link DcLanguage} that best fits the given locale.
     */
    public static @NotNull DcLanguage getLanguageForLocale(@NotNull final Locale locale) {
        final DcLanguage[] knownLanguages = DcLanguage.getTranslatableValues();
        final ArrayList<Locale> candidates = new ArrayList<>();
        for (final DcLanguage dcLanguage : knownLanguages) {
            candidates.add(dcLanguage.locale);
        }
        final ArrayList<Locale.LanguageRange> requested = new ArrayList<>();
        // A weight of 1 is the maximum LanguageRange accepts.
        requested.add(new Locale.LanguageRange(locale.toLanguageTag(), 1));
        final Locale match = Locale.lookup(requested, candidates);
        for (final DcLanguage dcLanguage : knownLanguages) {
            // Only translatable languages are compared here, so the locale is never null. A null
            // match just compares false.
            if (dcLanguage.locale.equals(match)) {
                return dcLanguage;
            }
        }
        // Last-resort total fallback to english
        return English;
    }

    DcLanguage(final int id, final String languageName, final String updateKey, final Locale locale) {
        this.id = id;
        this.languageName = languageName;
        this.updateKey = updateKey;
        this.locale = locale;
    }

    @Override
    public String toString() {
        return languageName;
    }
}
