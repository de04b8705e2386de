// Stand-in for the HR base's HRDataBaseList, written from this project's calls; not the real thing.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/** List of HR base data; on versioned data (iscurrentversion) it shows the current versions. */
public class HRDataBaseList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (getModel().getDataEntityType().getField("iscurrentversion") != null) {
            e.getQFilters().add(new QFilter("iscurrentversion", "=", "1"));
        }
    }
}
