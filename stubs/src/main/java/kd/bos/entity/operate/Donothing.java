// Stand-in for the platform's Donothing, written from this project's calls; not the real thing.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private final ListSelectedRow listFocusRow;

    public Donothing(String operateKey, OperateOption option, ListSelectedRowCollection selected, ListSelectedRow focus) {
        super(operateKey, option, selected);
        this.listFocusRow = focus;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}
