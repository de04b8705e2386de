/*
 * Builds the column headers and row maps for an Excel export that reports, for each submitted
 * record, whether a save or submit succeeded and why not. createExcelHeadData returns ordered
 * header objects keyed by the same strings that createExcelExportData uses as row-map keys, so the
 * two methods must be kept in step: a key added to only one of them leaves a column empty or a
 * value unused. The row builder matches each record to the operation's error infos by position,
 * turning the record's one-based seq into the zero-based data entity index that the result
 * reports.
 */
package kd.tdc.sucp.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;

public class EchelonSaveOpExcelExportService {


    /**
     * Key of the yes/no column; both methods use it, so the header lines up with the row values.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    /**
     * Key of the reason column, which carries all error messages for a record joined into one
     * cell.
     */
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";


    /**
     * Only "save" and "submit" add the two status columns; any other opKey gets just the nine data
     * columns, and a null opKey throws because equals is called on it.
     */
    public List<HRExportHeadObject> createExcelHeadData(String opKey) {
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        if (opKey.equals("save")) {
            headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可保存",
                    "EchelonSaveOpExcelExportService_0", "tdc-sucp-formplugin", new Object[0])));
            headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
                    ResManager.loadKDString("不可保存的原因", "EchelonSaveOpExcelExportService_1",
                            "tdc-sucp-formplugin", new Object[0])));
        }
        if (opKey.equals("submit")) {
            headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可提交",
                    "EchelonSaveOpExcelExportService_2", "tdc-sucp-formplugin", new Object[0])));
            headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
                    ResManager.loadKDString("不可提交的原因", "EchelonSaveOpExcelExportService_3",
                            "tdc-sucp-formplugin", new Object[0])));
        }
        // The shared columns follow the status columns in a fixed order, and that order sets the
        // column order in the exported sheet.
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "EchelonSaveOpExcelExportService_4",
                "tdc-sucp-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号",
                "EchelonSaveOpExcelExportService_5", "tdc-sucp-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织",
                "EchelonSaveOpExcelExportService_6", "tdc-sucp-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("adminorg", ResManager.loadKDString("部门",
                "EchelonSaveOpExcelExportService_7", "tdc-sucp-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("target", ResManager.loadKDString("关键岗位",
                "EchelonSaveOpExcelExportService_11", "tdc-sucp-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("isSuccessor", ResManager.loadKDString("是否为继任候选人",
                "EchelonSaveOpExcelExportService_12", "tdc-sucp-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("referrerName", ResManager.loadKDString("推荐人姓名",
                "EchelonSaveOpExcelExportService_13", "tdc-sucp-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("referrerNumber", ResManager.loadKDString("推荐人工号",
                "EchelonSaveOpExcelExportService_14", "tdc-sucp-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("referDate", ResManager.loadKDString("推荐日期",
                "EchelonSaveOpExcelExportService_15", "tdc-sucp-formplugin", new Object[0])));
        return headDataList;
    }

    /**
     * @param bills         请求数据
     * @param operationResult api执行结果对象
     * @return 执行结果对导出结果中的映射
     */
    public List<Map<String, Object>> createExcelExportData(DynamicObjectCollection bills, OperationResult operationResult) {
        List<Map<String, Object>> exportData;
        // A null or empty collection returns before operationResult is read, so no lookup is done
        // for an empty export.
        if (bills == null || bills.isEmpty()) {
            return new ArrayList<>();
        }
        List<IOperateInfo> validateErrors = operationResult.getAllErrorOrValidateInfo();
        // Every entry is cast to OperateErrorInfo so that its data entity index can be read in the
        // next step.
        List<OperateErrorInfo> errors = validateErrors.stream().map(info -> (OperateErrorInfo) info).collect(Collectors.toList());
        // Groups messages by data entity index; when one record has several errors, the merge
        // function joins them with the platform line separator, so index 0 with "A" and "B"
        // becomes "A", a line break, then "B" in one cell.
        Map<Integer, String> errorInfo = errors.stream().collect(Collectors.toMap(OperateInfo::getDataEntityIndex, IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        exportData = new ArrayList<>(bills.size());
        Map<String, Object> excelRowData;
        for (DynamicObject dy : bills) {
            excelRowData = new HashMap<>(16);
            // seq is one-based while the error index is zero-based: a row with seq 3 is looked up
            // at index 2.
            int dataEntityIndex = dy.getInt("seq") - 1;
            String errorMessage = errorInfo.get(dataEntityIndex);
            // A record counts as operable only when no message was found for its index; a null or
            // empty message yields "是".
            excelRowData.put(EXCEL_IS_OPERABLE, (HRStringUtils.isNotEmpty(errorMessage) ? ResManager.loadKDString("否",
                    "EchelonSaveOpExcelExportService_16", "tdc-sucp-formplugin", new Object[0]) : ResManager
                    .loadKDString("是", "EchelonSaveOpExcelExportService_17", "tdc-sucp-formplugin", new Object[0])));
            // Stays null when there was no error, which leaves the reason cell blank.
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);

            excelRowData.put("name", dy.getString("employee.name"));
            excelRowData.put("number", dy.getString("employee.empnumber"));
            excelRowData.put("org", dy.getString("talentfile.org.name"));
            excelRowData.put("adminorg", dy.getString("talentfile.affiliateadminorg.name"));
            excelRowData.put("target", dy.getString("target.name"));
            // iscandidate is compared with the string "1"; any other value, including null, shows
            // "否". This reuses the resource keys of the operable column.
            excelRowData.put("isSuccessor", "1".equals(dy.getString("iscandidate")) ? ResManager.loadKDString("是",
                    "EchelonSaveOpExcelExportService_17", "tdc-sucp-formplugin", new Object[0]) : ResManager.loadKDString("否",
                    "EchelonSaveOpExcelExportService_16", "tdc-sucp-formplugin", new Object[0]));
            excelRowData.put("referrerName", dy.getString("cadidate.referrer.name"));
            // These two values are put as the raw property objects rather than strings, so each
            // cell gets whatever type the property holds.
            excelRowData.put("referrerNumber", dy.get("cadidate.referrer.number"));
            excelRowData.put("referDate", dy.get("cadidate.createtime"));
            exportData.add(excelRowData);
        }
        return exportData;
    }

}
