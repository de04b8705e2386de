// Stand-in for the platform's LocaleString, written from this project's calls; not the real thing.
package kd.bos.dataentity.entity;

import java.io.Serializable;

/** A multilingual text; the stand-in keeps one language. */
public class LocaleString implements Serializable {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
