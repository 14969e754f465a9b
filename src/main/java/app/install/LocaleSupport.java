/*
 * Gives a BCP 47 language tag, preferring the first locale of the system-wide configuration and
 * falling back to the JVM default locale.
 */
package app.install;

import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

import kotlin.jvm.functions.Function0;

public abstract class LocaleSupport {

    /**
     * Any Throwable from the system lookup, or a null result, falls back to Locale.getDefault().
     */
    public static String currentLanguageTag() {
        Function0 system = LocaleSupport::systemLanguageTag;
        Function0 fallback = LocaleSupport::defaultLanguageTag;

        String systemTag = null;
        try {
            systemTag = (String) system.invoke();
        } catch (Throwable ignored) {
        }

        return systemTag == null ? (String) fallback.invoke() : systemTag;
    }

    public static final String systemLanguageTag() {
        // Resources.getSystem() reflects the device settings, not any overrides applied to the
        // app's own resources.
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        if (locales.isEmpty()) {
            locales = null;
        }
        if (locales != null) {
            Locale locale = locales.get(0);
            if (locale != null) {
                return locale.toLanguageTag();
            }
        }
        return null;
    }

    public static final String defaultLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }
}
