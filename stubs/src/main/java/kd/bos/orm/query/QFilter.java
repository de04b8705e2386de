// Stand-in for the platform's QFilter, written from this project's calls; not the real thing.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/** A condition on a property path; the host evaluates it on records. */
public class QFilter {
    private final String property;
    private final String cp;
    private Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The conditions joined to this one with "and", in order. */
    public List<QFilter> getNests() {
        return nests;
    }
}
