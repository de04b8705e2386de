// Part of the stand-in host (not the platform): the HR import framework's run over rows given as JSON.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * One import of an entity's rows, each {"<entity>": {field: value, ...}} with a base data cell as
 * {"id": ...} and a multilingual one as {"zh_CN": ...}. The plugin's hooks run in order; then the
 * validator of each slot (unless its role is IGNORE) writes row errors to the log; the rows without
 * errors become new records of the entity (with the form's defaults), each submitted on its own through the
 * operation beforeCallOperation names for the entity (else save). Prints each row error and what was saved.
 */
public final class Import {
    private static final String SHEET = "sheet1";

    private Import() {
    }

    public static ImportLog run(String entity, HRImportPlugin plugin, JSONArray rows) {
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            bills.add(new ImportBillData(SHEET, i + 1, i + 1, rows.getJSONObject(i)));
        }
        plugin.beforeQueryRefBd(new BeforeQueryRefBdEventArgs());
        plugin.afterQueryRefBd(new AfterQueryRefBdEventArgs());
        BeforeInitValidatorEventArgs validators = new BeforeInitValidatorEventArgs();
        plugin.beforeInitValidator(validators);
        ImportLog log = new ImportLog();
        try {
            for (ValidatorEnum slot : ValidatorEnum.values()) {
                AbstractValidateHandler handler = validators.getValidators().get(slot);
                if (handler != null && handler.setValidatorRole() != ValidatorOrderEnum.IGNORE) {
                    handler.validate(bills, log);
                }
            }
        } catch (KDBizException e) {
            print("[error] " + e.getMessage());
            return log;
        }
        List<ImportBillData> passed = bills.stream().filter(b -> log.getRowLogs().stream()
                .noneMatch(l -> l.getStartIndex() <= b.getEndIndex() && b.getStartIndex() <= l.getEndIndex())).toList();
        BeforeCallOperationEventArgs operation = new BeforeCallOperationEventArgs();
        plugin.beforeCallOperation(operation);
        List<Object> saved = new ArrayList<>();
        for (ImportBillData bill : passed) {
            // Each row goes through the operation on its own: a row it refuses keeps its error, the others are saved.
            OperationResult result = OperationServiceHelper.executeOperate(operation.getSubmitOPs().getOrDefault(entity, "save"),
                    entity, new DynamicObject[]{record(entity, bill.getData().getJSONObject(entity))}, null);
            result.getAllErrorOrValidateInfo().forEach(info -> log.writeRowLog(
                    new ImportRowErrorLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), info.getMessage(), log)));
            saved.addAll(result.getSuccessPkIds());
        }
        log.getRowLogs().forEach(l -> print("[error] " + l.getSheetName() + " row " + l.getStartIndex() + ": " + l.getMessage()));
        saved.forEach(id -> print("[success] saved " + entity + " " + id));
        return log;
    }

    /** A new record of the entity from a row's cells. */
    private static DynamicObject record(String entity, JSONObject cells) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        Meta meta = Meta.form(entity);
        if (meta != null) {
            meta.defaults.forEach(record::set);
        }
        for (Map.Entry<String, Object> cell : cells.entrySet()) {
            Object value = cell.getValue();
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                value = object.containsKey("id") ? object.get("id") : object.get(Lang.get().getLocale().toString());
            }
            record.set(cell.getKey(), value);
        }
        return record;
    }

    private static void print(String line) {
        Session.get().output.add(line);
    }
}
