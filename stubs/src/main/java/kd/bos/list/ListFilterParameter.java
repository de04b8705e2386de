// Stand-in for the platform's ListFilterParameter, written from this project's calls; not the real thing.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

/** The filter a list opens with. */
public class ListFilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
