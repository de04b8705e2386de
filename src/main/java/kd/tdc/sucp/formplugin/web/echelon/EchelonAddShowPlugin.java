/*
 * Adds employees, chosen as talent files, to the succession echelon of a key position. It runs
 * either from an echelon (one target and readiness passed in) or from a talent pool (files passed
 * in, target and readiness picked per row). beforeBindData copies the opening parameters into the
 * page cache, and later handlers read source, target and ready from there. Picking files rebuilds
 * the entry grid. Save or submit builds one nominate bill per row and sends them through
 * EchelonApplicationService, first with isopcancel "1". When some rows fail validation, the
 * passing bills are cached, a confirm page opens, and closedCallBack reruns the operation on them
 * with isopcancel "0".
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.sucp.common.enums.NominateStatusEnum;
import kd.tdc.sucp.common.enums.SourceTypeEnum;
import kd.tdc.sucp.common.util.CommonUtil;
import kd.tdc.sucp.formplugin.web.formservice.EchelonSaveOpExcelExportService;
import kd.tdc.tdcs.bussiness.application.service.PermissionApplicationService;
import kd.tdc.tdcs.bussiness.infrastructure.utils.ConfirmPageUtil;

/**
 *
 * 功能描述:梯队中的添加
 *
 */
public final class EchelonAddShowPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, ClickListener, BeforeF7SelectListener {

    /**
     * Written to only when a confirmed save or submit fails in closedCallBack, so the validation
     * details stay in the log.
     */
    private static final Log LOG = LogFactory.getLog(EchelonAddShowPlugin.class);

    /**
     * Operation key that opens the talent file F7 instead of saving anything.
     */
    private static final String BATCH_ADD = "batchadd";
    /**
     * Multi-select talent file field; its selection is what the entry grid is rebuilt from.
     */
    private static final String TALENT_FILE_BASE_DATA = "talentfilebasedata";
    /**
     * Page cache key for the Base64-serialized bills that passed save validation; dealSaveOp
     * writes it and closedCallBack reads it after the user confirms.
     */
    private static final String CAN_SAVE_DYNAMIC = "can_save_dynamic";
    /**
     * Same as the save key, but for bills that passed submit validation.
     */
    private static final String CAN_SUBMIT_DYNAMIC = "can_submit_dynamic";
    /**
     * Field key used on entry rows, on candidate query results and as the source of the bill's
     * nominateop value.
     */
    private static final String RECOMMAND_OP = "recommandop";

    /**
     * 入口类型
     */
    private static final String SOURCE_TALENT_POOL = "talentpool";
    /**
     * Used both as the custom parameter name and as the page cache key; after beforeBindData the
     * cache always holds a non-null value.
     */
    private static final String SOURCE_KEY = "source";
    private static final String READY_LEVEL = "readylevel";
    /**
     * Page cache flag that limits loading of the passed talent files to one time per page.
     */
    private static final String TALENT_LOADED = "talent_loaded";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 获取入参信息信息
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 接收入参
        String targetId = (String) formShowParameter.getCustomParam("target");
        String readyId = (String) formShowParameter.getCustomParam("ready");
        String readyName = (String) formShowParameter.getCustomParam("readyName");
        // 接收入口来源参数
        String source = (String) formShowParameter.getCustomParam(SOURCE_KEY);
        // Empty string instead of null keeps the cached value present, so isTalentPoolSource
        // simply compares it with the talent pool constant.
        this.getPageCache().put(SOURCE_KEY, source != null ? source : "");
        // Only non-empty values are cached. propertyChanged and geneBillDyArr parse target and
        // ready without a check whenever the source is not talent pool, so that path depends on
        // these params.
        if (!HRStringUtils.isEmpty(targetId)) {
            this.getPageCache().put("target", targetId);// 梯队入口传
        }
        if (!HRStringUtils.isEmpty(readyId)) {
            this.getPageCache().put("ready", readyId);
        }
        if (!HRStringUtils.isEmpty(readyName)) {
            this.getPageCache().put("readyName", readyName);
        }
        // 根据入口设置来源类型
        String sourceType = "10";
        // Precedence: an explicit talentpool source wins even when a target is passed, then a
        // target means echelon entry, and anything else gets the talent pool type. Other handlers
        // go by the cached source, not by sourcetype. With no source and no target, sourcetype is
        // talent pool while isTalentPoolSource still returns false.
        if (isTalentPoolSource()) {
            sourceType = SourceTypeEnum.TALENT_POOL.getValue();
        } else if (!HRStringUtils.isEmpty(targetId)) {
            // 从梯队入口进入
            sourceType = SourceTypeEnum.ECHELON.getValue();
        } else {
            // 默认人才池
            sourceType = SourceTypeEnum.TALENT_POOL.getValue();
        }
        // Set before binding so the bound view shows the chosen type.
        this.getModel().setValue("sourcetype", sourceType);
        // 根据来源类型显示/隐藏控件
        if (isTalentPoolSource()) {
            // 从人才池添加：隐藏 advconbaritemap
            this.getView().setVisible(false, "advconbaritemap");
        } else if (SourceTypeEnum.ECHELON.getValue().equals(sourceType)) {
            // From an echelon, target and readiness come from the opening parameters, so the
            // header readiness is hidden and the target cannot be edited.
            this.getView().setVisible(false, READY_LEVEL);
            this.getView().setEnable(false, "target");
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // Talent pool entry fills the grid from the passed ids. The cached flag stops a second
        // bind on the same page from calling showEntryEntity again, which would delete the rows
        // and any per-row target or readiness the user chose.
        super.afterBindData(eventObject);
        if (isTalentPoolSource()) {
            if (!"true".equals(getPageCache().get(TALENT_LOADED))) {
                getPageCache().put(TALENT_LOADED, "true");
                loadTalentFilesFromParam(getView().getFormShowParameter());
            }
        } else {
            // Any source other than talent pool disables the per-row target on the rows present at
            // bind time.
            lockEntryFieldsForEchelon();
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registers this plugin on the talent file field so beforeF7Select can add its filters to
        // the lookup.
        BasedataEdit talentFileBaseData = this.getControl(TALENT_FILE_BASE_DATA);
        talentFileBaseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before the platform operation. A batchadd only opens the F7 and then returns
        // through checkEntityEmpty.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Opening the picker through the control's click routes it through the same beforeF7Select
        // filters as a manual click.
        if (BATCH_ADD.equals(operateKey)) {
            showTalentFileF7();
        }
        // 校验数据是否为空，暂存和提交操作
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // checkEntityEmpty returns false for every key other than save and submit, so only those
        // two reach the duplicate check. An empty grid on save or submit only produces a
        // notification here; args is not cancelled.
        if (!checkEntityEmpty(entryEntity, operateKey)) {
            return;
        }
        // 针对 保存、提交 操作进行 员工重复校验
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 校验下是否存在重复的情况
            Map<Long, String> map = checkEmployeeIsRepeat(entryEntity);
            if (!map.isEmpty()) {
                String names = String.join(",", map.values());
                String tips = ResManager.loadKDString("{0}不能重复添加至同一关键岗位的继任梯队。", "EchelonAddShowPlugin_27", "tdc-sucp-formplugin", names);
                // The grandparent view shows the error, and sendFormAction pushes that view's
                // pending actions from this dialog's request. Cancelling stops the save or submit
                // before the bills are built.
                this.getView().getParentView().getParentView().showErrorNotification(tips);
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
                args.setCancel(true);
            }
        }
    }

