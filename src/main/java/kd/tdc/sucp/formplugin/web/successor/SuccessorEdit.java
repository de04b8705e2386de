/*
 * Form plugin behind the successor edit page, which ties a successor's target rows and development
 * key events to the page's controls. preOpenForm gives the form a caption and forces view status
 * when successorstatus is "20" or no entryentity row has itemchoosed other than "0";
 * beforeDoOperation checks the same condition to cancel save. beforeBindData embeds a read-only
 * header form and rebuilds the display grid "entryshow" from permitted entryentity rows, with
 * incumbent text looked up in batches by job and by position. The key event card entry
 * "keyevententity" is sorted newest first, and its description panels and timeline connectors are
 * toggled per row. The new and edit operations open the modal dialog "sucp_developeventdlg", and
 * closedCallBack writes its returned data into the row named by "key_event_entry_row", where -1
 * means a new row at the top.
 */
package kd.tdc.sucp.formplugin.web.successor;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.formservice.EcheHisSlideForm;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.application.service.SuccessorApplicationService;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.ISlideFormService;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance fields; all fields are static control and operation keys, so every method
 * reads its state from the inherited view and model at call time.
 */
public final class SuccessorEdit extends HRDataBaseEdit {
    private static final String FLEX_FLEXPANELAP6 = "flexpanelap6";
    private static final String FLEX_INITFLEXBLANK = "initflexblank";
    /**
     * 新增关键事件按钮
     */
    public static final String KEY_EVENT_NEW = "keyeventnew";
    /**
     * 编辑关键事件按钮
     */
    public static final String KEY_EVENT_EDIT = "keyeventedit";
    /**
     * 删除关键事件按钮
     */
    public static final String KEY_EVENT_DELETE = "keyeventdelete";
    /**
     * 关键事件之间的连线
     */
    public static final String TIME_LINES_LABEL_AP = "timelineslabelap";
    /**
     * 展示关键事件事件描述
     */
    public static final String CARD_ENTRY_FLEX_PANEL_AP_DESC = "cardentryflexpanelapdesc";

    /**
     * Operation keys matched in afterDoOperation: new and edit open the key event dialog after the
     * operation runs, and delete only redraws the timeline connectors.
     */
    public static final String KEY_EVENT_ENTRY_NEW = "keyevententrynew";
    public static final String KEY_EVENT_ENTRY_EDIT = "keyevententryedit";
    public static final String KEY_EVENT_ENTRY_DEL = "keyevententrydel";
    /**
     * Container of the whole key event area; eventDataFlexVisible shows it only while
     * keyevententity has at least one row.
     */
    public static final String GJSJ_FLEX = "gjsj_flex";
    /**
     * Key of a Label control; registerListener attaches this plugin to it and click sends it to
     * showEchelonHisForm.
     */
    public static final String BTN_SHOWHIS = "showhis";
    /**
     * 打开前设置标题为继任者姓名
     * 继任者已移出或所有分录均未选中时以查看状态打开
     * @param args
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        SuccessorApplicationService successorApplicationService=new SuccessorApplicationService();
        FormShowParameter showParameter = (FormShowParameter)args.getSource();
        OperationStatus status=showParameter.getStatus();
        // The successor is loaded by the pkId of the show parameter, because the model is not yet
        // bound at this stage.
        Object pkId = ((BaseShowParameter)showParameter).getPkId();
        DynamicObject succssorObj = successorApplicationService.getSuccessorByPkId(pkId);
        // Outside ADDNEW the caption becomes the resource text with the employee name in
        // placeholder {0}.
        if (!OperationStatus.ADDNEW.equals(status)) {
            String name=succssorObj.getString("employee.name");
            showParameter.setCaption(ResManager.loadKDString("继任者-{0}","SuccessorEdit_1","tdc-sucp-formplugin", name));
        }
        DynamicObjectCollection entry = succssorObj.getDynamicObjectCollection("entryentity");
        // View status is forced when successorstatus is "20" or when every entryentity row has
        // itemchoosed "0". allMatch is true for an empty stream, so a successor with no rows also
        // opens read-only, and afterBindData then hides the entry buttons.
        if (succssorObj.getString("successorstatus").equals("20")|| entry.stream().allMatch(o -> o.getString("itemchoosed").equals("0"))){
            showParameter.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 加载数据后，对控件进行设置
     * 根据开发事件展示不同样式的卡片样式
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Steps run in this order: connectors, then description panels by the current row order,
        // then an in-place sort with a view update. afterBindData later sets description
        // visibility again by row index.
        DynamicObjectCollection entryEntity = getKeyEventEntry();
        refreshTimeLines();
        refreshCardEntryDesc(entryEntity);
        sortEntryData();
    }

    /**
     * 获取关键事件分录
     * @return
     */
    private DynamicObjectCollection getKeyEventEntry() {
        // Returns the model's live keyevententity collection, so the sorting, counting and index
        // lookups done elsewhere all act on the same rows the card entry shows.
        return getModel().getDataEntity(true).getDynamicObjectCollection("keyevententity");
    }

