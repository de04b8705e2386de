/*
 * Fills an entry grid of positions for batch creation of key positions, then creates them. The
 * filter button reads filtertype: "1" queries the positions that match the form's filter fields,
 * and "2" takes the positions picked in addposf7. In both cases setEntryBatchNew clears
 * entryentity and writes one row per position, with its incumbent text and the org id passed in
 * SELECT_ORG_ID. Before createop the grid must hold rows; after a successful createop the rows are
 * checked against enabled positions and existing current key positions, rows listed in the cached
 * failIds are dropped, and the rest are created. Job sequence and job family narrow the F7 lists
 * for job family and job, and changing either clears job.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.sucp.business.application.batchconfirm.CreateKeyPosBatchFormService;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;

/**
 *
 * <p>批量设置重点岗位</p>
 */
public final class BatchAddPosPlugin extends BatchAddPosBasePlugin {

    // 日志
    private static final Log LOG = LogFactory.getLog(BatchAddPosPlugin.class);

    /* 字段常量 */
    /** 选择筛选范围的方式 */
    private static final String SELECT_FILTER_TYPE = "filtertype";
    /** 筛选按钮 */
    private static final String BTN_FILTER = "btnfilter";
    /** 确定新增操作 */
    private static final String CREATE_OP = "createop";
    /** 岗位 F7 */
    private static final String ADD_POSF7 = "addposf7";

    /** 职位序列 */
    private static final String JOBSEQ = "jobseq";
    /** 职位族 */
    private static final String JOBFAMILY = "jobfamily";
    /** 工具栏 */
    private static final String ADVCONTOOL_BARAP = "advcontoolbarap";

    /**
     * Registering the F7 listeners here is what makes beforeF7Select run for adminorg, addposf7,
     * jobseq, jobfamily and job; the toolbar listener routes that toolbar's item clicks to this
     * plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册工具栏点击监听
        super.addItemClickListeners(ADVCONTOOL_BARAP);
        BasedataEdit adminorg = this.getControl("adminorg");
        adminorg.addBeforeF7SelectListener(this);
        BasedataEdit addposf7 = this.getControl("addposf7");
        addposf7.addBeforeF7SelectListener(this);

        BasedataEdit jobseq = this.getControl("jobseq");
        jobseq.addBeforeF7SelectListener(this);

        BasedataEdit jobfamily = this.getControl("jobfamily");
        jobfamily.addBeforeF7SelectListener(this);

        BasedataEdit job = this.getControl("job");
        job.addBeforeF7SelectListener(this);
    }

    /**
     * Only btnfilter is handled: it rebuilds the grid for the current filter type, and
     * setConfirmTip is called only after the rows have been written.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control)evt.getSource()).getKey();
        // 点击筛选按钮
        switch (controlKey) {
            case BTN_FILTER:
                String selectScope = (String)this.getModel().getValue(SELECT_FILTER_TYPE);
                this.batchNewSetEntry(selectScope);
                this.setConfirmTip();
                break;
            default:
                break;
        }

    }

    /**
     * 按筛选方式批量设置明细行
     *
     * @param selectScope 筛选方式
     */
    private void batchNewSetEntry(String selectScope) {
        // A filtertype other than "1" or "2" leaves the grid untouched.
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        // 按照'按照条件方式'选中
        if (StringUtils.equals("1", selectScope)) {
            // 1. 获取筛选条件过滤出来的岗位
            LinkedHashMap<IDataEntityProperty, Object> propertyValueMap = this.getPropertyValueMap();
            // With no filter values the method returns before setEntryBatchNew, so the rows
            // already in the grid stay as they were.
            if (CollectionUtils.isEmpty(propertyValueMap)) {
                return;
            }
            // 2. 过滤出来对应的岗位
            DynamicObject[] posInfoList = keyPositionService.getPosByFilter(propertyValueMap, this.getView()
                .getFormShowParameter().getCheckRightAppId());
            // 3. 批量新增设置到明细分录中
            this.setEntryBatchNew(posInfoList, selectScope);
            // 按照'岗位方式'选中
        } else if (StringUtils.equals("2", selectScope)) {
            // In mode "2" addposf7 is a multi-select base-data field; each element is a link row
            // whose fbasedataid holds the position, which is why setEntryBatchNew reads
            // fbasedataid and fbasedataid_id for this mode.
            DynamicObjectCollection posCollection = this.getModel().getDataEntity()
                .getDynamicObjectCollection(ADD_POSF7);
            this.setEntryBatchNew(posCollection.toArray(new DynamicObject[0]), selectScope);
        }
    }

