// Stand-in for the platform's Lang, written from this project's calls; not the real thing.
package kd.bos.lang;

import java.util.Locale;

/** The language of the current request; the stand-in runs in Simplified Chinese. */
public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang get() {
        return zh_CN;
    }

    public Locale getLocale() {
        return locale;
    }
}