    /**
     * Called after a row delete so the multi-select field again lists exactly the talent files
     * still in the grid, keeping it in step with what the user sees.
     */
    private void updateTalentFiles() {
        DynamicObjectCollection talentFileDyc = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Long> list = talentFileDyc.stream().map(item -> item.getDynamicObject("talentfile").getLong("id")).collect(Collectors.toList());
        // When the last row is gone the field is set to null instead of an empty array.
        if (!list.isEmpty()) {
            this.getModel().setValue(TALENT_FILE_BASE_DATA, list.toArray(new Object[list.size()]));
        } else {
            this.getModel().setValue(TALENT_FILE_BASE_DATA, null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 针对删除成功后，刷新
        if ("deleteentry".equals(operateKey)) {
            updateTalentFiles();
        }
        // 保存 和 提交 成功之后的处理
        if (!("save".equals(operateKey) || "submit".equals(operateKey)) || operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // 如果数据为空，直接返回
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        // Row count compared later with the validation failure count, to tell "all rows failed"
        // from "some rows failed".
        int allRowsSize = entryEntity.size();
        // 保存操作的成功提示，已经校验数据
        dealSaveOp(operateKey, allRowsSize);
        // 提交操作的成功提示，已经校验数据
        dealSubmitOp(operateKey, allRowsSize);
    }

    /**
     * First runs the echelon save on freshly built bills with isopcancel "1". A full success
     * notifies and closes the dialog. A failure without validation errors is retried once with no
     * option. Validation errors lead either to the operation result (all rows failed) or to a
     * confirm page for the remaining rows.
     */
    private void dealSaveOp(String operateKey, int allRowsSize) {
        // Created before the key check, so it is also built when the key is submit and the method
        // returns at once.
        EchelonApplicationService echelonService = new EchelonApplicationService();
        if (!"save".equals(operateKey)) {
            return;
        }
        // 以 isopcancel=1 执行
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "1");
        // Bills are rebuilt from the current grid on every call, each with a new bill number and
        // echelon id. The retry below reuses this same array.
        DynamicObject[] dynamicObjectArray = geneBillDyArr().toArray(new DynamicObject[0]);
        OperationResult operationResult = echelonService.invokeSave(dynamicObjectArray, option);
        // 成功情况下的提示，暂存
        if (operationResult.isSuccess()) {
            String tips = ResManager.loadKDString("已为您暂存单据，请进入待提交候选人操作提交。", "EchelonAddShowPlugin_0", "tdc-sucp-formplugin");
            this.getView().getParentView().getParentView().showSuccessNotification(tips);
            // 刷新并关闭
            closeShowForm();
        } else {
            // 保存失败，进行处理
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            // A failed result whose validation passed means the failure came from elsewhere. The
            // same bills are then saved again with a null option, and any failure goes to the
            // result form.
            if (validateResult.isSuccess()) {
                OperationResult result = echelonService.invokeSave(dynamicObjectArray, null);
                // 直接提示成功
                if (result.isSuccess()) {
                    String tips = ResManager.loadKDString("操作成功。", "EchelonAddShowPlugin_10", "tdc-sucp-formplugin");
                    this.getView().getParentView().getParentView().showSuccessNotification(tips);
                    closeShowForm();
                } else {
                    showFinalResultForm(dynamicObjectArray, result, "save");
                }
            }
            // 需要弹出confirm提示下，允许用户做选择
            else {
                // 校验失败的数据
                int failSize = validateResult.getErrorDataIndexs().size();
                // 设置下错误的顺序
                CommonUtil.setErrorInfoBefore(operationResult, dynamicObjectArray);
                // 全部校验失败时，直接显示operationResult
                if (failSize == allRowsSize) {
                    this.getView().showOperationResult(operationResult);
                    return;
                }
                // Example: 5 rows with 2 validation errors gives "5" in the total label, "3" as
                // savable and "2" as skipped. The export lists the rejected rows with their
                // messages.
                String opName = ResManager.loadKDString("保存", "EchelonAddShowPlugin_1", "tdc-sucp-formplugin");
                String allNumLbl = ResManager.loadKDString("共存在{0}个候选人，其中：", "EchelonAddShowPlugin_2", "tdc-sucp-formplugin", allRowsSize);
                String fitNumLbl = String.valueOf(allRowsSize - failSize);
                String fitLbl = ResManager.loadKDString("符合条件，可保存：", "EchelonAddShowPlugin_3", "tdc-sucp-formplugin");
                String noFitNumLbl = String.valueOf(failSize);
                String noFitLbl = ResManager.loadKDString("不符合条件，将为你跳过：", "EchelonAddShowPlugin_4", "tdc-sucp-formplugin");
                String excelName = ResManager.loadKDString("{0}操作确认数据", "EchelonAddShowPlugin_5", "tdc-sucp-formplugin", opName);
                String finalLbl = ResManager.loadKDString("确定要继续吗？", "EchelonAddShowPlugin_6", "tdc-sucp-formplugin");
                List<HRExportHeadObject> headDataList = createExcelHeadData(operateKey);
                List<Map<String, Object>> exportDataList = createExcelExportData(this, operationResult);
                FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
                // Only bills whose grid position is not among the error indexes are kept and
                // cached, so a confirmation saves exactly the rows counted as savable.
                List<DynamicObject> saveDyArr = getHaveValidDynamicObjects(dynamicObjectArray, validateResult);
                // 将当前可操作的对象集合进行存储
                this.getView().getPageCache().put(CAN_SAVE_DYNAMIC, SerializationUtils.serializeToBase64(saveDyArr.toArray(new DynamicObject[saveDyArr.size()])));
                // The operation key becomes the callback action id, and closedCallBack uses it to
                // pick the save or submit branch.
                confirmPage.setCloseCallBack(new CloseCallBack(this, operateKey));
                confirmPage.setCaption(ResManager.loadKDString("操作确认", "EchelonAddShowPlugin_7", "tdc-sucp-formplugin"));
                this.getView().showForm(confirmPage);
            }
        }
    }

    // 获取没有数据为校验未通过的对象
    private List<DynamicObject> getHaveValidDynamicObjects(DynamicObject[] dynamicObjectArray, ValidateResultCollection validateResult) {
        // The set holds zero-based row indexes, not employee ids.
        Set<Integer> errorRowIndexes = validateResult.getErrorDataIndexs();
        List<DynamicObject> saveDyArr = new ArrayList<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // 编制避免多次查询，将currDyArr转成一个Map, key为员工id，value为当前校验的数据集。
        Map<Long, DynamicObject> validDy = Arrays.stream(dynamicObjectArray).collect(Collectors
                .toMap(bill -> bill.getLong("employee_id"), bill -> bill, (v1, v2) -> v1));
        entryEntity.forEach(dynamicObject -> {
            // seq is one-based, so subtracting 1 lines it up with the error indexes. Example: the
            // row with seq 3 is skipped when index 2 is in the error set.
            int rowIndex = dynamicObject.getInt("seq") - 1;
            long employeeId = dynamicObject.getLong("employee.id");
            // Rows that pass are matched back to their bill by employee id, and the output keeps
            // grid order.
            if (!errorRowIndexes.contains(rowIndex)) {
                DynamicObject dy = validDy.get(employeeId);
                if (Objects.nonNull(dy)) {
                    saveDyArr.add(dy);
                }
            }
        });
        return saveDyArr;

    }

    /**
     * 检查添加的员工是否存在重复
     *
     * @param entryEntity 继任梯队分录集合
     * @return key:员工id value:人才档案名称
     */
    private Map<Long, String> checkEmployeeIsRepeat(DynamicObjectCollection entryEntity) {

        // Null or empty input gives an empty map, meaning no repeats.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return new HashMap<>();
        }

        // 键值对 员工id - 员工姓名
        Map<Long, String> employeeNameMap = entryEntity.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("employee.id"),
                dynamicObject -> dynamicObject.getString("talentfile.name"), (first, second) -> first));
        // 如果键值对集合和分录集合大小相同，则不需要进行比较，直接返回
        if (employeeNameMap.size() == entryEntity.size()) {
            return new HashMap<>();
        }