    /**
     * 批量新增设置行
     *
     * @param posCollection 岗位数据
     * @param selectScope 筛选方式
     */
    private void setEntryBatchNew(DynamicObject[] posCollection, String selectScope) {
        // The grid is always cleared first, so an empty or null position array leaves it empty
        // rather than keeping the old rows.
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        // 1.清空掉明细分录
        this.getModel().deleteEntryData("entryentity");
        // 2.将描述岗位赋值给对应的明细
        if (HRArrayUtils.isNotEmpty(posCollection)) {
            // 选中的组织id
            Long orgId = Long
                .valueOf((String)this.getView().getFormShowParameter().getCustomParam("SELECT_ORG_ID"));
            // 批量设置数据
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // SELECT_ORG_ID must be a numeric string in the form's custom params, otherwise
            // Long.valueOf above throws before any row is written; beginInit and endInit bracket
            // the whole batch, and updateView afterwards repaints the grid with the new rows.
            model.beginInit();
            // 构建设置数据的单据与表字段
            TableValueSetter setter = new TableValueSetter(new String[0]);
            // 设置行的表头
            setter.addField("position", new Object[0]);
            // The addField order fixes the column order of every addRow below: position, name,
            // entryadminorg, incumbent, jobentity, org.
            setter.addField("name", new Object[0]);
            setter.addField("entryadminorg", new Object[0]);
            setter.addField("incumbent", new Object[0]);
            setter.addField("jobentity", new Object[0]);
            setter.addField("org", new Object[0]);
            // 岗位id集合
            List<Long> posIds = new ArrayList<>(posCollection.length);
            // 按照条件的方式
            if (StringUtils.equals("1", selectScope)) {
                // Mode "1" results are position records themselves, so their own id is used.
                posIds = Arrays.stream(posCollection).map(o -> o.getLong("id")).collect(Collectors.toList());
                // 按照岗位的方式选中
            } else if  (StringUtils.equals("2", selectScope)) {
                // Mode "2" takes the picked position's id from the link row's fbasedataid_id;
                // these ids key the incumbent lookup that follows.
                posIds = Arrays.stream(posCollection).map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
            }
            // 获取岗位的现任者rpc信息
            Map<Long,String> incumbentRpcInfos = keyPositionService.getIncText2("position", posIds);
            // 循环遍历岗位信息
            for (DynamicObject dy : posCollection) {
                // 按照条件的方式
                if (StringUtils.equals("1", selectScope)) {
                    // Example: a position with id 101 becomes the row {101, its name, its adminorg
                    // id, incumbentRpcInfos.get(101), its job id, orgId}; a position missing from
                    // the incumbent map gets a null incumbent, and every row carries the same
                    // orgId.
                    setter.addRow(new Object[] {dy.getLong("id"), dy.getString("name"),
                            dy.getLong("adminorg"), incumbentRpcInfos.get(dy.getLong("id")),
                            dy.getLong("job"), orgId});
                    // 按照岗位的方式选中
                } else if  (StringUtils.equals("2", selectScope)) {
                    // Here adminorg and job are reached through the referenced position, so their
                    // ids are read as "adminorg.id" and "job.id".
                    DynamicObject posDy = dy.getDynamicObject("fbasedataid");
                    setter.addRow(new Object[] {posDy.getLong("id"), posDy.getString("name"), posDy.getLong("adminorg.id"),
                            incumbentRpcInfos.get(posDy.getLong("id")),
                            posDy.getLong("job.id"), orgId});
                }
            }
            // 批量插入行
            model.batchCreateNewEntryRow("entryentity", setter);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Cancels createop with a tip when the grid has no rows, so the create operation does not go
     * ahead without positions.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取相关的单据工具栏
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case CREATE_OP:
                DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
                if (CollectionUtils.isEmpty(dys)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("岗位不能为空。", "BatchAddPosPlugin_0", "tdc-sucp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        CreateKeyPosBatchFormService keyPosBatchService = new CreateKeyPosBatchFormService();
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        // formOperate is passed on to handleFormValidateResult together with this plugin.
        FormOperate formOperate = (FormOperate)args.getSource();
        switch (args.getOperateKey()) {
            case CREATE_OP:
                // A failed operation result ends the method with nothing created.
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                // 获取明细分录的岗位
                DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
                // 岗位集合
                List<Long> ids = dys.stream().map((p) -> p.getLong("position.id")).collect(Collectors.toList());
                // 查询可用的岗位
                DynamicObject[] posInfos = ExternalDataService.queryEnablePositionInfo(ids, "0");
                // 获取可用岗位id
                List<Long> enableIds = new ArrayList<>(10);
                // The ids come from every grid row; a null or empty result from
                // queryEnablePositionInfo leaves enableIds as an empty list rather than null.
                if (HRArrayUtils.isNotEmpty(posInfos)) {
                    enableIds = Arrays.stream(posInfos).map(p -> p.getLong("id")).collect(Collectors.toList());
                }
                // 查询已存在的重点岗位
                QFilter versionQFilter = new QFilter("iscurrentversion", "=", "1");
                // Existing key positions are those on the current version, with isgroup 0 and
                // enable 1, whose mulpos contains any of the grid's position ids.
                QFilter isgroupQFilter = new QFilter("isgroup", "=", "0");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                QFilter mulposFilter = new QFilter("mulpos.fbasedataid", "in", ids);
                DynamicObject[] keyposdys =
                    keyPositionService.qfilterKeyPosQuery("id,name,mulpos.fbasedataid,posentryentity",
                        new QFilter[] {versionQFilter, isgroupQFilter, enableFilter,mulposFilter});
                // Each existing key position is keyed by every grid position in its mulpos; when
                // two share a position the first one returned is kept, so existIds holds no
                // duplicates.
                Map<Long, DynamicObject> dyMap = new HashMap<>(16);
                Arrays.stream(keyposdys).forEach((obj) -> obj.getDynamicObjectCollection("mulpos").stream()
                    .map((pos) -> pos.getLong("fbasedataid.id")).filter(ids::contains)
                    .forEach((posId) -> dyMap.putIfAbsent(posId, obj)));
                // 已存在的岗位
                List<Long> existIds = new ArrayList<>(dyMap.keySet());
                // 计算各种结果数值
                Map<String, Object> map = this.getSize(enableIds, existIds);
                // 处理返回结果
                if (!keyPosBatchService.handleFormValidateResult(dys.size(), dyMap, map, formOperate, this)) {
                    // handleFormValidateResult gets the row count, the existing key positions and
                    // the counts from getSize; a false result stops here with nothing created.
                    return;
                }
                // failIds is a Base64-serialized List<Long> of position ids in the page cache; the
                // create step sits inside this check, so it runs only when the cache holds a
                // non-empty failIds string.
                String failPkIdString = this.getPageCache().get("failIds");
                // 不存在岗位失败、或者包含岗位失败
                if (!HRStringUtils.isEmpty(failPkIdString)) {
                    List<Long> failPkIds = (List<Long>)SerializationUtils.deSerializeFromBase64(failPkIdString);
                    if (!CollectionUtils.isEmpty(failPkIds)) {
                        // Removing from dys removes the rows from the model's entry collection, so
                        // batchCreate receives only positions not listed as failed; for example,
                        // grid ids 1, 2, 3 with failIds [2] leave rows 1 and 3, and createSucess
                        // then builds the result message from map.
                        dys.removeIf((o) -> {
                            return failPkIds.contains(o.getLong("position.id"));
                        });
                    }
                    // 新增重点岗位
                    keyPositionService.batchCreate(dys, "0");
                    // 构建返回给前端的结果数据提示
                    this.createSucess(map);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changing the job sequence or the job family clears job, so a job picked under the previous
     * values is not kept.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        if(propertyName.equals(JOBSEQ)) {
            this.getModel().setValue("job", null);
        }else if (propertyName.equals(JOBFAMILY)){
            this.getModel().setValue("job", null);
        }
    }
    /**
     * Job family choices are limited to the chosen job sequences. For job, chosen sequences take
     * priority, and only when none is chosen are choices limited by the chosen job families; the
     * two filters are never combined, and with neither chosen no filter is added here.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if(name.equals(JOBFAMILY)) {
            MulBasedataDynamicObjectCollection jobseq = (MulBasedataDynamicObjectCollection) this.getModel().getValue(JOBSEQ);
            if(!CollectionUtils.isEmpty(jobseq)){
                // Each value of a multi-select base-data field is a link row, so fbasedataid_id is
                // the id of the chosen job sequence.
                Set<Long> jobseqIds = jobseq.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet());
                QFilter jobseqQFilter = new QFilter("jobseq", "in", jobseqIds);
                beforeF7SelectEvent.addCustomQFilter(jobseqQFilter);
                return;
            }
        }
        if (name.equals("job")){
            MulBasedataDynamicObjectCollection jobseq = (MulBasedataDynamicObjectCollection) this.getModel().getValue(JOBSEQ);
            if(!CollectionUtils.isEmpty(jobseq)) {
                Set<Long> jobseqIds = jobseq.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet());
                QFilter jobseqQFilter = new QFilter("jobseq", "in", jobseqIds);
                beforeF7SelectEvent.addCustomQFilter(jobseqQFilter);
                return;
            }
            MulBasedataDynamicObjectCollection jobfamily = (MulBasedataDynamicObjectCollection) this.getModel().getValue(JOBFAMILY);
            if(!CollectionUtils.isEmpty(jobfamily)) {
                Set<Long> jobfamilyIds = jobfamily.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet());
                QFilter jobfamilyQFilter = new QFilter("jobfamily", "in", jobfamilyIds);
                beforeF7SelectEvent.addCustomQFilter(jobfamilyQFilter);
            }
        }
    }
}
