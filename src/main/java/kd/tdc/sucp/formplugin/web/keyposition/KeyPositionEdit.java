/*
 * Drives the edit form for a key position (succession target), whose successor types are picked in
 * a multi-select field that decides which tabs and buttons show: positions, jobs and proposed new
 * positions. Each kind has a stored entry whose rows carry a status ("1" active, "2" retired) and
 * a display entry (the *historyentry tables) that the user actually edits. On bind, the display
 * entries are rebuilt from the stored ones. The user fills them through an F7 list or modal forms,
 * whose closed callbacks write rows back. On save or confirm-change, the entries are checked with
 * a dry-run operation. They are then reconciled into the stored entries, together with the header
 * fields mulpos, muljob, muladdpos and isgroup.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * 关键岗位表单插件
 */
public final class KeyPositionEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log LOG = LogFactory.getLog(KeyPositionEdit.class);

    /**
     * 继任者类型
     */
    private static final String TYPEMUL = "typemul";
    /**
     * 选择岗位
     */
    private static final String BTN_POS = "btnpos";
    /**
     * Button keys double as close-callback action ids: itemClick passes them to showEditForm, and
     * closedCallBack routes the returned data by them.
     */
    private static final String BTN_JOB = "btnjob";
    private static final String BTN_ADDPOS = "btnaddpos";

    private static final String GETPOS_BAR = "getposbar";
    private static final String KEYPOS_BAR = "keypostoolbar";
    private static final String GETPOS_ITEM = "getpositem";
    /**
     * Row-edit operation keys: afterDoOperation opens the matching modal with this key, so the
     * same key comes back as the action id in closedCallBack.
     */
    private static final String EDITENTRY_POSITION_OP = "editentry_position";
    private static final String EDITENTRY_JOB_OP = "editentry_job";
    private static final String EDITENTRY_ADDPOS_OP = "editentry_addpos";
    private static final String TAB = "tabap";
    private static final String TAB_POS = "tabpos";
    private static final String TAB_JOB = "tabjob";
    private static final String TAB_ADDPOS = "tabaddpos";
    private static final String PAGE_INDEX = "pageindex";

    /**
     * Handled exactly like "confirmchange" in both beforeDoOperation and afterDoOperation.
     */
    private static final String OP_CONFIRM_CHANGE = "confirmchangenoaudit";
    /**
     * Page-cache key that afterBindData sets to "1" on every bind.
     */
    private static final String SKIP_VALIDATE_VERSION_CHANGE = "skipValidateVersionChange";
    private static final String BTN_INSERTDATA = "insertdatabtn";
    private static final String BTN_SAVE = "bar_save";

    private static final String BTN_POSHISTORY = "btnposhistory";
    private static final String BTN_POSHISTORY_CANCEL = "btncancelposhistory";
    private static final String RADIOGOUP_KEY = "radiogroupfield";

    private static final String PANEL_KEY = "flexpanelapgroup";
    /**
     * Multi-select position F7 field; a change to it rebuilds poshistoryentry from the whole
     * selection in propertyChanged.
     */
    private static final String MUL_POSBASEDATA = "mulposbasedata";

    /**
     * Panel shown in place of the detail panel and toolbar when no successor types are configured.
     */
    private static final String DEFAULT_FLEX = "defaultflex";

    private static final String POSDETAIL_FLEX = "posdetailflex";


    /**
     * Clicks on both toolbars go to itemClick. The type field reports finished F7 picks to
     * afterF7Select, and the position F7 reports opening to beforeF7Select. The controls must
     * be of exactly these edit types.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(GETPOS_BAR, KEYPOS_BAR);
        MulBasedataEdit typeMul = this.getControl(TYPEMUL);
        typeMul.addAfterF7SelectListener(this);

        BasedataEdit mulPosBasedata = this.getControl(MUL_POSBASEDATA);
        mulPosBasedata.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record has no position or job rows yet, so the requirement item starts hidden;
        // setRequireFlex shows it once such rows exist.
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.FALSE, GETPOS_ITEM);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        // The default panel is hidden first so that it shows only when the check below finds no
        // configured types.
        this.getView().setVisible(Boolean.FALSE, DEFAULT_FLEX);
        //设置页签
        initTabAndBtnByType();
        DynamicObject[] typeDys = keyPositionService.getSucpTypes();
        // With no configured types the form cannot be filled, so the detail panel and toolbar are
        // swapped for the default panel.
        if (HRArrayUtils.isEmpty(typeDys)) {
            this.getView().setVisible(Boolean.FALSE, POSDETAIL_FLEX, KEYPOS_BAR);
            this.getView().setVisible(Boolean.TRUE, DEFAULT_FLEX);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(SKIP_VALIDATE_VERSION_CHANGE, "1");
        //历史数据只读查看时隐藏按钮
        Boolean customParam = (Boolean) this.getView().getFormShowParameter().getCustomParam(
                "hisViewReadOnly");
        if (customParam != null && customParam) {
            this.getView().setVisible(Boolean.FALSE, BTN_INSERTDATA, BTN_SAVE);
        }
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String status = (String) getModel().getValue("status");
        // A record in status C opened for view or edit shows every stored row, retired ones
        // included, with the status columns visible ("0"). Any other case shows only active rows
        // ("1") and hides those columns.
        if ((OperationStatus.VIEW.equals(operationStatus)
                || OperationStatus.EDIT.equals(operationStatus)) && status.equals("C")) {
            this.getView().setVisible(Boolean.TRUE, "poshistorystatus", "jobhistorystatus",
                    "addposhistorystatus");
            refreshEntry("0");
        } else {
            this.getView().setVisible(Boolean.FALSE, "poshistorystatus", "jobhistorystatus",
                    "addposhistorystatus");
            refreshEntry("1");
        }
        // Runs after the entries are rebuilt because it counts the rebuilt display rows.
        setRequireFlex();
    }


    /**
     * Rebuilds addposhistoryentry from the stored add-position rows. type "0" keeps every row and
     * "1" keeps only status "1". Values already typed into a display row for the same add-position
     * id win over the stored object's own attributes. The last column marks rows absent from the
     * saved record's active rows.
     */
    private void showInitaddPosEntry(DynamicObjectCollection addposentitys,
        DynamicObjectCollection addposhisentitys, String type) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        Object boid = getBoid();
        Map<Long, DynamicObject> map = new HashMap<>();
        // Keyed by the add-position id already in the display entry; on duplicate ids the first
        // row is kept. This is read before deleteEntryData clears the entry below.
        Map<Long, DynamicObject> hismap = addposhisentitys.stream().collect(
                Collectors.toMap(value -> value.getLong("addposhistory.id"), value -> value,
                        (v1, v2) -> v1));
        //已保存的单据重新进入
        if (Objects.nonNull(boid)) {
            DynamicObject dyd = keyPositionService.queryPkId(boid);
            List<DynamicObject> dbposList = dyd.getDynamicObjectCollection("addposentryentity")
                    .stream().filter(o1 -> o1.getString("addposstatus").equals("1"))
                    .collect(Collectors.toList());
            map = dbposList.stream()
                    .collect(Collectors.toMap(value -> value.getLong("addpos.id"), value -> value,
                            (v1, v2) -> v1));
        }

        // Copied into an effectively final variable so the row lambda below can read it.
        Map<Long, DynamicObject> finalMap = map;
        // Sorts status ascending and then creation time newest first, with missing times last: the
        // inner comparator is status descending and time ascending with nulls first, and the whole
        // chain is reversed. Example: (2,t1),(1,t2),(1,t3) with t3 later than t2 becomes
        // (1,t3),(1,t2),(2,t1).
        List<DynamicObject> posList =
                (type.equals("0") ? addposentitys :
                        addposentitys.stream()
                                .filter(o1 -> o1.getString("addposstatus").equals("1"))
                                .collect(Collectors.toList())).stream().sorted(Comparator
                        .comparing((DynamicObject p) -> p.getString("addposstatus"),
                                Comparator.reverseOrder())
                        .thenComparing(q -> q.getDate("addposcreatetime"),
                                Comparator.nullsFirst(Date::compareTo)).reversed())
                        .collect(Collectors.toList());

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The old display rows must go before the rebuild, or the batch insert would append
        // duplicates.
        model.deleteEntryData("addposhistoryentry");
        // beginInit/endInit bracket the batch fill so the model does not raise property-change
        // events for every value written.
        model.beginInit();
        // The field order here must match the order of values in each addRow array below.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("addposhistory");
        setter.addField("addposhistorytime");
        setter.addField("addposhistorycreator");
        setter.addField("addposhistorystatus");
        setter.addField("addposindex");
        setter.addField("addposadminorg");
        setter.addField("addposnumber");
        setter.addField("addposname");
        setter.addField("addpostime");
        setter.addField("addpostype");
        setter.addField("addposjob");
        setter.addField("addposoptype");

        posList.forEach(dy -> {
            // seq is 1-based, so subtracting 1 gives the zero-based row index used to reach the
            // stored row later.
            int addposIndex = dy.getInt("seq") - 1;
            DynamicObject dynamicObject = dy.getDynamicObject("addpos");
            long addposId = HRDyObjectPropUtil.getId(dy.getDynamicObject("addpos"));
            DynamicObject his = hismap.get(addposId);

            long adminOrgId;
            long posTypeId;
            long jobId;
            String name;
            String number;
            Date addtime;
            if (Objects.nonNull(his)) {
                // An unset base-data reference is written as id 0 rather than null.
                adminOrgId = his.getDynamicObject("addposadminorg") == null ? 0 :
                        his.getLong("addposadminorg.id");
                posTypeId = his.getDynamicObject("addpostype") == null ? 0 :
                        his.getLong("addpostype.id");
                jobId = his.getDynamicObject("addposjob") == null ? 0 :
                        his.getLong("addposjob.id");
                name = his.getString("addposname");
                number = his.getString("addposnumber");
                addtime = his.getDate("addpostime");
            } else {
                adminOrgId =
                        dynamicObject == null ? 0 : dynamicObject.getLong("adminorg.id");
                posTypeId =
                        dynamicObject == null ? 0 : dynamicObject.getLong("postype.id");
                jobId = dynamicObject == null ? 0 : dynamicObject.getLong("job.id");
                name = dynamicObject == null ? null : dynamicObject.getString("name");
                number =
                        dynamicObject == null ? null : dynamicObject.getString("number");
                addtime =
                        dynamicObject == null ? null : dynamicObject.getDate("addtime");
            }

            // The last value is true when the id is not among the saved record's active rows. When
            // boid is absent the map is empty, so every row is marked true.
            setter.addRow(new Object[]{HRDyObjectPropUtil.getId(dynamicObject),
                    dy.getDate("addposcreatetime"),
                    HRDyObjectPropUtil.getId(dy.getDynamicObject("addposcreator")),
                    dy.getString("addposstatus"), addposIndex, adminOrgId, number, name, addtime,
                    posTypeId, jobId, finalMap.get(addposId) == null});
        });
        // All rows are created in one call from the setter rather than one createNewEntryRow per
        // row.
        model.batchCreateNewEntryRow("addposhistoryentry", setter);
        model.endInit();
        this.getView().updateView("addposhistoryentry");
    }


    /**
     * Rebuilds jobhistoryentry from the stored job rows, using the same status filter and sort as
     * the add-position variant. Each row also gets incumbent text for its org and job pair, and a
     * flag for jobs returned by the external job query.
     */
    private void showInitJobEntry(DynamicObjectCollection jobentitys, String type) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        Object boid = getBoid();
        Map<Long, DynamicObject> map = new HashMap<>();
        if (Objects.nonNull(boid)) {
            DynamicObject dyd = keyPositionService.queryPkId(boid);
            List<DynamicObject> dbposList = dyd.getDynamicObjectCollection("jobentryentity")
                    .stream().filter(o1 -> o1.getString("jobstatus").equals("1"))
                    .collect(Collectors.toList());
            map = dbposList.stream()
                    .collect(Collectors.toMap(value -> value.getLong("job.id"), value -> value,
                            (v1, v2) -> v1));
        }
        // Same order as the add-position rebuild: status "1" rows first, newest creation time
        // first within a status, null times last.
        List<DynamicObject> posList =
                (type.equals("0") ? jobentitys :
                        jobentitys.stream().filter(o1 -> o1.getString("jobstatus").equals("1"))
                                .collect(Collectors.toList())).stream().sorted(Comparator
                        .comparing((DynamicObject p) -> p.getString("jobstatus"),
                                Comparator.reverseOrder())
                        .thenComparing(q -> q.getDate("jobcreatetime"),
                                Comparator.nullsFirst(Date::compareTo)).reversed())
                        .collect(Collectors.toList());

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("jobhistoryentry");
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("jobhistory");
        setter.addField("adminorghisjob");
        setter.addField("jobhistorytime");
        setter.addField("jobhistorycreator");
        setter.addField("jobhistorystatus");
        setter.addField("jobindex");
        setter.addField("jobhistoryincumbent");
        setter.addField("joboptype");
        setter.addField("jobhistoryisexceptional");
        Map<Long, DynamicObject> finalMap = map;
        List<Long> posIds = posList.stream().map(o -> o.getLong("job.id"))
                .collect(Collectors.toList());
        //岗位（职位）属于停用岗位(状态：停用)
        DynamicObject[] disablePosDys = ExternalDataService.queryEnableJobInfo(posIds);
        Set<Long> disablePosIds = new HashSet<>(16);
        if (HRArrayUtils.isNotEmpty(disablePosDys)) {
            disablePosIds = Arrays.stream(disablePosDys).map(o -> o.getLong("id"))
                    .collect(Collectors.toSet());
        }
        Set<Long> finalDisablePosIds = disablePosIds;
        // Fetched once for all job ids so the per-row lookup below needs no further remote calls.
        Map<Long, List<DynamicObject>> incumbentRpcInfos =
                ExternalDataService.queryEmpPosPrgRelBySignList("job", posIds);
        posList.forEach(dy -> {
            int jobIndex = dy.getInt("seq") - 1;
            long jobId = HRDyObjectPropUtil.getId(dy.getDynamicObject("job"));
            long adminorgId = HRDyObjectPropUtil.getId(dy.getDynamicObject("adminorgjob"));
            DynamicObject dbdy = finalMap.get(jobId);
            String jobStatus = dy.getString("jobstatus");
            // The last value is "1" only for an active row whose job id is in the returned set.
            // Example: a status "2" row is always "0", and a status "1" row with id 7 is "1" only
            // if 7 was returned.
            setter.addRow(new Object[]{jobId, adminorgId, dy.getDate("jobcreatetime"),
                    HRDyObjectPropUtil.getId(dy.getDynamicObject("jobcreator")), jobStatus,
                    jobIndex, keyPositionService.getIncText2AdminOrg(adminorgId, jobId, incumbentRpcInfos),
                    dbdy == null,
                    !"1".equals(jobStatus) || CollectionUtils.isEmpty(finalDisablePosIds) ? "0" :
                            (finalDisablePosIds.contains(jobId) ? "1" : "0")});
        });
        model.batchCreateNewEntryRow("jobhistoryentry", setter);
        model.endInit();
        this.getView().updateView("jobhistoryentry");
    }

    /**
     * Rebuilds poshistoryentry from the stored position rows with the same filter and sort as the
     * other two rebuilds. It also fills each position's job, its incumbent text and a flag for
     * positions returned by the external query.
     */
    private void showInitPosEntry(DynamicObjectCollection posentitys, String type) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        Object boid = getBoid();
        Map<Long, DynamicObject> map = new HashMap<>();
        if (Objects.nonNull(boid)) {
            DynamicObject dyd = keyPositionService.queryPkId(boid);
            List<DynamicObject> dbposList = dyd.getDynamicObjectCollection("posentryentity")
                    .stream().filter(o1 -> o1.getString("posstatus").equals("1"))
                    .collect(Collectors.toList());
            map = dbposList.stream()
                    .collect(Collectors.toMap(value -> value.getLong("pos.id"), value -> value,
                            (v1, v2) -> v1));
        }
        List<DynamicObject> posList =
                (type.equals("0") ? posentitys :
                        posentitys.stream().filter(o1 -> o1.getString("posstatus").equals("1"))
                                .collect(Collectors.toList())).stream().sorted(Comparator
                        .comparing((DynamicObject p) -> p.getString("posstatus"),
                                Comparator.reverseOrder())
                        .thenComparing(q -> q.getDate("poscreatetime"),
                                Comparator.nullsFirst(Date::compareTo)).reversed())
                        .collect(Collectors.toList());

        // The external position query and the incumbent lookup are each made once for all ids
        // before the per-row loop.
        List<Long> posIds = posList.stream().map(o -> o.getLong("pos.id"))
                .collect(Collectors.toList());
        //岗位（职位）属于停用岗位(状态：停用)
        DynamicObject[] disablePosDys = ExternalDataService.queryEnablePositionInfo(posIds, "0");
        Set<Long> disablePosIds = new HashSet<>(16);
        if (HRArrayUtils.isNotEmpty(disablePosDys)) {
            disablePosIds = Arrays.stream(disablePosDys).map(o -> o.getLong("id"))
                    .collect(Collectors.toSet());
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("poshistoryentry");
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("poshistory");
        setter.addField("posjobhistory");
        setter.addField("poshistorytime");
        setter.addField("poshistorycreator");
        setter.addField("poshistorystatus");
        setter.addField("posindex");
        setter.addField("poshistoryincumbent");
        setter.addField("posoptype");
        setter.addField("poshistoryisexceptional");

        Map<Long, DynamicObject> finalMap = map;
        Map<Long, String> incumbentRpcInfos = keyPositionService.getIncText2("position", posIds);
        Set<Long> finalDisablePosIds = disablePosIds;
        posList.forEach(dy -> {
            int posIndex = dy.getInt("seq") - 1;
            // Looked up by position id to decide whether the row is missing from the saved
            // record's active rows.
            DynamicObject dbdy = finalMap.get(HRDyObjectPropUtil.getId(dy.getDynamicObject("pos")));
            DynamicObject posdy = dy.getDynamicObject("pos");
            long posId = HRDyObjectPropUtil.getId(posdy);
            String posStatus = dy.getString("posstatus");
            // posdy is dereferenced for its job id, so every stored row reaching here must
            // reference a position.
            setter.addRow(new Object[]{posId, posdy.getLong("job.id"), dy.getDate("poscreatetime"),
                    HRDyObjectPropUtil.getId(dy.getDynamicObject("poscreator")), posStatus,
                    posIndex, incumbentRpcInfos.get(posId), dbdy == null,
                    !"1".equals(posStatus) || CollectionUtils.isEmpty(finalDisablePosIds) ? "0" :
                            (finalDisablePosIds.contains(posId) ? "1" : "0")});
        });
        model.batchCreateNewEntryRow("poshistoryentry", setter);
        model.endInit();
        this.getView().updateView("poshistoryentry");
    }

    /**
     * Reads the selected type ids from the multi-select field. If none are selected, setTypeMul
     * picks one from the configured types as a default. Otherwise the tabs and buttons are set
     * from the selection.
     */
    private void initTabAndBtnByType() {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        // Each element of the multi-select value holds the chosen base-data id under
        // fbasedataid_id.
        MulBasedataDynamicObjectCollection value =
                (MulBasedataDynamicObjectCollection) this.getModel().getValue(TYPEMUL);
        List<Long> typeItemIds = value.stream()
                .map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(
                        Collectors.toList());
        //查询类型，如果有类型设置页签，如果类型为空，继任者类型默认选择岗位
        if (CollectionUtils.isEmpty(typeItemIds)) {
            DynamicObject[] typeDys = keyPositionService.getSucpTypes();
            List<Long> typeIds =
                    Arrays.stream(typeDys).map(o -> o.getLong("id")).collect(Collectors.toList());
            setTypeMul(typeIds);
        } else {
            setTabAndBtn(typeItemIds);
        }

    }

    /**
     * @param hideNav true-隐藏;false-显示
     */
    private void setVisibleTabNavigationBar(Boolean hideNav) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        map.put("hideNav", hideNav);
        this.getView().updateControlMetadata(TAB, map);
    }

    /**
     * Picks a single default type in fixed priority: position, then job, then proposed position.
     * Example: configured types [job, proposed position] select job only. An empty list returns
     * without touching the model or the view.
     */
    private void setTypeMul(List<Long> typeIds) {
        if (CollectionUtils.isEmpty(typeIds)) {
            return;
        }
        // A default is always a single type, so the tab strip is hidden up front.
        setVisibleTabNavigationBar(true);
        if (typeIds.stream()
                .anyMatch(o -> o.equals(PositionTypeEnum.POSITION.getId()))) {
            this.getModel().setValue(TYPEMUL,
                    Collections.singletonList(PositionTypeEnum.POSITION.getId()).toArray());
            this.getView().setVisible(Boolean.TRUE, BTN_POS, TAB_POS);
            this.getView().setVisible(Boolean.FALSE, BTN_JOB, BTN_ADDPOS, TAB_JOB, TAB_ADDPOS);
        } else if (typeIds.stream()
                .anyMatch(o -> o.equals(PositionTypeEnum.JOB.getId()))) {
            this.getModel().setValue(TYPEMUL,
                    Collections.singletonList(PositionTypeEnum.JOB.getId()).toArray());
            this.getView().setVisible(Boolean.TRUE, BTN_JOB, TAB_JOB);
            this.getView().setVisible(Boolean.FALSE, BTN_POS, TAB_POS, BTN_ADDPOS, TAB_ADDPOS);
        } else if (typeIds.stream()
                .anyMatch(o -> o.equals(PositionTypeEnum.ADD_POSITION.getId()))) {
            this.getModel().setValue(TYPEMUL,
                    Collections.singletonList(PositionTypeEnum.ADD_POSITION.getId()).toArray());
            this.getView().setVisible(Boolean.TRUE, BTN_ADDPOS, TAB_ADDPOS);
            this.getView().setVisible(Boolean.FALSE, BTN_POS, TAB_POS, BTN_JOB, TAB_JOB);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        args.getChangeSet();
        switch (propertyName) {
            case MUL_POSBASEDATA:
                MulBasedataDynamicObjectCollection mulDyCollection =
                        (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get(
                                MUL_POSBASEDATA);
                if (mulDyCollection != null && !mulDyCollection.isEmpty()) {
                    // Each multi-select element wraps the selected position object under
                    // fbasedataid.
                    List<DynamicObject> pickedList = mulDyCollection.stream()
                            .map(dynamicObject -> (DynamicObject) dynamicObject.get("fbasedataid"))
                            .collect(Collectors.toList());
                    showEntryEntity(pickedList);
                    // Refreshed here because the number of position rows may have changed.
                    setRequireFlex();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Replaces every position display row with the given positions. Each row is stamped with the
     * current time and user, so earlier creation times and creators in poshistoryentry are not
     * carried over. The first position then fills the header name and admin org if they are empty.
     */
    private void showEntryEntity(List<DynamicObject> pickedList) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        if (pickedList == null) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("poshistoryentry");
        model.beginInit();
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();

        // Collected up front so the external position query and the incumbent lookup each run once
        // for the whole selection.
        List<Long> posIds = pickedList.stream().map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        //岗位（职位）属于停用岗位(状态：停用)
        DynamicObject[] disablePosDys = ExternalDataService.queryEnablePositionInfo(posIds, "0");
        Set<Long> disablePosIds = new HashSet<>(16);
        if (HRArrayUtils.isNotEmpty(disablePosDys)) {
            disablePosIds = Arrays.stream(disablePosDys).map(o -> o.getLong("id"))
                    .collect(Collectors.toSet());
        }
        Set<Long> finalDisablePosIds = disablePosIds;
        Map<Long, String> incumbentRpcInfos = keyPositionService.getIncText2("position", posIds);
        pickedList.forEach(dynamicObject -> {
            long posId = dynamicObject.getLong("id");
            // Rows are created one at a time inside the init bracket, so the writes below raise no
            // change events.
            int indexhistory = model.createNewEntryRow("poshistoryentry");
            model.setValue("poshistory", posId, indexhistory);
            model.setValue("posjobhistory", dynamicObject.getLong("job.id"), indexhistory);
            model.setValue("poshistorytime", date, indexhistory);
            model.setValue("poshistorycreator", userId, indexhistory);
            model.setValue("poshistoryincumbent", incumbentRpcInfos.get(posId), indexhistory);
            // Flags "1" when the position id is in the set returned by the external query, and "0"
            // otherwise.
            model.setValue("poshistoryisexceptional",
                    !CollectionUtils.isEmpty(finalDisablePosIds) && finalDisablePosIds.contains(
                            posId) ? "1" : "0", indexhistory);
        });
        model.endInit();
        this.getView().updateView("poshistoryentry");
        // The caller passes only non-empty lists, so index 0 exists.
        setNameAndAdminOrg(pickedList.get(0));
    }

    private void setRequireFlex() {
        // Shows the requirement item only when at least one position or job row exists;
        // proposed-position rows are not counted.
        this.getView().setVisible(getNoAddPosSize() == 0 ? Boolean.FALSE : Boolean.TRUE,
                GETPOS_ITEM);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.equals(TYPEMUL)) {
            MulBasedataDynamicObjectCollection value =
                    (MulBasedataDynamicObjectCollection) this.getModel().getValue(TYPEMUL);
            List<Long> typeIds = value.stream()
                    .map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(
                            Collectors.toList());
            //1.类型大于1个，类型中含有职位，将职位移出类型
            if (typeIds.size() > 1 && typeIds.stream()
                    .anyMatch(o -> o.equals(PositionTypeEnum.JOB.getId()))) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "继任类型仅支持岗位（含拟增设岗位）或职位。", "KeyPositionEdit_0",
                        "tdc-sucp-formplugin"));
                typeIds.removeIf(o -> o.equals(PositionTypeEnum.JOB.getId()));
                // Writes the trimmed list back so the field matches what the tabs are built from.
                this.getModel().setValue(TYPEMUL, typeIds.toArray());
            }
            setTabAndBtn(typeIds);
            // Must follow the type change so that display rows for types no longer chosen are
            // removed.
            clearEntryByChooseType(typeIds);
            setRequireFlex();
        }
    }

    /**
     * Clears the display entries of types no longer selected. Stored rows are left alone at this
     * point; on the next save the reconcile step finds their ids missing from the display entry
     * and marks them "2". An empty list matches no branch and clears nothing.
     */
    private void clearEntryByChooseType(List<Long> typeIds) {
        //根据类型过滤行
        //1.都选，删除职位
        if (typeIds.contains(PositionTypeEnum.ADD_POSITION.getId())
                && typeIds.contains(PositionTypeEnum.POSITION.getId())) {
            this.getModel().deleteEntryData("jobhistoryentry");
        } else if (typeIds.contains(PositionTypeEnum.POSITION.getId())) {
            this.getModel().deleteEntryData("jobhistoryentry");
            this.getModel().deleteEntryData("addposhistoryentry");
        } else if (typeIds.contains(PositionTypeEnum.JOB.getId())) {
            this.getModel().deleteEntryData("poshistoryentry");
            this.getModel().deleteEntryData("addposhistoryentry");
        } else if (typeIds.contains(PositionTypeEnum.ADD_POSITION.getId())) {
            this.getModel().deleteEntryData("poshistoryentry");
            this.getModel().deleteEntryData("jobhistoryentry");
        }

    }

    /**
     * Shows the buttons and tabs for the chosen types. The branch order matches
     * clearEntryByChooseType, so the same combination keeps the same tabs. An empty list only
     * shows the tab strip and changes no visibility.
     */
    private void setTabAndBtn(List<Long> typeIds) {
        //设置页签是否可见
        setVisibleTabNavigationBar(typeIds.size() == 1);

        if (typeIds.contains(PositionTypeEnum.ADD_POSITION.getId())
                && typeIds.contains(PositionTypeEnum.POSITION.getId())) {
            this.getView().setVisible(Boolean.TRUE, BTN_POS, TAB_POS, BTN_ADDPOS, TAB_ADDPOS);
            this.getView().setVisible(Boolean.FALSE, BTN_JOB, TAB_JOB);
        } else if (typeIds.contains(PositionTypeEnum.POSITION.getId())) {
            this.getView().setVisible(Boolean.TRUE, BTN_POS, TAB_POS);
            this.getView().setVisible(Boolean.FALSE, BTN_JOB, TAB_JOB, BTN_ADDPOS, TAB_ADDPOS);
        } else if (typeIds.contains(PositionTypeEnum.JOB.getId())) {
            this.getView().setVisible(Boolean.TRUE, BTN_JOB, TAB_JOB);
            this.getView().setVisible(Boolean.FALSE, BTN_POS, TAB_POS, BTN_ADDPOS, TAB_ADDPOS);
        } else if (typeIds.contains(PositionTypeEnum.ADD_POSITION.getId())) {
            this.getView().setVisible(Boolean.TRUE, BTN_ADDPOS, TAB_ADDPOS);
            this.getView().setVisible(Boolean.FALSE, BTN_POS, TAB_POS, BTN_JOB, TAB_JOB);
        }
    }

    /**
     * 存在停用记录时显示历史按钮
     */
    private void setBtnVisible2History() {
        // Status "2" marks retired stored rows; the history button shows when any of the three
        // stored entries has one.
        List<DynamicObject> posIdList = getPosDys("2");
        List<DynamicObject> jobIdList = getJobDys("2");
        List<DynamicObject> addPosIdList = getAddPosDys("2");
        int totalHisSize = posIdList.size() + jobIdList.size() + addPosIdList.size();
        this.getView().setVisible(totalHisSize > 0, BTN_POSHISTORY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 显示岗位F7选择，带出已选岗位
     */
    private void showPosF7() {
        DynamicObjectCollection posentitys = this.getModel().getEntryEntity("poshistoryentry");
        List<Long> posList = posentitys.stream().map(obj -> obj.getLong("poshistory.id"))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(posList)) {
            IDataModel model = this.getView().getModel();
            model.beginInit();
            model.setValue(MUL_POSBASEDATA, posList.toArray());
            model.endInit();

        }
        BasedataEdit mulPosBasedata = this.getView().getControl(MUL_POSBASEDATA);
        mulPosBasedata.click();

    }

    /**
     * 无历史记录且数据有变化
     */
    private void showNoHistoryEntryAndDataChanged() {
    }


    /**
     * status "0" rebuilds every stored row and "1" only active ones, for positions, jobs and
     * proposed positions in turn.
     */
    private void refreshEntry(String status) {
        refreshPosEntry(status);
        refreshJobEntry(status);
        refreshAddPosEntry(status);
    }

    private void refreshAddPosEntry(String status) {
        DynamicObjectCollection addposentitys = this.getModel().getEntryEntity("addposentryentity");
        // With no stored rows, the display entry is left as it is rather than cleared.
        if (!CollectionUtils.isEmpty(addposentitys)) {
            DynamicObjectCollection addposhisentitys =
                    this.getModel().getEntryEntity("addposhistoryentry");
            showInitaddPosEntry(addposentitys, addposhisentitys, status);
        }
    }

    private void refreshJobEntry(String status) {
        DynamicObjectCollection jobentitys = this.getModel().getEntryEntity("jobentryentity");
        if (!CollectionUtils.isEmpty(jobentitys)) {
            showInitJobEntry(jobentitys, status);
        }
    }

    private void refreshPosEntry(String status) {
        DynamicObjectCollection entitys = this.getModel().getEntryEntity("posentryentity");
        if (!CollectionUtils.isEmpty(entitys)) {
            showInitPosEntry(entitys, status);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        @SuppressWarnings("unchecked") Map<String, Object> returnData =
                (Map<String, Object>) event.getReturnData();
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        if (!CollectionUtils.isEmpty(returnData)) {
            if (BTN_POS.equals(actionId) || EDITENTRY_POSITION_OP.equals(actionId)) {
                addAndEditPosEntry(returnData, userId, date);
                setRequireFlex();
            }
            if (BTN_JOB.equals(actionId) || EDITENTRY_JOB_OP.equals(actionId)) {
                addAndEditJobEntry(returnData, userId, date);
                setRequireFlex();
            }
            if (BTN_ADDPOS.equals(actionId) || EDITENTRY_ADDPOS_OP.equals(actionId)) {
                // Proposed positions do not count toward the requirement item, so setRequireFlex
                // is not refreshed here.
                addAndEditAddPosEntry(returnData, userId, date);
            }
            if ("sucp_positionrequire".equals(actionId)) {
                // The id chosen in the requirement picker opened by getPosValue.
                Long posId = (Long) returnData.get("id");
                List<DynamicObject> posidList = getPosHisDys();
                List<DynamicObject> jobidList = getJobHisDys();
                // Positions are preferred over jobs, as in getPosValue, so the chosen id is looked
                // up in the same list that was offered.
                List<DynamicObject> resultList =
                        CollectionUtils.isEmpty(posidList) ? jobidList : posidList;
                Map<Long, DynamicObject> map = resultList.stream().collect(
                        Collectors.toMap(value -> value.getLong("id"), value -> value,
                                (v1, v2) -> v1));
                DynamicObject dy = map.get(posId);
                if (Objects.nonNull(dy)) {
                    // A zero diploma id is written as null so the field is cleared instead of
                    // pointing at id 0.
                    this.getModel().setValue("diplomareq",
                            dy.getLong("diplomareq.id") == 0 ? null : dy.getLong("diplomareq.id"));
                    this.getModel().setValue("agereq", dy.getLocaleString("agereq"));
                    this.getModel().setValue("knowledgereq", dy.getLocaleString("knowledgereq"));
                    this.getModel().setValue("abilityreq", dy.getLocaleString("abilityreq"));
                    this.getModel().setValue("skillreq", dy.getLocaleString("skillreq"));
                    this.getModel().setValue("experiencereq", dy.getLocaleString("experiencereq"));
                }
            }
        }
    }

    //加增设岗位
    private void addAndEditAddPosEntry(Map<String, Object> returnData, long userId, Date date) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        Integer index = (Integer) returnData.get("dbindex");

        Long adminOrg = (Long) returnData.get("adminorg");
        String number = (String) returnData.get("number");
        String name = (String) returnData.get("name");
        java.util.Date adddate = (java.util.Date) returnData.get("addtime");
        Long postype = (Long) returnData.get("postype");
        Long job = (Long) returnData.get("job");

        Long posId = (Long) returnData.get("addpos");
        if (index == null) {
            int indexhistory = model.createNewEntryRow("addposhistoryentry");
            model.setValue("addposhistory", posId, indexhistory);
            model.setValue("addposhistorytime", date, indexhistory);
            model.setValue("addposhistorycreator", userId, indexhistory);
            model.setValue("addposadminorg", adminOrg, indexhistory);
            model.setValue("addposnumber", number, indexhistory);
            model.setValue("addposname", name, indexhistory);
            model.setValue("addpostime", adddate, indexhistory);
            model.setValue("addpostype", postype, indexhistory);
            model.setValue("addposjob", job, indexhistory);
        } else {
            model.setValue("addposhistory", posId, index);
            model.setValue("addposadminorg", adminOrg, index);
            model.setValue("addposnumber", number, index);
            model.setValue("addposname", name, index);
            model.setValue("addpostime", adddate, index);
            model.setValue("addpostype", postype, index);
            model.setValue("addposjob", job, index);
        }
        model.endInit();
        this.getView().updateView("addposhistoryentry");
        // The header name and admin org are filled only if still empty, so the first entry added
        // supplies them.
        setNameAndAdminOrgWithAddPos(name, adminOrg);

    }

    /**
     * Fills the header name and admin org from the proposed position only when each is empty;
     * existing values are kept.
     */
    private void setNameAndAdminOrgWithAddPos(String name, Long adminOrg) {
        DynamicObject dy = this.getModel().getDataEntity();

        if (HRStringUtils.isEmpty(dy.getString("name"))) {
            this.getModel().setValue("name", name);
        }
        if (HRStringUtils.isEmpty(dy.getString("adminorg"))) {
            this.getModel().setValue("adminorg", adminOrg);
        }


    }


    //加职位
    private void addAndEditJobEntry(Map<String, Object> returnData, long userId, Date date) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        Integer index = (Integer) returnData.get("dbindex");

        // The job and org come back as objects, not ids; posDy must be non-null because its id is
        // read below.
        DynamicObject posDy = (DynamicObject) returnData.get("job");
        DynamicObject adminOrgDy = (DynamicObject) returnData.get("adminorg");

        if (index == null) {
            int indexhistory = model.createNewEntryRow("jobhistoryentry");
            model.setValue("jobhistory", posDy, indexhistory);
            model.setValue("adminorghisjob", adminOrgDy, indexhistory);
            model.setValue("jobhistorytime", date, indexhistory);
            model.setValue("jobhistorycreator", userId, indexhistory);
            model.setValue("jobhistoryincumbent",
                    keyPositionService.getIncText2("job", posDy.getLong("id"),
                            Objects.isNull(adminOrgDy) ? null : adminOrgDy.getLong("id")),
                    indexhistory);
        } else {
            model.setValue("jobhistory", posDy, index);
            model.setValue("adminorghisjob", adminOrgDy, index);
            model.setValue("jobhistorytime", date, index);
            model.setValue("jobhistorycreator", userId, index);
            model.setValue("jobhistoryincumbent",
                    keyPositionService.getIncText2("job", posDy.getLong("id"),
                            Objects.isNull(adminOrgDy) ? null : adminOrgDy.getLong("id")), index);
        }
        model.endInit();
        this.getView().updateView("jobhistoryentry");
        setNameAndAdminOrgWithJob(posDy, adminOrgDy);
    }

    /**
     * Fills the header name from the job's localized name and the admin org from the chosen org,
     * each only if empty.
     */
    private void setNameAndAdminOrgWithJob(DynamicObject posDy, DynamicObject adminOrgDy) {
        DynamicObject dy = this.getModel().getDataEntity();

        if (HRStringUtils.isEmpty(dy.getString("name"))) {
            this.getModel().setValue("name", posDy.getLocaleString("name"));
        }
        if (HRStringUtils.isEmpty(dy.getString("adminorg"))) {
            this.getModel().setValue("adminorg", HRDyObjectPropUtil.getId(adminOrgDy));
        }

    }

    /**
     * Applies the result of the position modal: a new row when dbindex is null, otherwise an
     * overwrite of that row's position, job, time, creator and incumbent text.
     */
    private void addAndEditPosEntry(Map<String, Object> returnData, long userId, Date date) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();

        IDataModel model = this.getModel();
        model.beginInit();
        Integer index = (Integer) returnData.get("dbindex");
        DynamicObject posDy = (DynamicObject) returnData.get("position");
        if (index == null) {
            int indexhistory = model.createNewEntryRow("poshistoryentry");
            model.setValue("poshistory", posDy, indexhistory);
            model.setValue("posjobhistory", posDy.getLong("job.id"), indexhistory);
            model.setValue("poshistorytime", date, indexhistory);
            model.setValue("poshistorycreator", userId, indexhistory);
            model.setValue("poshistoryincumbent",
                    keyPositionService.getIncText2("position", posDy.getLong("id")), indexhistory);
        } else {
            model.setValue("poshistory", posDy, index);
            model.setValue("posjobhistory", posDy.getLong("job.id"), index);
            model.setValue("poshistorytime", date, index);
            model.setValue("poshistorycreator", userId, index);
            model.setValue("poshistoryincumbent", keyPositionService.getIncText2("position", posDy.getLong(
                    "id")), index);

        }
        model.endInit();
        this.getView().updateView("poshistoryentry");
        setNameAndAdminOrg(posDy);
    }

    /**
     * Fills the header name from the position's localized name and the admin org from the
     * position's own admin org, each only if empty.
     */
    private void setNameAndAdminOrg(DynamicObject posDy) {
        DynamicObject dy = this.getModel().getDataEntity();

        if (HRStringUtils.isEmpty(dy.getString("name"))) {
            this.getModel().setValue("name", posDy.getLocaleString("name"));
        }
        if (HRStringUtils.isEmpty(dy.getString("adminorg"))) {
            this.getModel().setValue("adminorg",
                    HRDyObjectPropUtil.getId(posDy.getDynamicObject("adminorg")));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String controlKey = evt.getItemKey();
        // Custom parameters for the modal; stays empty for the proposed-position button, so that
        // modal opens for a new row.
        Map<String, Object> customMap = new HashMap<>(16);
        Tab tab = this.getControl(TAB);
        switch (controlKey) {
            //继任者需求弹窗
            case GETPOS_ITEM:
                getPosValue();
                break;
            //选择岗位
            case BTN_POS:
                // The tab is activated before opening the picker so the user sees the entry being
                // filled.
                tab.activeTab(TAB_POS);
                showPosF7();
                break;
            case BTN_JOB:
                tab.activeTab(TAB_JOB);
                DynamicObjectCollection entitys = this.getModel().getEntryEntity("jobhistoryentry");
                // Ids already listed go to the job modal as existIds.
                List<Long> idList = new ArrayList<>(entitys.size());
                entitys.forEach(
                        dynamicObject -> idList.add(HRDyObjectPropUtil.getId(
                                dynamicObject.getDynamicObject("jobhistory"))));
                customMap.put("existIds", idList);
                showEditForm("sucp_addjob", controlKey, customMap);
                break;
            case BTN_ADDPOS:
                tab.activeTab(TAB_ADDPOS);
                showEditForm("sucp_addnewpos", controlKey, customMap);
                break;
            default:
                break;
        }
    }

    /**
     * Copies requirement fields (diploma, age, knowledge, ability, skill, experience) from the
     * listed positions, or from jobs when no positions are listed. With no rows it does nothing.
     * With one row it copies directly. With several it opens a picker whose choice comes back to
     * closedCallBack under "sucp_positionrequire".
     */
    private void getPosValue() {
        List<DynamicObject> posidList = getPosHisDys();
        List<DynamicObject> jobidList = getJobHisDys();
        List<DynamicObject> resultList =
                CollectionUtils.isEmpty(posidList) ? jobidList : posidList;
        int size = resultList.size();
        if (size == 0) {
            return;
        }
        if (size == 1) {
            // resultList has one element here: if positions exist it is the single position,
            // otherwise the single job.
            DynamicObject dy = posidList.size() == 1 ? posidList.get(0) : jobidList.get(0);
            this.getModel().setValue("diplomareq",
                    dy.getLong("diplomareq.id") == 0 ? null : dy.getLong("diplomareq.id"));
            this.getModel().setValue("agereq", dy.getLocaleString("agereq"));
            this.getModel().setValue("knowledgereq", dy.getLocaleString("knowledgereq"));
            this.getModel().setValue("abilityreq", dy.getLocaleString("abilityreq"));
            this.getModel().setValue("skillreq", dy.getLocaleString("skillreq"));
            this.getModel().setValue("experiencereq", dy.getLocaleString("experiencereq"));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sucp_positionrequire");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowClose(false);
            showParameter.setShowTitle(false);
            // Duplicate ids keep the first name. The map is serialized to Base64 so it can travel
            // as one custom parameter.
            Map<Long, String> map = resultList.stream().collect(
                    Collectors.toMap(value -> value.getLong("id"), value -> value.getString("name"),
                            (v1, v2) -> v1));
            showParameter.setCustomParam("posrequire", SerializationUtils.serializeToBase64(map));
            showParameter.setCloseCallBack(new CloseCallBack(this, "sucp_positionrequire"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        switch (operateKey) {
            case "save":
                if (vaildEntry(operateKey)) {
                    args.setCancel(true);
                    break;
                }
                saveEntryDb();
                break;
            //变更生效
            case OP_CONFIRM_CHANGE:
            case "confirmchange":
                if (vaildEntry(operateKey)) {
                    args.setCancel(true);
                    break;
                }
                // Nothing changed, so the display is rebuilt to active rows only and the operation
                // is cancelled with a notice.
                if (!getChange()) {
                    refreshEntry("1");
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("信息未发生变化，无法变更。", "KeyPositionEdit_1",
                                    "tdc-sucp-formplugin"));
                    break;
                }
                // Passed to the operation through its options; set only for confirm-change.
                option.setVariableValue("saveHisFlag", "false");
                saveEntryDb();
                break;
            default:
                break;
        }

    }

    /**
     * Returns true when the operation must be cancelled. Each selected type must have at least one
     * display row, with the combined position and proposed-position case checked first so both
     * lists are named in one message. That combination also fails the position-only check, so a
     * position row is needed. Then a copy of the record with status C is run through the same
     * operation, and only a validation failure blocks.
     */
    private boolean vaildEntry(String operateKey) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        MulBasedataDynamicObjectCollection value =
                (MulBasedataDynamicObjectCollection) this.getModel().getValue(TYPEMUL);
        List<Long> typeIds = value.stream()
                .map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(
                        Collectors.toList());
        DynamicObjectCollection posHisEntitys =
                this.getModel().getEntryEntity("poshistoryentry");
        DynamicObjectCollection jobHisEntitys =
                this.getModel().getEntryEntity("jobhistoryentry");
        DynamicObjectCollection addposHisEntitys =
                this.getModel().getEntryEntity("addposhistoryentry");
        //选择了拟增设岗位和岗位选项卡必须要维护岗位单据，否则不允许保存
        if (typeIds.contains(PositionTypeEnum.ADD_POSITION.getId())
                && typeIds.contains(PositionTypeEnum.POSITION.getId())
                && CollectionUtils.isEmpty(posHisEntitys) && CollectionUtils.isEmpty(
                addposHisEntitys)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请先维护岗位清单和拟增设岗位清单后再保存。", "KeyPositionEdit_5",
                    "tdc-sucp-formplugin"));
            return true;
        }
        if (typeIds.contains(PositionTypeEnum.POSITION.getId()) && CollectionUtils.isEmpty(
                posHisEntitys)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先维护岗位清单后再保存。", "KeyPositionEdit_2",
                            "tdc-sucp-formplugin"));
            return true;
        }
        if (typeIds.contains(PositionTypeEnum.JOB.getId()) && CollectionUtils.isEmpty(
                jobHisEntitys)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先维护职位清单后再保存。", "KeyPositionEdit_3",
                            "tdc-sucp-formplugin"));
            return true;
        }
        if (typeIds.contains(PositionTypeEnum.ADD_POSITION.getId())
                && CollectionUtils.isEmpty(addposHisEntitys)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请先维护拟增设岗位清单后再保存。", "KeyPositionEdit_4",
                    "tdc-sucp-formplugin"));
            return true;
        }
        //数据校验
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "1");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        //克隆后执行操作
        DynamicObject clone = keyPositionService.cloneDynamicObject(this.getModel().getDataEntity());
        clone.set("status", "C");
        OperationResult operationResult =
                OperationServiceHelper.executeOperate(operateKey, "sucp_sucptarget",
                        new DynamicObject[]{clone}, option);
        if (!operationResult.isSuccess()) {
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            // An operation failure whose validation passed does not block the form's own
            // operation.
            if (validateResult.isSuccess()) {
                return false;
            }
            this.getView().showOperationResult(operationResult);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the header or any row of any entry has business-changed properties.
     */
    private boolean getChange() {
        List<IDataEntityProperty> changeProperty = Lists.newArrayListWithExpectedSize(16);
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        changeProperty.addAll(dataEntityState.getBizChangedProperties());
        Map<String, EntityType> allEntities = this.getModel().getDataEntityType().getAllEntities();
        for (String entryKey : allEntities.keySet()) {
            changeProperty(this.getModel(), changeProperty, entryKey);
        }
        if (!changeProperty.iterator().hasNext()) {
            return false;
        }
        return true;
    }

    /**
     * Adds the changed properties of every row in one entry. The root entity's own name appears
     * among the entity keys and is skipped, because the header is handled by the caller.
     * getDataEntity(true) is used so the entry rows are loaded before reading.
     */
    private static void changeProperty(IDataModel model, List<IDataEntityProperty> changeProperty,
        String entryKey) {
        if (model.getDataEntityType().getName().equals(entryKey)) {
            return;
        }
        DynamicObjectCollection dys = model.getDataEntity(true).getDynamicObjectCollection(entryKey);
        if (Objects.nonNull(dys) && dys.size() > 0) {
            for (DynamicObject dy : dys) {
                changeProperty.addAll(dy.getDataEntityState().getBizChangedProperties());
            }
        }

    }

    /**
     * Id of a saved record passed when the form is reopened, as changenew does with the primary
     * key as a string; null when not passed.
     */
    private Object getBoid() {
        FormShowParameter fp = this.getView().getFormShowParameter();
        Map<String, Object> customParams = fp.getCustomParams();
        return customParams.get("boid");
    }

    private int getNoAddPosSize() {
        List<DynamicObject> posidList = getPosHisDys();
        List<DynamicObject> jobidList = getJobHisDys();
        return posidList.size() + jobidList.size();
    }

    /**
     * Returns the position objects of stored rows with the given status; rows with an empty status
     * are skipped. getJobDys and getAddPosDys do the same for their entries.
     */
    private List<DynamicObject> getPosDys(String status) {
        DynamicObjectCollection posdentitys = this.getModel().getEntryEntity("posentryentity");
        return posdentitys.stream()
                .filter(o -> HRStringUtils.isNotEmpty(o.getString("posstatus")) && o.getString(
                        "posstatus").equals(status)).map(dy -> dy.getDynamicObject("pos"))
                .collect(Collectors.toList());
    }

    /**
     * One element per display row, in row order; a row with no position gives a null element.
     */
    private List<DynamicObject> getPosHisDys() {
        DynamicObjectCollection posdentitys =
                this.getModel().getEntryEntity("poshistoryentry");
        return posdentitys.stream().map(dy -> dy.getDynamicObject("poshistory"))
                .collect(Collectors.toList());
    }

    private List<DynamicObject> getJobHisDys() {
        DynamicObjectCollection posdentitys =
                this.getModel().getEntryEntity("jobhistoryentry");
        return posdentitys.stream().map(dy -> dy.getDynamicObject("jobhistory"))
                .collect(Collectors.toList());
    }


    private List<DynamicObject> getJobDys(String status) {
        DynamicObjectCollection posdentitys = this.getModel().getEntryEntity("jobentryentity");
        return posdentitys.stream()
                .filter(o -> HRStringUtils.isNotEmpty(o.getString("jobstatus")) && o.getString(
                        "jobstatus").equals(status)).map(dy -> dy.getDynamicObject("job"))
                .collect(Collectors.toList());
    }

    private List<DynamicObject> getAddPosDys(String status) {
        DynamicObjectCollection posdentitys = this.getModel().getEntryEntity("addposentryentity");
        return posdentitys.stream().filter(
                        o -> HRStringUtils.isNotEmpty(o.getString("addposstatus")) && o.getString(
                                "addposstatus").equals(status)).map(dy -> dy.getDynamicObject("addpos"))
                .collect(Collectors.toList());
    }

    /**
     * Copies each display entry into its stored entry and collects the ids for the header
     * multi-select fields. isgroup is false for exactly one row across the three entries and true
     * for more. Example: 2 positions and 1 job give 3, so true. With no rows isgroup is left as it
     * was.
     */
    private void saveEntryDb() {
        DynamicObjectCollection posHisEntitys =
                this.getModel().getEntryEntity("poshistoryentry");
        List<Long> posIds = savePosHisIds(posHisEntitys);
        DynamicObjectCollection jobHisEntitys =
                this.getModel().getEntryEntity("jobhistoryentry");
        List<Long> jobIds = saveJobHisIds(jobHisEntitys);
        DynamicObjectCollection addposHisEntitys =
                this.getModel().getEntryEntity("addposhistoryentry");
        List<Long> addposIds = saveAddPosHisIds(addposHisEntitys);
        int totalSize =
                posHisEntitys.size() + jobHisEntitys.size() + addposHisEntitys.size();
        if (totalSize == 1) {
            this.getModel().setValue("isgroup", Boolean.FALSE);
        } else if (totalSize > 1) {
            //设置分组继任
            this.getModel().setValue("isgroup", Boolean.TRUE);
        }
        //岗位数据和职位数据
        saveMulPosJobAddPos(posIds, jobIds, addposIds);
    }

    /**
     * Reconciles proposed positions. Display rows with an id are keyed by id and rows without one
     * (id 0) by number, duplicates keeping the first. Stored active ids missing from the display
     * are set to "2". Each number-only row becomes a new stored row with its time, creator and
     * status "1". Only the id-keyed ids are returned.
     */
    private List<Long> saveAddPosHisIds(DynamicObjectCollection posHisEntitys) {
        List<Long> posValidIds = new ArrayList<>(10);
        Map<Long, DynamicObject> posHisIdMap = posHisEntitys.stream()
                .filter(o -> o.getLong("addposhistory.id") != 0)
                .collect(Collectors.toMap(obj -> obj.getLong("addposhistory.id"), obj -> obj,
                        (v1, v2) -> v1));
        Map<String, DynamicObject> posHisMap = posHisEntitys.stream()
                .filter(o -> o.getLong("addposhistory.id") == 0)
                .collect(Collectors.toMap(obj -> obj.getString("addposnumber"), obj -> obj,
                        (v1, v2) -> v1));
        List<Long> posHisIds = new ArrayList<>(posHisIdMap.keySet());
        List<String> posHisNumbers = new ArrayList<>(posHisMap.keySet());
        DynamicObjectCollection posEntitys = this.getModel().getEntryEntity("addposentryentity");
        Map<Long, DynamicObject> posIdMap = posEntitys.stream()
                .filter(o -> HRStringUtils.isNotEmpty(o.getString("addposstatus")) && o.getString(
                        "addposstatus").equals("1")).collect(Collectors.toMap(
                        obj -> obj.getLong("addpos.id"), obj -> obj, (v1, v2) -> v1));
        List<Long> posIds = new ArrayList<>(posIdMap.keySet());

        List<Long> copyposIds = new ArrayList<>(posIds);
        copyposIds.removeAll(posHisIds);
        //原来存在,现在不在的岗位，设置为停用

        if (!CollectionUtils.isEmpty(copyposIds)) {
            Map<Long, DynamicObject> posallMap = posEntitys.stream().collect(
                    Collectors.toMap(obj -> obj.getLong("addpos.id"), obj -> obj, (v1, v2) -> v1));
            for (int i = 0; i < copyposIds.size(); i++) {
                long id = copyposIds.get(i);
                DynamicObject pos = posallMap.get(id);
                if (!Objects.isNull(pos)) {
                    // Stored row seq is 1-based; the model's row index is zero-based.
                    this.getModel().setValue("addposstatus", "2", pos.getInt("seq") - 1);
                }
            }
        }

        if (!CollectionUtils.isEmpty(posHisNumbers)) {

            for (int i = 0; i < posHisNumbers.size(); i++) {
                String number = posHisNumbers.get(i);
                DynamicObject pos = posHisMap.get(number);
                if (!Objects.isNull(pos)) {
                    int entryRow = this.getModel().createNewEntryRow("addposentryentity");
                    this.getModel().setValue("addposcreatetime", pos.getDate("addposhistorytime"),
                            entryRow);
                    this.getModel().setValue("addposcreator",
                            HRDyObjectPropUtil.getId(pos.getDynamicObject("addposhistorycreator")),
                            entryRow);
                    this.getModel().setValue("addposstatus", "1", entryRow);
                }
            }

        }
        posValidIds.addAll(posHisIds);
        return posValidIds;
    }

    /**
     * Reconciles jobs. Each stored row first takes the admin org from the matching display row
     * when it is non-zero. Then stored active ids missing from the display are set to "2", and
     * display ids not among them become new rows with status "1". Example: stored {10,11}, shown
     * {11,12}: 10 is retired, a row for 12 is added, and [11,12] is returned.
     */
    private List<Long> saveJobHisIds(DynamicObjectCollection posHisEntitys) {
        List<Long> posValidIds = new ArrayList<>(10);

        Map<Long, DynamicObject> posHisMap = posHisEntitys.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("jobhistory.id"), obj -> obj,
                        (v1, v2) -> v1));
        List<Long> posHisIds = new ArrayList<>(posHisMap.keySet());
        DynamicObjectCollection posEntitys = this.getModel().getEntryEntity("jobentryentity");
        Map<Long, DynamicObject> posMap = posEntitys.stream()
                .filter(o -> HRStringUtils.isNotEmpty(o.getString("jobstatus")) && o.getString(
                        "jobstatus").equals("1"))
                .collect(Collectors.toMap(obj -> obj.getLong("job.id"), obj -> obj, (v1, v2) -> v1));
        List<Long> posIds = new ArrayList<>(posMap.keySet());

        posEntitys.forEach(o -> {
            DynamicObject his = posHisMap.get(o.getLong("job.id"));
            if (Objects.isNull(his)) {
                return;
            }
            if (his.getLong("adminorghisjob.id") == 0) {
                return;
            }
            this.getModel().setValue("adminorgjob", his.getLong("adminorghisjob.id"),
                    o.getInt("seq") - 1);
        });

        List<Long> copyposIds = new ArrayList<>(posIds);
        List<Long> copyposHisIds = new ArrayList<>(posHisIds);
        copyposIds.removeAll(posHisIds);
        copyposHisIds.removeAll(posIds);
        //原来存在,现在不在的职位，设置为停用
        if (!CollectionUtils.isEmpty(copyposIds)) {
            Map<Long, DynamicObject> posallMap = posEntitys.stream().collect(
                    Collectors.toMap(obj -> obj.getLong("job.id"), obj -> obj, (v1, v2) -> v1));
            for (int i = 0; i < copyposIds.size(); i++) {
                long id = copyposIds.get(i);
                DynamicObject pos = posallMap.get(id);
                if (!Objects.isNull(pos)) {
                    this.getModel().setValue("jobstatus", "2", pos.getInt("seq") - 1);
                }
            }
        }

        //职位新增
        if (!CollectionUtils.isEmpty(copyposHisIds)) {
            // Row indexes come back in creation order, so entryRow[i] matches copyposHisIds[i].
            int[] entryRow = this.getModel()
                    .batchCreateNewEntryRow("jobentryentity", copyposHisIds.size());
            for (int i = 0; i < copyposHisIds.size(); i++) {
                long id = copyposHisIds.get(i);
                DynamicObject pos = posHisMap.get(id);
                if (!Objects.isNull(pos)) {
                    this.getModel().setValue("job", pos.getLong("jobhistory.id"), entryRow[i]);

                    this.getModel().setValue("adminorgjob", pos.getLong("adminorghisjob.id"),
                            entryRow[i]);
                    this.getModel().setValue("jobcreatetime", pos.getDate("jobhistorytime"),
                            entryRow[i]);
                    this.getModel().setValue("jobcreator",
                            HRDyObjectPropUtil.getId(pos.getDynamicObject("jobhistorycreator")),
                            entryRow[i]);
                    this.getModel().setValue("jobstatus", "1", entryRow[i]);
                }

            }

        }
        // Every displayed job id is returned, including new ones; order follows the map's keys.
        posValidIds.addAll(posHisIds);
        return posValidIds;
    }

    /**
     * Reconciles positions the same way as jobs, without the admin-org sync. Stored active ids
     * missing from the display are set to "2", display ids not stored become new rows with status
     * "1", and all displayed ids are returned.
     */
    private List<Long> savePosHisIds(DynamicObjectCollection posHisEntitys) {
        List<Long> posValidIds = new ArrayList<>(10);
        Map<Long, DynamicObject> posHisMap = posHisEntitys.stream().collect(
                Collectors.toMap(obj -> obj.getLong("poshistory.id"), obj -> obj,
                        (v1, v2) -> v1));
        List<Long> posHisIds = new ArrayList<>(posHisMap.keySet());
        DynamicObjectCollection posEntitys = this.getModel().getEntryEntity("posentryentity");
        //岗位选择
        Map<Long, DynamicObject> posMap = posEntitys.stream()
                .filter(o -> HRStringUtils.isNotEmpty(o.getString("posstatus")) && o.getString(
                        "posstatus").equals("1"))
                .collect(Collectors.toMap(obj -> obj.getLong("pos.id"), obj -> obj, (v1, v2) -> v1));
        List<Long> posIds = new ArrayList<>(posMap.keySet());

        List<Long> copyposIds = new ArrayList<>(posIds);
        List<Long> copyposHisIds = new ArrayList<>(posHisIds);
        copyposIds.removeAll(posHisIds);
        copyposHisIds.removeAll(posIds);
        //原来存在,现在不在的岗位，设置为停用
        if (!CollectionUtils.isEmpty(copyposIds)) {
            Map<Long, DynamicObject> posallMap = posEntitys.stream().collect(
                    Collectors.toMap(obj -> obj.getLong("pos.id"), obj -> obj, (v1, v2) -> v1));
            for (int i = 0; i < copyposIds.size(); i++) {
                long id = copyposIds.get(i);
                DynamicObject pos = posallMap.get(id);
                if (!Objects.isNull(pos)) {
                    this.getModel().setValue("posstatus", "2", pos.getInt("seq") - 1);
                }
            }
        }
        //岗位新增
        if (!CollectionUtils.isEmpty(copyposHisIds)) {
            int[] entryRow = this.getModel()
                    .batchCreateNewEntryRow("posentryentity", copyposHisIds.size());
            for (int i = 0; i < copyposHisIds.size(); i++) {
                long id = copyposHisIds.get(i);
                DynamicObject pos = posHisMap.get(id);
                if (!Objects.isNull(pos)) {
                    this.getModel().setValue("pos", pos.getLong("poshistory.id"), entryRow[i]);
                    this.getModel().setValue("poscreatetime", pos.getDate("poshistorytime"),
                            entryRow[i]);
                    this.getModel().setValue("poscreator",
                            HRDyObjectPropUtil.getId(pos.getDynamicObject("poshistorycreator")),
                            entryRow[i]);
                    this.getModel().setValue("posstatus", "1", entryRow[i]);
                }
            }
        }
        posValidIds.addAll(posHisIds);
        return posValidIds;
    }

    /**
     * Overwrites the three multi-select header fields with exactly the ids collected during
     * reconcile.
     */
    private void saveMulPosJobAddPos(List<Long> posIdList, List<Long> jobIdList,
        List<Long> addPosIdList) {
        this.getModel().setValue("mulpos", posIdList.toArray());
        this.getModel().setValue("muljob", jobIdList.toArray());
        this.getModel().setValue("muladdpos", addPosIdList.toArray());
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Map<String, Object> customMap = new HashMap<>(16);
        switch (args.getOperateKey()) {
            //编辑岗位清单
            case EDITENTRY_POSITION_OP:
                if (args.getOperationResult().isSuccess()) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("poshistoryentry");
                    DynamicObject entryRowEntity =
                            this.getModel().getEntryRowEntity("poshistoryentry", rowIndex);
                    if (entryRowEntity != null) {
                        // dbindex tells the add/edit handler in closedCallBack which row to
                        // overwrite instead of appending.
                        customMap.put("dbindex", rowIndex);
                        customMap.put("position", entryRowEntity.getLong("poshistory.id"));
                    }
                    DynamicObjectCollection entitys =
                            this.getModel().getEntryEntity("poshistoryentry");
                    DynamicObjectCollection entitysClone =
                            (DynamicObjectCollection) entitys.clone();
                    // existIds is sent only when at least one other row exists, and holds the
                    // other rows' ids, so the edited row's own position stays selectable.
                    entitysClone.remove(entryRowEntity);
                    if (!CollectionUtils.isEmpty(entitysClone)) {
                        List<Long> idList = new ArrayList<>(entitys.size());
                        entitysClone.forEach(dynamicObject -> idList.add(HRDyObjectPropUtil.getId(
                                dynamicObject.getDynamicObject("poshistory"))));
                        customMap.put("existIds", idList);
                    }
                    showEditForm("sucp_addposition", args.getOperateKey(), customMap);
                }
                break;
            case EDITENTRY_JOB_OP:
                if (args.getOperationResult().isSuccess()) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("jobhistoryentry");
                    DynamicObject entryRowEntity =
                            this.getModel().getEntryRowEntity("jobhistoryentry", rowIndex);
                    if (entryRowEntity != null) {
                        customMap.put("dbindex", rowIndex);
                        customMap.put("job", entryRowEntity.getLong("jobhistory.id"));
                        customMap.put("adminorg", entryRowEntity.getLong("adminorghisjob.id"));
                    }
                    DynamicObjectCollection entitys =
                            this.getModel().getEntryEntity("jobhistoryentry");
                    DynamicObjectCollection entitysClone =
                            (DynamicObjectCollection) entitys.clone();
                    entitysClone.remove(entryRowEntity);
                    if (!CollectionUtils.isEmpty(entitysClone)) {
                        List<Long> idList = new ArrayList<>(entitys.size());
                        entitysClone.forEach(dynamicObject -> idList.add(HRDyObjectPropUtil.getId(
                                dynamicObject.getDynamicObject("jobhistory"))));
                        customMap.put("existIds", idList);
                    }
                    showEditForm("sucp_addjob", args.getOperateKey(), customMap);
                }
                break;
            case EDITENTRY_ADDPOS_OP:
                if (args.getOperationResult().isSuccess()) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("addposhistoryentry");
                    DynamicObject entryRowEntity =
                            this.getModel().getEntryRowEntity("addposhistoryentry", rowIndex);
                    if (entryRowEntity != null) {
                        customMap.put("dbindex", rowIndex);
                        // The whole row is serialized to Base64 so the modal receives all of its
                        // proposed-position fields.
                        customMap.put("addpos", SerializationUtils.serializeToBase64(entryRowEntity));
                    }
                    showEditForm("sucp_addnewpos", args.getOperateKey(), customMap);

                }
                break;
            case OP_CONFIRM_CHANGE:
            case "confirmchange":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                    // After a successful change the form is refreshed and the version and revise
                    // buttons are hidden.
                    this.getView().setVisible(Boolean.FALSE, "hisversionbtn", "bar_revise");
                } else {
                    // On failure the display is rebuilt to active rows only.
                    refreshEntry("1");
                }
                break;
            case "save":
                if (args.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "changenew":
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("sucp_sucptarget");
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                // The primary key goes as a string; getBoid returns it as given and the rebuild
                // methods load the saved record with it.
                showParameter.setCustomParam("boid",
                        String.valueOf(this.getModel().getDataEntity().getPkValue()));
                showParameter.setCustomParam("hisPage", HisPageEnum.CHANGE_PAGE.getPage());
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }


    /**
     * Opens the named form as a modal. The control or operation key becomes the close callback's
     * action id, which closedCallBack uses to pick the handler.
     */
    private void showEditForm(String entity, String controlKey, Map<String, Object> customMap) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(entity);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(customMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, controlKey));
        this.getView().showForm(formShowParameter);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormCommonService commonService = new FormCommonService();
        // Asks the shared form service to treat the stored and display entries, the position F7
        // field and the history button as unchanged before the form closes.
        commonService.setPropertyNotDataChanged(this.getModel(), "posentryentity", "poshistoryentry",
                "jobentryentity", "jobhistoryentry", "addposentryentity",
                "addposhistoryentry", MUL_POSBASEDATA, BTN_POSHISTORY);


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        String name = beforeF7SelectEvent.getProperty().getName();
        if (HRStringUtils.equals(name, MUL_POSBASEDATA)) {
            keyPositionService.setPermCustomParam(this.getView());
        }
    }
}