        // 员工id集合
        List<Long> employeeList = entryEntity.stream().map(dynamicObject -> dynamicObject.getLong("employee.id")).collect(Collectors.toList());
        // 筛选出来重复的员工id
        List<Long> repeatEmployeeIdList = employeeList.stream().collect(Collectors.groupingBy(dy -> dy, Collectors.counting())).entrySet().stream()
                .filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toList());

        Map<Long, String> map = new HashMap<>();
        repeatEmployeeIdList.forEach(employeeId -> {
            map.put(employeeId, employeeNameMap.get(employeeId));
        });

        return map;

    }

    /**
     * Same flow as dealSaveOp, but using invokeSubmit and the submit cache key. When every row
     * fails, the operation result is shown through the else branch instead of an early return.
     */
    private void dealSubmitOp(String operateKey, int allRowsSize) {

        EchelonApplicationService echelonService = new EchelonApplicationService();
        if (!"submit".equals(operateKey)) {
            return;
        }
        // 以 isopcancel=1 执行
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "1");
        DynamicObject[] dynamicObjectArray = geneBillDyArr().toArray(new DynamicObject[0]);
        OperationResult operationResult = echelonService.invokeSubmit(dynamicObjectArray, option);
        String successTips = ResManager.loadKDString("操作成功。", "EchelonAddShowPlugin_10", "tdc-sucp-formplugin");
        // 成功情况下的提示
        if (operationResult.isSuccess()) {
            this.getView().getParentView().getParentView().showSuccessNotification(successTips);
            closeShowForm();
        } else {
            // 提交失败，进行处理
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            // 直接提示成功
            if (validateResult.isSuccess()) {
                // Validation passed but the submit failed, so the same bills are submitted once
                // more with no option. Only a failure of that retry opens the result form.
                OperationResult result = echelonService.invokeSubmit(dynamicObjectArray, null);
                if (result.isSuccess()) {
                    this.getView().getParentView().getParentView().showSuccessNotification(successTips);
                    closeShowForm();
                } else {
                    showFinalResultForm(dynamicObjectArray, result, "submit");
                }
            } else {
                // 校验失败的数据
                int failSize = validateResult.getErrorDataIndexs().size();
                // 设置下错误的顺序
                CommonUtil.setErrorInfoBefore(operationResult, dynamicObjectArray);
                // 全部校验失败时，直接显示operationResult
                if (failSize == allRowsSize) {
                    this.getView().showOperationResult(operationResult);
                } else {
                    String opName = ResManager.loadKDString("提交", "EchelonAddShowPlugin_9", "tdc-sucp-formplugin");
                    String allNumLbl = ResManager.loadKDString("共存在{0}个候选人，其中：", "EchelonAddShowPlugin_2", "tdc-sucp-formplugin", allRowsSize);
                    String fitNumLbl = String.valueOf(allRowsSize - failSize);
                    String fitLbl = ResManager.loadKDString("符合条件，可提交：", "EchelonAddShowPlugin_11", "tdc-sucp-formplugin");
                    String noFitNumLbl = String.valueOf(failSize);
                    String noFitLbl = ResManager.loadKDString("不符合条件，将为你跳过：", "EchelonAddShowPlugin_4", "tdc-sucp-formplugin");
                    String excelName = ResManager.loadKDString("{0}操作确认数据", "EchelonAddShowPlugin_5", "tdc-sucp-formplugin", opName);
                    String finalLbl = ResManager.loadKDString("确定要继续吗？", "EchelonAddShowPlugin_6", "tdc-sucp-formplugin");
                    List<HRExportHeadObject> headDataList = createExcelHeadData(operateKey);
                    List<Map<String, Object>> exportDataList = createExcelExportData(this, operationResult);
                    FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
                    List<DynamicObject> saveDyArr = getHaveValidDynamicObjects(dynamicObjectArray, validateResult);
                    // 将当前可操作的对象集合进行存储
                    this.getView().getPageCache().put(CAN_SUBMIT_DYNAMIC, SerializationUtils.serializeToBase64(saveDyArr.toArray(new DynamicObject[saveDyArr.size()])));
                    confirmPage.setCloseCallBack(new CloseCallBack(this, operateKey));
                    confirmPage.setCaption(ResManager.loadKDString("操作确认", "EchelonAddShowPlugin_7", "tdc-sucp-formplugin"));
                    this.getView().showForm(confirmPage);
                }
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the confirm page opened by dealSaveOp or dealSubmitOp. The action id is the
        // operation key, and the return data carries the user's choice under "iscofirm".
        super.closedCallBack(closedCallBackEvent);
        EchelonApplicationService echelonService = new EchelonApplicationService();
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
        OperateOption option = OperateOption.create();
        // The confirmed run passes isopcancel "0", unlike the "1" used on the first attempt.
        option.setVariableValue("isopcancel", "0");
        String successTips = ResManager.loadKDString("操作成功。", "EchelonAddShowPlugin_10", "tdc-sucp-formplugin");

        // 检查是否有修改梯队权限
        if ("save".equals(actionId) || "submit".equals(actionId)) {
            // Checked on every save or submit callback, whether or not the user confirmed. Without
            // the permission, an error shows on this dialog and it stays open with the cached
            // bills untouched.
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), getView().getFormShowParameter().getCheckRightAppId(), "sucp_echelon", "47SUAIFKGUYI");
            if (!hasPerm) {
                String errorMsg = ResManager.loadKDString("无“添加继任者”的“修改梯队”权限，请联系管理员。", "EchelonAddShowPlugin_29", "tdc-sucp-formplugin");
                this.getView().showErrorNotification(errorMsg);
                return;
            }
        }

        // 保存操作，需要处理confirm后的操作
        if ("save".equals(actionId) && !CollectionUtils.isEmpty(result)) {
            boolean iscofirm = (boolean) result.get("iscofirm");
            if (iscofirm) {
                String successDy = getView().getPageCache().get(CAN_SAVE_DYNAMIC);
                // Nothing is saved if the cache entry is missing, for example when no
                // partial-failure confirm page was shown on this page.
                if (HRStringUtils.isEmpty(successDy)) {
                    return;
                }
                // Only the bills that passed the first validation are saved now. The rows counted
                // as skipped are left out.
                DynamicObject[] saveDy = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(successDy);
                OperationResult operationResult = echelonService.invokeSave(saveDy, option);
                boolean success = operationResult.isSuccess();
                if (success) {
                    this.getView().getParentView().getParentView().showSuccessNotification(successTips);
                } else {
                    // 保存报错，打印日志，方便排错
                    LOG.info("save failed:{}", operationResult.getAllErrorOrValidateInfo());
                    CommonUtil.setErrorInfoBefore(operationResult, saveDy);
                    // Failure details go to a result form on the grandparent view. The dialog is
                    // closed either way, because the confirmed rows have already been processed.
                    showFinalResultForm(saveDy, operationResult, actionId);
                }
                closeShowForm();
            }
        }
        // 提交操作的确认
        if ("submit".equals(actionId) && !CollectionUtils.isEmpty(result)) {
            boolean iscofirm = (boolean) result.get("iscofirm");
            if (iscofirm) {
                String successDy = getView().getPageCache().get(CAN_SUBMIT_DYNAMIC);
                if (HRStringUtils.isEmpty(successDy)) {
                    return;
                }
                // Same as the save branch, but for the cached submit bills.
                DynamicObject[] successDynamicObjectArray = (DynamicObject[]) SerializationUtils.deSerializeFromBase64(successDy);
                OperationResult operationResult = echelonService.invokeSubmit(successDynamicObjectArray, option);
                boolean success = operationResult.isSuccess();
                if (success) {
                    this.getView().getParentView().getParentView().showSuccessNotification(successTips);
                } else {
                    // 提交报错，打印日志，方便排错
                    LOG.info("submit failed:{}", operationResult.getAllErrorOrValidateInfo());
                    CommonUtil.setErrorInfoBefore(operationResult, successDynamicObjectArray);
                    showFinalResultForm(successDynamicObjectArray, operationResult, actionId);
                }
                closeShowForm();
            }
        }

    }

    /**
     * Builds the summary title from counts. allSize is the number of bills sent, and failSize
     * counts only the validation error indexes. Example: 4 bills with 1 error gives 4 in total, 3
     * succeeded and 1 failed. Failures reported outside validation do not lower the success count.
     */
    private void showFinalResultForm(DynamicObject[] saveDy, OperationResult operationResult, String opKey) {
        String opName = "";
        int allSize = saveDy.length;
        int failSize = operationResult.getValidateResult().getErrorDataIndexs().size();
        int successSize = allSize - failSize;
        String title = "";
        // For any key other than save or submit, the operation name and title stay empty.
        if ("save".equals(opKey)) {
            opName = ResManager.loadKDString("保存", "EchelonAddShowPlugin_1", "tdc-sucp-formplugin");
            title = ResManager.loadKDString("共{0}条数据，保存成功{1}条，失败{2}条。", "EchelonAddShowPlugin_18", "tdc-sucp-formplugin", allSize, successSize, failSize);
        }
        if ("submit".equals(opKey)) {
            opName = ResManager.loadKDString("提交", "EchelonAddShowPlugin_9", "tdc-sucp-formplugin");
            title = ResManager.loadKDString("共{0}条数据，提交成功{1}条，失败{2}条。", "EchelonAddShowPlugin_22", "tdc-sucp-formplugin", allSize, successSize, failSize);
        }
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // All error and validation messages go to the result form. hasMore is set when there are
        // more than 5.
        List<String> errorMsgList = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(true);
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        parameters.setCustomParam("operateName", opName);
        parameters.setCustomParam("errorMsg", errorMsgList);
        parameters.setCustomParam("hasMore", errorMsgList.size() > 5);
        parameters.setCustomParam("title", title);
        // Opened modally from the grandparent view rather than from this dialog, which callers
        // close right after.
        this.getView().getParentView().getParentView().showForm(parameters);
    }

    private void showTalentFileF7() {
        // Opens the talent file lookup as if the user had clicked it, used by the batchadd
        // operation.
        BasedataEdit addCandidateF7 = this.getView().getControl(TALENT_FILE_BASE_DATA);
        addCandidateF7.click();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // Two triggers are handled: a change of the talent file selection rebuilds the grid, and
        // in talent pool mode a row's target or readiness change refreshes that row's candidate
        // data.
        EchelonApplicationService echelonService = new EchelonApplicationService();
        String name = propertyChangedArgs.getProperty().getName();
        // 当人才档案变化的时候，进行数据的变更，同步到分录中
        if (TALENT_FILE_BASE_DATA.equals(name)) {
            MulBasedataDynamicObjectCollection mulDyCollection = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get(TALENT_FILE_BASE_DATA);
            // Clearing the selection leaves the existing grid rows as they are.
            if ((mulDyCollection == null || mulDyCollection.isEmpty())) {
                return;
            }
            // 对于非人才池来源的梯队才检查100人上限
            if (!isTalentPoolSource()) {
                // Outside talent pool mode the target and ready ids must already be in the page
                // cache from the opening parameters; they are parsed without a check.
                long targetId = Long.parseLong(getPageCache().get("target"));
                long readyId = Long.parseLong(getPageCache().get("ready"));
                // 已存在的人数
                int echelons = echelonService.getEchelonLimits(targetId, readyId);
                // The count already in the echelon plus the new selection must not exceed 100.
                // Example: 95 existing and 6 selected gives 101, so an error shows and the grid is
                // not rebuilt.
                int total = echelons + mulDyCollection.size();
                if (total > 100) {
                    this.getView().showErrorNotification(ResManager.loadKDString("继任梯队不能超过100人。", "EchelonAddShowPlugin_28", "tdc-sucp-formplugin"));
                    return;
                }
            }

            // Each multi-select item wraps the actual talent file under fbasedataid. The whole
            // selection replaces the grid, not just the newly added files.
            List<DynamicObject> talentFileList = mulDyCollection.stream().map(dynamicObject -> (DynamicObject) dynamicObject.get("fbasedataid")).collect(Collectors.toList());
            showEntryEntity(talentFileList);
        }
        // 人才池来源时，目标岗位/梯队变化需要更新候选人信息
        if (isTalentPoolSource() && ("target".equals(name) || READY_LEVEL.equals(name))) {
            // Uses the first change only, so a change touching several rows refreshes just one of
            // them.
            int rowIndex = propertyChangedArgs.getChangeSet()[0].getRowIndex();
            updateRowCandidate(rowIndex);
        }
    }

    /**
     * Re-derives a talent pool row's candidate fields from its own target and readiness.
     */
    private void updateRowCandidate(int rowIndex) {
        DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        if (row == null) {
            return;
        }
        long employeeId = row.getLong("employee.id");
        long targetId = row.getLong("target.id");
        long readyId = row.getLong("readylevel.id");
        // An unset target or readiness reads as id 0. The row is then marked as not a candidate,
        // and its candidate link and recommendation are cleared.
        if (targetId == 0 || readyId == 0) {
            this.getModel().setValue("iscandidate", "0", rowIndex);
            this.getModel().setValue("cadidate", null, rowIndex);
            this.getModel().setValue(RECOMMAND_OP, "", rowIndex);
            return;
        }
        DynamicObject candidateInfo = getCandidateInfo(employeeId, targetId, readyId);
        if (candidateInfo == null) {
            this.getModel().setValue("iscandidate", "0", rowIndex);
            this.getModel().setValue("cadidate", null, rowIndex);
            this.getModel().setValue(RECOMMAND_OP, "", rowIndex);
        } else {
            // A nominated candidate record exists for this employee, target and readiness, so the
            // row is linked to it and takes its recommendation.
            this.getModel().setValue("iscandidate", "1", rowIndex);
            this.getModel().setValue("cadidate", candidateInfo.getLong("id"), rowIndex);
            this.getModel().setValue(RECOMMAND_OP, candidateInfo.getString(RECOMMAND_OP), rowIndex);
        }
    }

    /**
     * 显示分录实体，将人才档案中数据进行填充
     *
     * @param talentFileList 人才档案集合
     */
    private void showEntryEntity(List<DynamicObject> talentFileList) {
        // Deletes all existing rows first, so the grid always mirrors the given list. Rows are
        // created in batch inside beginInit and endInit, and updateView then pushes the result to
        // the client.
        if (talentFileList == null) {
            return;
        }
        // 避免重复
        this.getModel().deleteEntryData("entryentity");
        // 是否来自人才池
        boolean isTalentPool = isTalentPoolSource();
        // Missing cache values become 0. That only matters in echelon mode, because talent pool
        // rows skip both the target and the candidate lookup.
        long targetId = HRStringUtils.isEmpty(getPageCache().get("target")) ? 0 : Long.parseLong(getPageCache().get("target"));
        long readyId = HRStringUtils.isEmpty(getPageCache().get("ready")) ? 0 : Long.parseLong(getPageCache().get("ready"));
        // 批量自动填充
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // The order of the fields added here must match the order of the values in each addRow
        // array below.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("employee");
        setter.addField("talentfile");
        setter.addField("name");
        setter.addField("number");
        setter.addField("target");
        setter.addField("iscandidate");
        setter.addField("result");
        setter.addField("cadidate");
        setter.addField(RECOMMAND_OP);
        talentFileList.forEach(dynamicObject -> {
            long talentFileId = dynamicObject.getLong("id");
            long employeeId = dynamicObject.getLong("employee.id");
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            // 根据来源类型设置目标岗位
            Long rowTargetId = isTalentPool ? null : Long.valueOf(targetId);
            // 查询候选人信息（梯队来源才需要）
            DynamicObject candidateInfo = isTalentPool ? null : getCandidateInfo(employeeId, targetId, readyId);
            if (candidateInfo == null) {
                // result always starts empty, and iscandidate is "0" or "1" depending on whether a
                // nominated candidate record was found.
                setter.addRow(new Object[] { dynamicObject.getLong("employee.id"), talentFileId, name, number,
                        rowTargetId, "0", "", null, "" });
            } else {
                setter.addRow(new Object[] { dynamicObject.getLong("employee.id"), talentFileId, name, number,
                        rowTargetId, "1", "", candidateInfo.getLong("id"), candidateInfo.getString(RECOMMAND_OP) });
            }
        });
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        // Needed because values written during init are not sent to the client by themselves.
        this.getView().updateView();
    }

    /**
     * 获取候选人信息
     *
     * @param employeeId 员工id
     * @param targetId   目标岗位id（关键岗位）
     * @param readyId    准备度id
     * @return 候选人信息
     */
    private DynamicObject getCandidateInfo(long employeeId, long targetId, long readyId) {
        // Looks up candidate records matching employee, target and readiness that are in the
        // nominated state. All filters apply together, and the first match wins when several
        // exist.
        CandidateApplicationService candidateService = new CandidateApplicationService();
        String selectProperties = "id,recsource,recommandop";
        QFilter employeeQFilter = new QFilter("employee", "=", employeeId);
        QFilter targetQFilter = new QFilter("target", "=", targetId);
        QFilter readyQFilter = new QFilter("ready", "=", readyId);
        QFilter statusQFilter = new QFilter("nominatestatus", "=", NominateStatusEnum.BE_NOMINATE.getStatus());
        QFilter[] filters = new QFilter[] { employeeQFilter, targetQFilter, readyQFilter, statusQFilter };
        DynamicObject[] dynamicObjects = candidateService.qfilterQuerys(selectProperties, filters);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        } else {
            return dynamicObjects[0];
        }

    }

    /**
     * Returns true only for save or submit with at least one row. Any other key returns false
     * without a message, which is how beforeDoOperation skips its checks for those keys.
     */
    private boolean checkEntityEmpty(DynamicObjectCollection entryEntity, String opKey) {
        boolean opPass = "save".equals(opKey) || "submit".equals(opKey);
        if (!opPass) {
            return false;
        }
        // 存在数据则返回true，可以继续操作
        if (entryEntity != null && !entryEntity.isEmpty()) {
            return true;
        }
        if ("save".equals(opKey)) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，请添加继任者。", "EchelonAddShowPlugin_24", "tdc-sucp-formplugin"));
        }
        if ("submit".equals(opKey)) {
            this.getView().showErrorNotification(ResManager.loadKDString("提交失败，请添加继任者。", "EchelonAddShowPlugin_25", "tdc-sucp-formplugin"));
        }
        return false;
    }

    /**
     * Column headers for the confirm page's export, chosen by operation key.
     */
    private List<HRExportHeadObject> createExcelHeadData(String operateKey) {
        EchelonSaveOpExcelExportService saveOpExcelExportService = new EchelonSaveOpExcelExportService();
        return saveOpExcelExportService.createExcelHeadData(operateKey);
    }

    /**
     * Pairs the whole current grid with the operation result to build the rows of the confirm
     * page's export.
     */
    private List<Map<String, Object>> createExcelExportData(AbstractFormPlugin formPlugin, OperationResult operationResult) {
        DynamicObjectCollection dys = formPlugin.getView().getModel().getEntryEntity("entryentity");
        EchelonSaveOpExcelExportService saveOpExcelExportService = new EchelonSaveOpExcelExportService();
        return saveOpExcelExportService.createExcelExportData(dys, operationResult);
    }

    /**
     * Order matters: refresh the grandparent list, push that view's actions from this request,
     * then close this dialog.
     */
    private void closeShowForm() {
        this.getView().getParentView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView().getParentView());
        this.getView().close();
    }

    /**
     * Builds one unsaved nominate bill per grid row, in grid order. The position of each bill is
     * what the validation error indexes refer to.
     */
    private DynamicObjectCollection geneBillDyArr() {
        // 单据服务层添加
        EchelonBillApplicationService billService = new EchelonBillApplicationService();
        IKeyPositionApplicationService positionService = IKeyPositionApplicationService.getInstance();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            // An empty grid gives an empty collection, so the service is called with no bills.
            return new DynamicObjectCollection();
        }
        boolean isTalentPool = isTalentPoolSource();
        // 非人才池来源时，使用统一的目标岗位和准备度
        Long fixedTargetId = null;
        DynamicObject fixedTargetDy = null;
        Long fixedReadyId = null;
        String fixedReadyName = null;
        if (!isTalentPool) {
            // In echelon mode the key position is loaded once and shared by every bill. Target,
            // ready and readyName come from the opening parameters cached in beforeBindData.
            fixedTargetId = Long.parseLong(getPageCache().get("target"));
            fixedTargetDy = positionService.queryPkId(fixedTargetId);
            fixedReadyId = Long.parseLong(getPageCache().get("ready"));
            fixedReadyName = getPageCache().get("readyName");
        }
        // 构建对应的动态对象集合
        DynamicObjectCollection billDynamicObjectCollection = new DynamicObjectCollection();
        // 批量生成单号
        String[] billNos = billService.getBatchNumber(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObject targetDy;
            Long toReadyId;
            String readyName;
            if (isTalentPool) {
                // 人才池来源：从分录获取目标岗位和准备度
                targetDy = dynamicObject.getDynamicObject("target");
                toReadyId = dynamicObject.getLong("readylevel.id");
                readyName = dynamicObject.getString("readylevel.name");
            } else {
                // 梯队来源：使用统一的目标岗位和准备度
                targetDy = fixedTargetDy;
                toReadyId = fixedReadyId;
                readyName = fixedReadyName;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            DynamicObject employee = dynamicObject.getDynamicObject("employee");
            String name = dynamicObject.getString("employee.name");
            // 生成一个空的单据对象
            DynamicObject billDy = billService.generateEmptyDynamicObject();
            String desc = billService.geneDescByType(BillTypeEnum.NOMINATE.getNumber(), "", readyName);
            billDy.set("target", targetDy);
            billDy.set("billno", billNos[i]);
            billDy.set("name", billService.geneNameByType(BillTypeEnum.NOMINATE.getNumber(), name));
            // The bill's organization comes from the target position and is null when the row has
            // no target.
            billDy.set("org", targetDy != null ? targetDy.getDynamicObject("org") : null);
            billDy.set("employee", employee);
            billDy.set("toready_id", toReadyId);
            // Both readiness fields get the same id.
            billDy.set("fromready_id", toReadyId);
            billDy.set("type", BillTypeEnum.NOMINATE.getNumber());
            billDy.set("desc", desc);
            // 对下为 creator, createtime, modifier, modifytime
            billDy.set("creator_id", currUserId);
            billDy.set("createtime", new Date());
            billDy.set("modifier_id", currUserId);
            billDy.set("modifytime", new Date());
            // 单据状态与审核状态均置为 A
            billDy.set("billstatus", "A");
            billDy.set("auditstatus", "A");
            String addDetail = ResManager.loadKDString("{0}被提名至{1}", "EchelonAddShowPlugin_26", "tdc-sucp-formplugin", name, readyName);
            billDy.set("nominatedetail", addDetail);
            // Recommendation and result are copied from the row as they stand, possibly empty.
            billDy.set("nominateop", dynamicObject.getString(RECOMMAND_OP));
            billDy.set("nominateresult", dynamicObject.getString("result"));
            billDy.set("talentfileorg", dynamicObject.getLong("talentfile.org.id"));
            // 生成值，回写
            billDy.set("echelon_id", IDService.get().genLongId());
            // 候选人并不是一定有的
            billDy.set("candidate_id", dynamicObject.getLong("cadidate.id"));
            billDynamicObjectCollection.add(billDy);
        }
        return billDynamicObjectCollection;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 参数 控制人才档案
        // 根据管理范围进行控制
        EchelonApplicationService echelonService = new EchelonApplicationService();
        String name = beforeF7SelectEvent.getProperty().getName();
        if (TALENT_FILE_BASE_DATA.equals(name)) {
            String targetIdStr = getPageCache().get("target");
            // 有目标岗位时，排除已在该岗位梯队中的员工
            if (!HRStringUtils.isEmpty(targetIdStr)) {
                long targetId = Long.parseLong(targetIdStr);
                List<Long> employeeList = echelonService.getEmployeeIsInEchelon(targetId, "1");
                QFilter qFilter = new QFilter("employee","not in", employeeList);
                beforeF7SelectEvent.addCustomQFilter(qFilter);
            }
            // 按关键岗位的组织权限过滤
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "34",
                    this.getView().getFormShowParameter().getCheckRightAppId(), "sucp_sucptarget", "47150e89000000ac", true);
            // With permission on all organizations no organization filter is added. Otherwise the
            // lookup is limited to the permitted organization ids.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
            }

            // 人才档案管理范围控制
            QFilter dataRuleFilter = PermissionApplicationService.getDataRule("250E313JJAPH", "tlmg_talentfile", "47150e89000000ac");
            beforeF7SelectEvent.addCustomQFilter(dataRuleFilter);
        }
    }

    /**
     * 梯队来源锁定目标字段
     */
    private void lockEntryFieldsForEchelon() {
        // Disables target cell by cell on each row present when the method runs.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(false, i, "target");
        }
    }

    private void loadTalentFilesFromParam(FormShowParameter formShowParameter) {
        // The talentFileIds parameter holds a Base64-serialized set of ids. An empty or missing
        // parameter, or an empty set, leaves the grid empty.
        String talentFileIdsStr = (String) formShowParameter.getCustomParam("talentFileIds");
        if (HRStringUtils.isEmpty(talentFileIdsStr)) {
            return;
        }
        Set<Long> talentFileIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(talentFileIdsStr);
        if (talentFileIds == null || talentFileIds.isEmpty()) {
            return;
        }
        // Selects exactly the fields that showEntryEntity reads from each talent file.
        String selectProperties = "id,employee.id,name,number";
        QFilter idFilter = new QFilter("id", "in", talentFileIds);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("tdcs_talentfile");
        DynamicObject[] talentFiles = helper.queryOriginalArray(selectProperties, new QFilter[] { idFilter });
        if (talentFiles == null || talentFiles.length == 0) {
            return;
        }
        // Talent pool mode, so the rows come with no target and no candidate lookup.
        showEntryEntity(Arrays.asList(talentFiles));
    }

    private boolean isTalentPoolSource() {
        // Reads the cached source, so it only gives a meaningful answer after beforeBindData has
        // run.
        return SOURCE_TALENT_POOL.equals(getPageCache().get(SOURCE_KEY));
    }

}