    /**
     * 控制事件时间线的显示和隐藏
     */
    private void refreshTimeLines() {
        DynamicObjectCollection keyEventEntry = getKeyEventEntry();
        CardEntry cardEntry = getView().getControl("keyevententity");
        // With two or more rows, the connector on the second-to-last row is shown and the last
        // row's connector is hidden, since no event follows it. For example, with 3 rows row 1 is
        // shown, row 2 is hidden and row 0 keeps its current state.
        if(keyEventEntry.size()>1) {
            cardEntry.setChildVisible(true,keyEventEntry.size()-2,TIME_LINES_LABEL_AP);
        }
        cardEntry.setChildVisible(Boolean.FALSE, keyEventEntry.size() - 1, TIME_LINES_LABEL_AP);
    }

    /**
     * 根据事件描述是否为空控制描述面板的显示
     */
    private void refreshCardEntryDesc(Iterable<DynamicObject> keyEventEntry) {
        // Index i follows the collection's iteration order, so the panel toggled for each row
        // matches only when the collection and the card entry share the same row order.
        int i = 0;
        for (DynamicObject keyEventDataEntity : keyEventEntry) {
            boolean descBlank = StringUtils.isBlank(keyEventDataEntity.getString("eventdesc"));
            getKeyEventCardEntry().setChildVisible(!descBlank, i, CARD_ENTRY_FLEX_PANEL_AP_DESC);
            i++;
        }
    }

    /**
     * 获取开发事件的CardEntry
     * @return 开发事件的CardEntry
     */
    private CardEntry getKeyEventCardEntry() {
        return getView().getControl("keyevententity");
    }

    /**
     * 开发事件按照时间及修改时间进行倒序排列
     */
    private void sortEntryData() {
        // Sorts by eventtime newest first and breaks ties by eventmodifydate newest first.
        // reverseOrder compares the dates directly, so every row needs both dates set for the sort
        // to complete.
        DynamicObjectCollection entryEntity=getKeyEventEntry();
        // 排序: 先日期 后提交时间
        Comparator<DynamicObject> eventDateCompare =
                Comparator.comparing(row -> row.getDate("eventtime"),Comparator.reverseOrder());
        Comparator<DynamicObject> modifyDateCompare =
                Comparator.comparing(row -> row.getDate("eventmodifydate"),Comparator.reverseOrder());
        // 排序并替换
        List<DynamicObject> sortedRows = entryEntity.stream()
                .sorted(eventDateCompare.thenComparing(modifyDateCompare)).collect(Collectors.toList());
        // The sorted rows are written back by index into the same collection instead of replacing
        // it, so the model keeps its entry object; updateView then repaints the card entry.
        for (int i = 0; i < sortedRows.size(); i++) {
            entryEntity.set(i, sortedRows.get(i));
        }
        getView().updateView("keyevententity");
    }

