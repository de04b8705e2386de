/*
 * Lists the historical versions of key positions. setFilter narrows the list to one business
 * object when a posId parameter is passed, switches any iscurrentversion filter to select
 * non-current versions, and orders by id descending. Records opened from the list get
 * hisViewReadOnly set, and a version number column is placed first.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class KeyPositionHistoryList extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();
        // Without posId the list shows history for every record that the other filters let
        // through.
        Object posId = getView().getFormShowParameter().getCustomParam("posId");
        if(posId != null){
            QFilter filter = new QFilter("boid", "=", posId);
            qFilters.add(filter);
        }
        // 默认查看非当前版本的数据
        qFilters.forEach(qFilter -> {
            // Only an existing iscurrentversion filter is changed; none is added, so without one
            // every version passes.
            if ("iscurrentversion".equals(qFilter.getProperty())){
                qFilter.__setValue('0');
            }
        });
        // 按照id倒序加载数据
        evt.setOrderBy("id desc");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The flag is set before the base call, so it is already in the show parameters when the
        // base class runs.
        e.getParameter().getShowParameter().setCustomParam("hisViewReadOnly", Boolean.TRUE);
        super.beforeShowBill(e);
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        ListColumn hisversionCol = this.createListColumn("hisversion", ResManager
                .loadKDString("版本号", "KeyPositionHistoryList_0", "tdc-sucp-formplugin", new Object[0]));
        // Index 0 places the version column to the left of the columns the base class created.
        args.getListColumns().add(0, hisversionCol);
    }

    /**
     * The same key serves as column key, list field key and field name, so it must name a field of
     * the listed entity.
     */
    public ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setVisible(63);
        return col;
    }

}
