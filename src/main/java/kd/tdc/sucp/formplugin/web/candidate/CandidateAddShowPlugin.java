/*
 * Fills a candidate grid with talent files and turns its rows into candidate objects for batch
 * validation and saving. Rows come either from an id list passed in by the opener, in which case
 * every row's recruitment source is fixed and locked, or from a multi-select talent file field
 * that the batch-add operation opens and whose changes feed showEntryEntity. showEntryEntity skips
 * files already in the grid. The target picker is multi-select, and extra picks become cloned
 * rows. The OK operation and the close callback share the page-cache key failpkid, whose listed
 * rows are dropped before conversion.
 */
package kd.tdc.sucp.formplugin.web.candidate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.batchconfirm.CandidateBatchNewFormService;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.tdcs.bussiness.application.service.PermissionApplicationService;

/**
 * @Description 后备人才池添加人才形态插件类
 **/
public final class CandidateAddShowPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
    private static final String BATCH_ADD = "batchadd";
    private static final String OK = "btn_ok";
    private static final String TALENTFILE_BASEDATA = "talentfilebasedata";
    /**
     * Recruitment source id that lockRecSourceAsReservePool writes into every entry row.
     */
    private static final Long REC_SOURCE_RESERVE_POOL = 1845600816069750784L;// 招聘来源：后备人才池

    /**
     * Subscribes this plugin to the before-selection event of the target, talent file and referrer
     * pickers, so beforeF7Select can filter them or set their close callback.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit target = (BasedataEdit) this.getControl("target");
        target.addBeforeF7SelectListener(this);
        BasedataEdit talentFile = (BasedataEdit) this.getControl(TALENTFILE_BASEDATA);
        talentFile.addBeforeF7SelectListener(this);
        BasedataEdit referrer = (BasedataEdit) this.getControl("referrer");
        referrer.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        final FormShowParameter fsp = this.getView().getFormShowParameter();
        // ← 后备人才池列表勾选人才档案 弹出本窗口
        final String talentFileIdsStr = (String) fsp.getCustomParam("talentFileIds");
        if (HRStringUtils.isNotEmpty(talentFileIdsStr)) {
            final List<Long> talentFileIds = (List<Long>) SerializationUtils.deSerializeFromBase64(talentFileIdsStr);

            if (!CollectionUtils.isEmpty(talentFileIds)) {
                // 填充人才档案
                final QFilter idFilter = new QFilter("id", "in", talentFileIds);
                // Only id, org and affiliateadminorg are loaded because showEntryEntity reads just
                // those three values from each file.
                final DynamicObject[] talentFiles = BusinessDataServiceHelper.load("tlmg_talentfile",
                        "id,org,affiliateadminorg", new QFilter[]{idFilter});
                if (talentFiles != null && talentFiles.length > 0) {
                    this.showEntryEntity(Arrays.asList(talentFiles));
                }
            }

            // 隐藏人才档案F7分录按钮
            this.getView().setVisible(false, "advconbaritemap");
            // 从后备人才池添加时，锁住分录的招聘来源字段，且值为后备人才池
            lockRecSourceAsReservePool();

            // Because the parameter is cleared after use, a later afterBindData on this view skips
            // the fill, hide and lock. The lock still runs when no file was loaded, but it then
            // finds no rows and returns.
            fsp.setCustomParam("talentFileIds", null);
        }
    }

    /**
     * Writes the fixed source into every existing row, then disables that cell row by row; rows
     * created later are neither filled nor locked. The writes sit between beginInit and endInit
     * like the batch insert in showEntryEntity, and updateView then refreshes the grid.
     */
    private void lockRecSourceAsReservePool() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        final int rowCount = model.getEntryRowCount("entryentity");
        if (rowCount <= 0) return;
        model.beginInit();
        for (int i = 0; i < rowCount; i++) {
            model.setValue("recsource", REC_SOURCE_RESERVE_POOL, i);
        }
        model.endInit();
        // 锁定各行的招聘来源字段
        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(false, i, "recsource");
        }
        getView().updateView("entryentity");
    }

    /**
     * For the OK operation only, cancels it with a tip when the grid has no rows, so the
     * conversion in afterDoOperation is not reached with an empty grid. Every other operation
     * passes through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OK:
                // entryentity的数量大于0
                DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
                if (CollectionUtils.isEmpty(entry)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请添加候选人。",
                            "CandidateAddShowPlugin_0", "tdc-sucp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 将entryEntity中的每个对象转换为候选人对象
     *
     * @param entryEntity 条目集合
     * @return 候选人对象的集合
     */
    private DynamicObjectCollection geneCandateDyArr(DynamicObjectCollection entryEntity) {
        CandidateApplicationService candidateService = new CandidateApplicationService();
        if (entryEntity == null || entryEntity.isEmpty()) {
            return new DynamicObjectCollection();
        }
        final long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection billDynamicObjectCollection = new DynamicObjectCollection();
        // 人员员工ID集，再查出任职id
        final Set<Long> employeeIds = entryEntity.stream().map(o -> o.getLong("talentfile.employee.id"))
                .collect(Collectors.toSet());
        // 任职对象：ID employee
        DynamicObject[] perserlens = ExternalDataService.getPerserlens("id,employee, comserviceyear, socialworkage",
                new ArrayList<Long>(employeeIds));
        // Maps employee id to employment record id. When one employee has several records, the
        // merge function keeps the first in the array, so records 501 and 502 for employee 9 give
        // 9→501.
        Map<Long, Long> perserleMap = Arrays.stream(perserlens).collect(Collectors.toMap(k -> k.getLong("employee.id"),
                v -> v.getLong("id"), (k1, k2) -> k1));

        entryEntity.forEach(dynamicObject -> {
            DynamicObject dy = candidateService.generateEmptyDynamicObject();
            DynamicObject talent = dynamicObject.getDynamicObject("talentfile");
            long employeeId = talent.getLong("employee.id");
            dy.set("number", talent.get("employee.empnumber")); // 编号
            dy.set("name", talent.get("employee.name")); // 名称
            dy.set("employee_id", employeeId); // 人员员工
            // Null when the employee has no employment record in the fetched array.
            dy.set("perserlen_id", perserleMap.get(employeeId)); // 最新任职信息
            dy.set("talentfile_id", talent.getLong("id")); // 人才档案
            dy.set("target", dynamicObject.getDynamicObject("target")); // 招聘目标
            dy.set("ready_id", dynamicObject.getLong("ready.id")); // 培养方案
            dy.set("referrer_id", dynamicObject.getLong("referrer.id")); // 推荐人
            dy.set("recsource_id", dynamicObject.getLong("recsource.id")); // 招聘来源
            dy.set("recommandop", dynamicObject.getString("recommandop")); // 推荐说明
            dy.set("nominatestatus", "10"); // 提名状态
            dy.set("creator_id", userId); // 创建人
            dy.set("createtime", new Date()); // 创建时间
            dy.set("modifier_id", userId); // 修改人
            dy.set("modifytime", new Date()); // 修改时间
            dy.set("enable", "1"); // 状态
            dy.set("status", "C"); // 数据状态
            dy.set("org", dynamicObject.getDynamicObject("org")); // 外部组织
            dy.set("adminorg", dynamicObject.getDynamicObject("adminorg")); // 行政组织

            billDynamicObjectCollection.add(dy);
        });

        return billDynamicObjectCollection;
    }

    /**
     * After a successful batch add, opens the talent file picker. After a successful OK, drops the
     * rows listed under failpkid, converts the rest and hands them to the batch validator with the
     * save operation key and this plugin.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        CandidateBatchNewFormService batchNewFormService = new CandidateBatchNewFormService();
        switch (args.getOperateKey()) {
            case BATCH_ADD:
                if (args.getOperationResult().isSuccess()) {
                    this.showTalentFileF7();
                }
                break;
            case OK:
                if (args.getOperationResult().isSuccess()) {
                    final String failPkIdString = this.getPageCache().get("failpkid");

                    // 接下来，可以删除与failPkIds匹配的行
                    final DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
                    if (HRStringUtils.isNotEmpty(failPkIdString)) {
                        List<Long> failPkIds = (List<Long>) SerializationUtils.deSerializeFromBase64(failPkIdString);
                        if (!CollectionUtils.isEmpty(failPkIds)) {
                            // The cached ids are zero-based row positions compared with seq - 1: a
                            // list [0, 2] removes the rows with seq 1 and 3.
                            entry.removeIf(o -> failPkIds.contains(o.getLong("seq") - 1));
                        }
                    }

                    // Only the remaining rows are converted here; when failpkid is absent, every
                    // row is converted.
                    final DynamicObject[] dynamicObjectArray = geneCandateDyArr(entry).toArray(new DynamicObject[0]);
                    String saveOpKey = "save";
                    batchNewFormService.callValidatorAfterDoOperation(args, saveOpKey, dynamicObjectArray, this);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Handles two callbacks. For OK, a null return clears failpkid, while data returned with
     * failpkid still set invokes OK again so afterDoOperation removes those rows and validates the
     * rest. For target, the list selection is spread over rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        final Object returnData = closedCallBackEvent.getReturnData();
        final String actionId = closedCallBackEvent.getActionId();

        if (returnData == null) {
            if (HRStringUtils.equals(actionId, OK)) {
                this.getView().getPageCache().remove("failpkid");
            }
            return;
        }
        if (HRStringUtils.equals(actionId, OK)) {
            final String failPkIdString = this.getPageCache().get("failpkid");
            if (!HRStringUtils.isEmpty(failPkIdString)) {
                this.getView().invokeOperation(OK);
            }
        }
        // Worked case: picking targets A, B and C for the current row sets A on it, then appends
        // two clones of that row whose target is replaced by B and C.
        if (HRStringUtils.equals(actionId, "target")) {
            // 给“多值招聘目标”的候选人重复招聘目标添加
            boolean current = true;

            // 当前行
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

            // The row is read once before the loop, so every clone is copied from this same row
            // object.
            DynamicObject selectRow = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            for (final ListSelectedRow row : selectedRows) {
                if (current) {
                    this.getModel().setValue("target", row.getPrimaryKeyValue(), currentRowIndex);
                    current = false;
                } else {

                    // Only number and name are loaded for a cloned row's target, while the first
                    // pick is set by primary key instead.
                    final DynamicObject dy = BusinessDataServiceHelper.loadSingle("sucp_sucptarget",
                            "number,name", new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});

                    // 其他 招聘目标 重复
                    CloneUtils cloneUtils = new CloneUtils(false, false);
                    DynamicObject insertRow = (DynamicObject) cloneUtils.clone(selectRow);
                    insertRow.set("target", dy);
                    this.getModel().createNewEntryRow("entryentity", insertRow);
                }
            }
        }
    }


    /**
     * 展示talentfile的f7
     */
    private void showTalentFileF7() {
        // 获取分录单据体
        final DynamicObjectCollection existingEntry = this.getModel().getEntryEntity("entryentity");

        // 获取已经存在于分录单据体中的人才档案ID集合
        final Set<Long> existingTalentFileIds = new HashSet<>();
        if (existingEntry != null) {
            existingEntry.forEach(row -> {
                long talentFileId = row.getLong("talentfile.id");
                // A zero id marks a row with no talent file, which is left out of the set.
                if (talentFileId != 0) {
                    existingTalentFileIds.add(talentFileId);
                }
            });
        }

        // talentfilebasedata集合中仅保留已存在于分录中的人才档案
        final MulBasedataDynamicObjectCollection mulDyCollection =
                (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get(TALENTFILE_BASEDATA);
        if (mulDyCollection != null) {
            mulDyCollection.removeIf(dy -> {
                DynamicObject basedata = (DynamicObject) dy.get("fbasedataid");
                return basedata == null || !existingTalentFileIds.contains(basedata.getLong("id"));
            });
        }

        BasedataEdit addCandidateF7 = (BasedataEdit) this.getView().getControl(TALENTFILE_BASEDATA);
        addCandidateF7.click();
    }

    /**
     * Handles only the talent file field, passing every selected element's fbasedataid to
     * showEntryEntity, which adds rows just for new files. An emptied selection removes no rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (TALENTFILE_BASEDATA.equals(name)) {
            final MulBasedataDynamicObjectCollection mulDyCollection =
                    (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get(TALENTFILE_BASEDATA);
            if (mulDyCollection != null && !mulDyCollection.isEmpty()) {
                List<DynamicObject> talentFileList =
                        mulDyCollection.stream().map(dynamicObject -> (DynamicObject) dynamicObject.get("fbasedataid"))
                                .collect(Collectors.toList());
                showEntryEntity(talentFileList);
            }
        }
    }

    /**
     * 将talentFileList中的数据展示 entryEntity中
     *
     * @param talentFileList talentFileList
     */
    private void showEntryEntity(List<DynamicObject> talentFileList) {
        if (talentFileList == null) {
            return;
        }
        // 获取现有的entryentity分录
        final DynamicObjectCollection existingEntry = this.getModel().getEntryEntity("entryentity");

        // 提取已存在的talentfile Ids
        final Set<Long> existingTalentFileIds = new HashSet<>();
        if (existingEntry != null) {
            existingEntry.forEach(row -> {
                long talentFileId = row.getLong("talentfile.id");
                if (talentFileId != 0) {
                    existingTalentFileIds.add(talentFileId);
                }
            });
        }

        // 过滤talentFileList中重复的动态对象
        final List<DynamicObject> newTalentFiles =
                talentFileList.stream().filter(dy -> !existingTalentFileIds.contains(dy.getLong("id"))) // 过滤重复项
                        .collect(Collectors.toList());

        if (newTalentFiles.isEmpty()) {
            return;
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        model.beginInit();

        // The field order here must match the value order in addRow: talent file id, org id, then
        // affiliateadminorg id stored as adminorg.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("talentfile"); // 人才档案
        setter.addField("org"); // 外部组织
        setter.addField("adminorg"); // 行政组织

        newTalentFiles.forEach(dynamicObject -> {
            long talentFileId = dynamicObject.getLong("id");
            // Example: file 7 with org 3 and affiliate admin org 5 yields a row with talentfile=7,
            // org=3 and adminorg=5.
            setter.addRow(talentFileId, dynamicObject.getLong("org.id"), dynamicObject.getLong("affiliateadminorg.id"));

        });

        // 批量创建分录行
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(name, "target")) {
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCloseCallBack(new CloseCallBack(this, "target"));

            // 当前行的候选人员工
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject selectRow = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            long employeeId = selectRow.getLong("talentfile.employee.id");

            final HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                    RequestContext.get().getCurrUserId(), "34", this.getView().getFormShowParameter()
                            .getCheckRightAppId(), "sucp_candidate", "47150e89000000ac", true);
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
            }

            // 获取entryentity行 然后过滤同一人招聘目标
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");

            // 排除同一人已选的招聘目标
            Set<Long> targets = new HashSet<>();
            // Example: if the current row's employee already has rows with targets 11 and 12, and
            // another employee has 13, the picker excludes only 11 and 12; rows without a target
            // are skipped.
            dynamicObjectCollection.forEach(dynamicObject -> {
                long entryEmployeeId = dynamicObject.getLong("talentfile.employee.id");
                long entryTargetId = dynamicObject.getLong("target.id");

                if (entryTargetId == 0) {
                    return;
                }
                if (employeeId == entryEmployeeId) {
                    targets.add(entryTargetId);
                }
            });
            // The not-in filter is added only when at least one target was found, so an empty set
            // adds no filter.
            if (!CollectionUtils.isEmpty(targets)) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "not in", targets));
            }
        }
        // The talent file picker gets the same org filter plus a data rule from
        // PermissionApplicationService, which is always added.
        if (HRStringUtils.equals(name, TALENTFILE_BASEDATA)) {
            final HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                    RequestContext.get().getCurrUserId(), "34", this.getView().getFormShowParameter()
                            .getCheckRightAppId(), "sucp_candidate", "47150e89000000ac", true);
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
            }
            // 获取权限规则 过滤
            final QFilter dataRule =
                    PermissionApplicationService.getDataRule("250E313JJAPH", "tlmg_talentfile", "47150e89000000ac");
            beforeF7SelectEvent.addCustomQFilter(dataRule);
        }

        // 推荐人 单选
        if (HRStringUtils.equals(name, "referrer")) {
            // Referrer picks are limited to a single selection on the show parameter before it is
            // set back on the event.
            final ListShowParameter ref = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ref.setMultiSelect(false);
            beforeF7SelectEvent.setFormShowParameter(ref);
        }
    }
}