    /**
     * 注册界面事件
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        // The three key event buttons go through addClickListeners. The history label is fetched
        // as a Label and registered with this plugin, which receives its clicks in click().
        super.registerListener(eventObject);
        addClickListeners(KEY_EVENT_NEW,KEY_EVENT_EDIT,KEY_EVENT_DELETE);
        Label hisLabel = getControl(BTN_SHOWHIS);
        hisLabel.addClickListener(this);
    }

    /**
     * 重写绑定数据前处理方法
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Without a pkId (for example, when adding a new record), neither the header form nor the
        // entryshow grid is built.
        FormShowParameter formShowParameter=this.getView().getFormShowParameter();
        Object succssorId = ((BaseShowParameter) formShowParameter).getPkId();
        if (succssorId == null) {
            return;
        }
        this.showHeadFlex();
        // Filtering is applied to a clone, so dropping rows outside the permitted orgs affects
        // only the display grid and leaves the model's entryentity collection in place.
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection cloneEntry = (DynamicObjectCollection) entry.clone();

        // A null set means no org restriction and keeps every row. A non-null set, even an empty
        // one, keeps only rows whose targetpos adminorg id it contains.
        Set<Long> adminOrgSet = ExternalDataService.getAdminOrgSetByPermItem(
                this.getView().getFormShowParameter().getCheckRightAppId(), "sucp_sucptarget",
                "47150e89000000ac", "adminorg");
        if (adminOrgSet != null) {
            cloneEntry.removeIf(dynamicObject -> {
                DynamicObject target = dynamicObject.getDynamicObject("targetpos");
                long adminOrgId = target.getLong("adminorg.id");
                return !adminOrgSet.contains(adminOrgId);
            });
        }
        // When no row survives the filter, entryshow is hidden and showEntry is never called.
        if (CollectionUtils.isEmpty(cloneEntry)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "entryshow" });
        } else {
            showEntry(cloneEntry);
        }

    }

    /**
     * Rebuilds the read-only entryshow grid in two passes over the given rows. The first pass
     * collects all job ids, position ids and the ids of targets that have jobs, so each lookup
     * runs once for the whole batch. The second pass sorts the rows, builds incumbent text per row
     * and adds one grid row each.
     */
    private void showEntry(DynamicObjectCollection entry) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        List<Long> jobIds = new ArrayList<>();
        List<Long> posIds = new ArrayList<>();
        Set<Long> jobTargetIds = new HashSet<>();

