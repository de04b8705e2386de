// Stand-in for the platform's LocaleString, written from this project's calls; not the real thing.
package kd.bos.dataentity.entity;

/** A multilingual text; the stand-in keeps one language. */
public class LocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
