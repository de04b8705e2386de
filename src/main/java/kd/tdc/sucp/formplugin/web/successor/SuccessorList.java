/*
 * Customizes a successor list. Rows are filtered by business-unit permission on the target
 * position's organization, and the target position picker in the filter panel is narrowed the same
 * way. The company service year column is shown rounded up to one decimal. Both filters hand the
 * form's permission app id to BuPermCtrlFormService, which does the actual restriction.
 */
package kd.tdc.sucp.formplugin.web.successor;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.sucp.business.application.formservice.BuPermCtrlFormService;

public final class SuccessorList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BuPermCtrlFormService buPermCtrlFormService = new BuPermCtrlFormService();
        buPermCtrlFormService.setBuFilter(e, "entryentity.targetpos.org", this.getView().getFormShowParameter().getCheckRightAppId());

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        //筛选条件中的目标岗位
        if ("targetpos.name".equals(args.getFieldName())) {
            // Other filter fields reach this handler too but keep the default picker.
            BuPermCtrlFormService buPermCtrlFormService = new BuPermCtrlFormService();
            buPermCtrlFormService.setContainerKeyPositionF7Filter(args, this.getView().getFormShowParameter().getCheckRightAppId());
        }
    }

    @Override
    public void packageData(final PackageDataEvent eve) {
        ColumnDesc source = (ColumnDesc) eve.getSource();
        String fieldKey = source.getFieldKey();
        // Only this column is reformatted; every other column keeps its default display.
        if ("perserlen.comserviceyear".equals(fieldKey)) {
            String entservicelen = eve.getRowData().getString("perserlen.comserviceyear");
            if (HRStringUtils.isEmpty(entservicelen)) {
                return;
            }
            // Rounds up to one decimal, then drops trailing zeros: "3.41" gives "3.5", "2.00" gives
            // "2" and "10.00" gives "10". An empty value returned above, so that cell keeps its
            // default text.
            eve.setFormatValue(new BigDecimal(entservicelen).setScale(1, RoundingMode.UP).stripTrailingZeros().toPlainString());
        }
    }

}