        entry.forEach(dynamicObject -> {
            DynamicObject dy = dynamicObject.getDynamicObject("targetpos");
            if (Objects.isNull(dy)) {
                return;
            }
            // 获取职位
            List<Long> addJobExistIds = dy.getDynamicObjectCollection("muljob").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(addJobExistIds)) {
                jobIds.addAll(addJobExistIds);
                jobTargetIds.add(dy.getLong("id"));
            }
            // 获取岗位
            List<Long> posExistIds = dy.getDynamicObjectCollection("mulpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(posExistIds)){
                posIds.addAll(posExistIds);
            }
        });

        // The job lookup is skipped when no job ids were collected. The empty map that results
        // also switches off the job branch in the second pass.
        Map<Long, Map<Long, Long>> targetJobOrgMap = loadJobAdminOrgMap(keyPositionService, jobTargetIds);
        Map<Long, List<DynamicObject>> jobIncumbentRpcInfos = CollectionUtils.isEmpty(jobIds)
                ? Collections.emptyMap() : ExternalDataService.queryEmpPosPrgRelBySignList("job", jobIds);
        Map<Long, String> incumbentPosInfos = keyPositionService.getIncText2("position", posIds);

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Old display rows are deleted before the batch insert, and beginInit and endInit bracket
        // the batch creation so the grid is replaced whole on each bind.
        model.deleteEntryData("entryshow");
        model.beginInit();

        // The field order set here must match the value order in each addRow call: target, ready,
        // incumbent, itemchoosed, candidate, effective time, failure time.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("targetposshow", new Object[0]);
        setter.addField("readyshow", new Object[0]);
        setter.addField("incumbentshow", new Object[0]);
        setter.addField("itemchoosedshow", new Object[0]);
        setter.addField("candidateshow", new Object[0]);
        setter.addField("effectivetimeshow", new Object[0]);
        setter.addField("failuretimeshow", new Object[0]);

        // Rows sort by itemchoosed descending as strings, so "1" comes before "0". Within a group,
        // rows without effectivetime come first, then the newest effectivetime. This reorders the
        // collection passed in.
        entry.sort(Comparator.comparing((dy) -> {
            return ((DynamicObject)dy).getString("itemchoosed");
        }, Comparator.reverseOrder()).thenComparing((dy) -> {
            return ((DynamicObject)dy).getDate("effectivetime");
        }, Comparator.nullsFirst(Comparator.reverseOrder())));

        entry.forEach(dynamicObject -> {
            DynamicObject target = dynamicObject.getDynamicObject("targetpos");
            if (Objects.isNull(target)) {
                return;
            }
            String incumbentInfos = "";
            List<Long> addJobExistIds = target.getDynamicObjectCollection("muljob").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            // Job incumbent text uses only the first job of the target. Its admin org comes from
            // loadJobAdminOrgMap and is null when the target has no active job row for that job.
            if(!CollectionUtils.isEmpty(addJobExistIds) && !CollectionUtils.isEmpty(jobIncumbentRpcInfos)) {
                // 按第一个职位及其对应的行政组织获取在任者信息
                Long jobId = addJobExistIds.get(0);
                Map<Long, Long> jobOrgMap = targetJobOrgMap.get(target.getLong("id"));
                Long adminOrgId = jobOrgMap == null ? null : jobOrgMap.get(jobId);

                incumbentInfos = keyPositionService.getIncText2AdminOrg(adminOrgId, jobId, jobIncumbentRpcInfos);

            }

            // When the target has positions and position data exists, the joined position text
            // replaces any job text for the row, even if the join is empty. For example, positions
            // 11 → "a;b" and 12 → "c" give "a;b;c", and a position with no text is skipped.
            List<Long> posExistIds = target.getDynamicObjectCollection("mulpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(posExistIds) && !CollectionUtils.isEmpty(incumbentPosInfos)) {
                List<String> groupInc = new ArrayList(10);
                Iterator posIdIterator = posExistIds.iterator();

                String inc;
                while(posIdIterator.hasNext()) {
                    Long posId = (Long)posIdIterator.next();
                    inc = incumbentPosInfos.get(posId);
                    if (HRStringUtils.isNotEmpty(inc)) {
                        List<String> incArr = Arrays.asList(inc.split(";"));
                        groupInc.addAll(incArr);
                    }
                }
                incumbentInfos = CollectionUtils.isEmpty(groupInc) ? "" : StringUtils.join(groupInc.toArray(), ";");
            }

            // Rows whose targetpos is null were skipped above, so the grid can hold fewer rows
            // than the entry.
            setter.addRow(new Object[]{target.getLong("id"), dynamicObject.getLong("ready.id"), incumbentInfos, dynamicObject.getString("itemchoosed"), dynamicObject.getLong("candidate.id"), dynamicObject.getDate("effectivetime"), dynamicObject.getDate("failuretime")});
        });

        model.batchCreateNewEntryRow("entryshow", setter);
        model.endInit();
        this.getView().updateView("entryshow");
        // Once rows exist, the empty-state panel is hidden.
        this.getView().setVisible(Boolean.FALSE, new String[]{"emptypanelshow"});
        // The changed flag is cleared so that building the display grid alone does not count as an
        // unsaved edit of the record.
        this.getModel().setDataChanged(false);
    }

    /**
     * Returns a map of target id → (job id → adminorgjob id), built only from jobentryentity rows
     * with jobstatus "1" and a nonzero job id. The result is never null and is empty when there
     * are no ids or no targets. For example, target 7 with rows (job 3, status "1", org 9) and
     * (job 4, status "0") yields {7: {3: 9}}.
     */
    private Map<Long, Map<Long, Long>> loadJobAdminOrgMap(IKeyPositionApplicationService keyPosition, Set<Long> jobTargetIds) {
        Map<Long, Map<Long, Long>> targetJobOrgMap = new HashMap();
        if (CollectionUtils.isEmpty(jobTargetIds)) {
            return targetJobOrgMap;
        } else {
            DynamicObject[] targets = keyPosition.qfilterKeyPosQuery("id,jobentryentity,jobentryentity.job,jobentryentity.jobstatus,jobentryentity.adminorgjob", new QFilter[]{new QFilter("id", "in", jobTargetIds)});
            if (targets != null && targets.length != 0) {
                for(int index = 0; index < targets.length; ++index) {
                    DynamicObject target = targets[index];
                    DynamicObjectCollection jobEntry = target.getDynamicObjectCollection("jobentryentity");
                    if (!CollectionUtils.isEmpty(jobEntry)) {
                        // The inner map is created for every target that has job rows, even when
                        // no row passes the status filter; such a target ends up with an empty
                        // inner map.
                        Map<Long, Long> jobOrgMap = targetJobOrgMap.computeIfAbsent(target.getLong("id"), (k) -> {
                            return new HashMap();
                        });
                        jobEntry.stream().filter((row) -> {
                            return "1".equals(row.getString("jobstatus"));
                        }).forEach((row) -> {
                            long jobId = row.getLong("job.id");
                            if (jobId != 0L) {
                                jobOrgMap.put(jobId, row.getLong("adminorgjob.id"));
                            }

                        });
                    }
                }

                return targetJobOrgMap;
            } else {
                return targetJobOrgMap;
            }
        }
    }

    /**
     * 重写绑定数据后处理方法
     * 判断描述是否展示
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Description panels are shown per row only when eventdesc is non-blank, matched by index
        // against the bound card entry rows.
        super.afterBindData(e);
        CardEntry control = getView().getControl("keyevententity");
        DynamicObjectCollection entryEntity = getKeyEventEntry();
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject dynamicObject  = entryEntity.get(rowIndex);
            String eventDesc = dynamicObject.getString("eventdesc");
            if (StringUtils.isBlank(eventDesc)) {
                control.setChildVisible(false, rowIndex, CARD_ENTRY_FLEX_PANEL_AP_DESC);
            } else {
                control.setChildVisible(true, rowIndex, CARD_ENTRY_FLEX_PANEL_AP_DESC);
            }
        }
        BillShowParameter formShowParameter = (BillShowParameter) getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // In view status the new button and each existing row's edit and delete buttons are
        // hidden.
        if (OperationStatus.VIEW == status) {
            this.hiddenEntryBtn();
        }
        // The whole key event area is hidden when there are no rows.
        this.eventDataFlexVisible(GJSJ_FLEX);
    }

    /**
     * 点击事件
     * @param evt 控件被点击的事件对象。
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the history label is handled here; other controls receive only the base class
        // handling called above.
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            case BTN_SHOWHIS:
                showEchelonHisForm();
                break;
        }
    }

    /**
     * @description 显示梯队变动历史
     */
    private void showEchelonHisForm() {
        // 准备自定义参数
        Map<String, Object> params = new HashMap<>(16);
        // Shows the slide form first, then stores the employee id under "employee" through
        // setSlideFormCustomParam, keyed by the same form id "sucp_echehisshow".
        DynamicObject employee = (DynamicObject) this.getModel().getValue("employee");
        params.put("employee", employee.getLong("id"));
        // 创建梯队变动历史侧滑表单
        ISlideFormService slideFormService = new EcheHisSlideForm();
        // 显示梯队变动历史侧滑表单
        slideFormService.showSlideForm("sucp_echehisshow",this.getView());
        // 设置自定义参数
        slideFormService.setSlideFormCustomParam("sucp_echehisshow",params);
    }

    /**
     * 判断当前继任者是否没有开发事件
     * @return 无事件为true  有事件为false
     */
    public boolean eventDataEmpty() {
        DynamicObjectCollection keyEventEntry = getKeyEventEntry();
        return keyEventEntry.size() == 0;
    }

    /**
     * 控制开发事件整体分录是否显示
     * @param dataFlex 开发事件整体分录
     */
    public void eventDataFlexVisible(String dataFlex) {
        boolean dataEmpty = eventDataEmpty();
        getView().setVisible(!dataEmpty,dataFlex);
    }

    /**
     * 隐藏开发事件相关按钮
     */
    private void hiddenEntryBtn() {
        // Hides the top-level new button, then hides the edit and delete buttons on every row that
        // exists at this moment.
        getView().setVisible(Boolean.FALSE,KEY_EVENT_NEW);
        this.hiddenCardEntryBtn();
    }

    private void hiddenCardEntryBtn() {
        CardEntry entry = getControl("keyevententity");
        int size = getKeyEventEntry().size();
        for (int i = 0; i < size; i++) {
            entry.setChildVisible(false, i, KEY_EVENT_EDIT,KEY_EVENT_DELETE);
        }
    }

    /**
     * Embeds "sucp_successorhead" in view status inside the container "head", passing the current
     * record's employee id under the custom parameter "employee".
     */
    private void showHeadFlex() {
        // 继任者表头页面参数
        FormShowParameter fsp = new FormShowParameter();
        // 在容器中打开
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("head");
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setFormId("sucp_successorhead");
        DynamicObject dataEntity = getModel().getDataEntity();
        long employeeId = dataEntity.getLong("employee.id");
        // 构造自定义参数
        Map<String, Object> map = new HashMap<>(1);
        // 将员工ID传递到表头页面
        map.put("employee", employeeId);
        fsp.setCustomParams(map);
        fsp.setSendToClient(false);
        fsp.getPageId();
        this.getView().showForm(fsp);
    }

    /**
     * Cancels save with an error notification under the same condition preOpenForm uses to force
     * view status, so a record in that state can never be saved from this page.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObject dy = getModel().getDataEntity();
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            // 校验 若为移出或均未选中 则不允许保存
            if (dy.getString("successorstatus").equals("20")|| entry.stream().allMatch(o -> o.getString("itemchoosed").equals("0"))){
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，该继任者被已提名的关键岗位移除继任。","SuccessorEdit_3","tdc-sucp-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作后处理
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 获取点击按钮的key
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The dialogs open after their operations complete; what the user enters comes back later
        // through closedCallBack, not as a return value here.
        if (KEY_EVENT_ENTRY_NEW.equals(operateKey)) {
            this.showNewKeyEventDlg();
        }
        if (KEY_EVENT_ENTRY_EDIT.equals(operateKey)) {
            this.showEditKeyEventDlg();
        }
        // A delete only redraws the timeline connectors after the row is gone.
        if (KEY_EVENT_ENTRY_DEL.equals(operateKey)){
            this.refreshTimeLines();
        }
        // After a successful save, the page invokes refresh so it reloads the stored record and
        // the load and bind steps run again.
        if ("save".equals(operateKey) && operationResult.isSuccess()){
            getView().invokeOperation("refresh");
        }
    }

    private void showNewKeyEventDlg() {
        FormShowParameter showParameter = getKeyEventFormParameter();
        // A row value of -1 tells setKeyEventDataToCardEntry to insert a new row at index 0
        // instead of overwriting one.
        showParameter.setCustomParam("key_event_entry_row", -1);
        getView().showForm(showParameter);
    }

    private void showEditKeyEventDlg() {
        FormShowParameter showParameter = getKeyEventFormParameter();
        // The current row index selects the fields copied into the dialog and is also sent back as
        // key_event_entry_row, so the callback overwrites that same row.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("keyevententity");
        Map<String, Object> customParam = getCurrentRowData(currentRowIndex);
        customParam.put("key_event_entry_row",getModel().getEntryCurrentRowIndex("keyevententity"));
        showParameter.getCustomParams().putAll(customParam);
        showParameter.setStatus(OperationStatus.EDIT);
        getView().showForm(showParameter);
    }

    /**
     * Copies the five editable event fields of the row at the given index into a new map. The
     * index must be a valid row of keyevententity.
     */
    private Map<String, Object> getCurrentRowData(int currentRowIndex) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject curRowObj = dataEntity.getDynamicObjectCollection("keyevententity").get(currentRowIndex);
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(5);
        customParam.put("eventtime", curRowObj.get("eventtime"));
        customParam.put("eventname", curRowObj.get("eventname"));
        customParam.put("eventdesc", curRowObj.get("eventdesc"));
        customParam.put("eventmodify", curRowObj.get("eventmodify"));
        customParam.put("eventmodifydate", curRowObj.get("eventmodifydate"));
        return customParam;
    }

    private FormShowParameter getKeyEventFormParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sucp_developeventdlg");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setSendToClient(true);
        // The callback's action id is the form id itself, and closedCallBack matches on that
        // string.
        showParameter.setCloseCallBack(new CloseCallBack(this, "sucp_developeventdlg"));
        return showParameter;
    }

    /** 关闭回调 */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 获取被关闭的弹出页面标志
        String actionId = closedCallBackEvent.getActionId();
        // When the dialog closes without return data, the entry stays unchanged.
        if ("sucp_developeventdlg".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // 有返回数据时回写到关键事件分录
            if (!Objects.isNull(returnData)) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                setKeyEventDataToCardEntry(returnDataMap);
            }
        }
    }

    private void setKeyEventDataToCardEntry(Map<String, Object> returnDataMap) {
        // Expects key_event_entry_row as an int and key_event_data as a DynamicObject. A value of
        // -1 creates a row at index 0, so new events appear at the top; any other value overwrites
        // that row.
        int entryRow = (int) returnDataMap.get("key_event_entry_row");
        DynamicObject keyEventDataEntity = (DynamicObject) returnDataMap.get("key_event_data");
        int appendRowIndex;
        if (entryRow == -1) {
            appendRowIndex = getView().getModel().createNewEntryRow("keyevententity", 0, null);
        } else {
            appendRowIndex = entryRow;
        }
        getView().getModel().setValue("eventtime", keyEventDataEntity.get("eventtime"), appendRowIndex);
        getView().getModel().setValue("eventname", keyEventDataEntity.get("eventname"), appendRowIndex);
        getView().getModel().setValue("eventdesc", keyEventDataEntity.get("eventdesc"), appendRowIndex);
        getView().getModel().setValue("eventmodify", keyEventDataEntity.get("eventmodify"), appendRowIndex);
        getView().getModel().setValue("eventmodifydate", keyEventDataEntity.get("eventmodifydate"), appendRowIndex);
        // After the write, the connectors, description panels and area visibility are refreshed,
        // since the row count or description may have changed; rows are not sorted again here.
        this.refreshTimeLines();
        this.refreshCardEntryDesc(this.getKeyEventEntry());
        this.eventDataFlexVisible(GJSJ_FLEX);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Writes incumbent text into each row's "incumbent" field in place. Job text comes from
     * getIncText2 for the first job, without resolving its admin org. When positions have data,
     * the joined position text overwrites the job text.
     */
    public void handleInc(DynamicObjectCollection entry) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        List<Long> jobIds = new ArrayList<>();
        List<Long> posIds = new ArrayList<>();
        entry.forEach(dynamicObject -> {
            DynamicObject dy = dynamicObject.getDynamicObject("targetpos");
            if (Objects.isNull(dy)) {
                return;
            }
            // 获取职位
            List<Long> addJobExistIds = dy.getDynamicObjectCollection("muljob").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(addJobExistIds)) {
                jobIds.addAll(addJobExistIds);
            }
            // 获取岗位
            List<Long> posExistIds = dy.getDynamicObjectCollection("mulpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(posExistIds)) {
                posIds.addAll(posExistIds);
            }
        });
        // Both lookups are batched over all rows before the second pass writes any row.
        Map<Long, String> incumbentJobInfos = keyPositionService.getIncText2("job", jobIds);
        Map<Long, String> incumbentPosInfos = keyPositionService.getIncText2("position", posIds);
        entry.forEach(dynamicObject -> {
            DynamicObject dy = dynamicObject.getDynamicObject("targetpos");
            if (Objects.isNull(dy)) {
                return;
            }
            List<Long> addJobExistIds = dy.getDynamicObjectCollection("muljob").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(addJobExistIds) && !CollectionUtils.isEmpty(incumbentJobInfos)) {
                // A job missing from the map sets incumbent to whatever get returns for it.
                dynamicObject.set("incumbent", incumbentJobInfos.get(addJobExistIds.get(0)));
            }
            List<Long> posExistIds = dy.getDynamicObjectCollection("mulpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(posExistIds) && !CollectionUtils.isEmpty(incumbentPosInfos)) {
                List<String> groupInc = new ArrayList(10);
                Iterator posIdIterator = posExistIds.iterator();
                String inc;
                while(posIdIterator.hasNext()) {
                    Long posId = (Long)posIdIterator.next();
                    inc = incumbentPosInfos.get(posId);
                    if (HRStringUtils.isNotEmpty(inc)) {
                        List<String> incArr = Arrays.asList(inc.split(";"));
                        groupInc.addAll(incArr);
                    }
                }
                // A target whose positions all lack text gets an empty string rather than keeping
                // the job text.
                dynamicObject.set("incumbent", CollectionUtils.isEmpty(groupInc) ? "" : StringUtils.join(groupInc.toArray(), ";"));
            }
        });
    }
}
