/*
 * Before the save transaction, creates a new-position record for each enabled new-position entry
 * row that has none yet. Each such row is paired with a history row that also has none, matched by
 * equal creation time and creator. Each record is saved at once, and the save result is written
 * into both the entry row and the history row so that the two stay linked. Finally, the
 * multi-select field is rebuilt from every enabled entry row that now has a record.
 */
package kd.tdc.sucp.opplugin.web.keyposition;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 关键岗位保存：表单为新增的拟增设岗位只生成了启用的分录行（带清单行的创建时间和创建人），
 * 此处按清单行创建拟增设岗位，关联到分录行和清单行，并据此写入拟增设岗位多选字段
 */
public class KeyPositionSaveOp extends AbstractOperationServicePlugIn {
    private static final String ADD_POSITION = "sucp_addnewpos";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject keyPosition : e.getDataEntities()) {
            // History rows that have no record yet; each one can be paired with at most one entry
            // row.
            List<DynamicObject> newHisRows = keyPosition.getDynamicObjectCollection("addposhistoryentry").stream()
                    .filter(row -> row.getLong("addposhistory.id") == 0L).collect(Collectors.toList());
            for (DynamicObject entryRow : keyPosition.getDynamicObjectCollection("addposentryentity")) {
                // Skips rows that already have a record and rows whose status is not 1.
                if (entryRow.getLong("addpos.id") != 0L || !"1".equals(entryRow.getString("addposstatus"))) {
                    continue;
                }
                // Takes the first unused history row whose time equals the entry's creation time
                // and whose creator is the same; Objects.equals also pairs two null dates.
                DynamicObject hisRow = newHisRows.stream()
                        .filter(row -> Objects.equals(row.getDate("addposhistorytime"), entryRow.getDate("addposcreatetime"))
                                && row.getLong("addposhistorycreator.id") == entryRow.getLong("addposcreator.id"))
                        .findFirst().orElse(null);
                if (hisRow == null) {
                    // An entry row with no matching history row gets no record and is left out of
                    // muladdpos.
                    continue;
                }
                // Removed before the record is created, so a second entry row with the same time
                // and creator takes the next history row instead of this one.
                newHisRows.remove(hisRow);
                Object addPosId = createAddPos(hisRow);
                entryRow.set("addpos", addPosId);
                hisRow.set("addposhistory", addPosId);
            }
            // Rebuilt from scratch, so disabled rows and rows still without a record drop out of
            // the field.
            keyPosition.set("muladdpos", keyPosition.getDynamicObjectCollection("addposentryentity").stream()
                    .filter(row -> "1".equals(row.getString("addposstatus")) && row.getLong("addpos.id") != 0L)
                    .map(row -> row.getLong("addpos.id")).toArray());
        }
    }

    private Object createAddPos(DynamicObject hisRow) {
        DynamicObject addPos = BusinessDataServiceHelper.newDynamicObject(ADD_POSITION);
        // Copies the number, name, org, add time, type and job held on the history row; the record
        // is always created enabled.
        addPos.set("number", hisRow.getString("addposnumber"));
        addPos.set("name", hisRow.get("addposname"));
        addPos.set("adminorg", hisRow.getLong("addposadminorg.id"));
        addPos.set("addtime", hisRow.getDate("addpostime"));
        addPos.set("postype", hisRow.getLong("addpostype.id"));
        addPos.set("job", hisRow.getLong("addposjob.id"));
        addPos.set("enable", "1");
        // Saved in its own call, before the key position itself, and the first element of the
        // result is the value both rows are linked with.
        return SaveServiceHelper.save(new DynamicObject[]{addPos})[0];
    }
}
