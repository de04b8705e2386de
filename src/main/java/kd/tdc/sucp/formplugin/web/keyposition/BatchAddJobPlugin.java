/*
 * Form plugin that batch-creates key positions from jobs. The user picks a filter mode ("1" by
 * condition, "2" manual selection) and clicks the filter button; batchNewSetEntry resolves the
 * jobs and setEntryBatchNew rebuilds the entryentity grid with job, name, incumbent text and the
 * org passed in the form's custom parameter. For the create operation, beforeDoOperation blocks an
 * empty grid, and afterDoOperation looks up which jobs are enabled and which already have a
 * current key position, lets CreateKeyPosBatchFormService decide whether to go on, and creates key
 * positions for rows not listed under the page-cache key "failIds". propertyChanged refreshes the
 * incumbent text when the admin org changes and clears the job family when the job org or job
 * scheme changes.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
 * getPropertyValueMap, setConfirmTip, getSize and createSucess are not declared here and are
 * inherited through BatchAddPosBasePlugin.
 */
public final class BatchAddJobPlugin extends BatchAddPosBasePlugin {

    private static final Log LOG = LogFactory.getLog(BatchAddJobPlugin.class);

    /**
     * Holds the filter mode: "1" queries jobs by the condition fields, "2" takes the jobs picked
     * in ADD_POSF7.
     */
    private static final String SELECT_FILTER_TYPE = "filtertype";

    private static final String BTN_FILTER = "btnfilter";

    private static final String CREATE_OP = "createop";

    /**
     * Multi-select field whose rows wrap each chosen job under fbasedataid.
     */
    private static final String ADD_POSF7 = "addposf7";

    private static final String ADVCONTOOL_BARAP = "advcontoolbarap";

    private static final String JOBSEQ = "jobseq";

    private static final String JOBFAMILY = "jobfamily";

    private static final String JOBSCM = "jobscm";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four F7 listeners below route lookups on these fields to beforeF7Select, which here
        // only delegates to the base class.
        addItemClickListeners(ADVCONTOOL_BARAP);
        BasedataEdit adminorg = getControl("adminorg");
        adminorg.addBeforeF7SelectListener(this);
        BasedataEdit jobseq = getControl("jobseq");
        jobseq.addBeforeF7SelectListener(this);
        BasedataEdit jobfamily = getControl("jobfamily");
        jobfamily.addBeforeF7SelectListener(this);
        BasedataEdit joborg = getControl("joborg");
        joborg.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        // Only the filter button is handled here; other controls get just the base click handling.
        switch (controlKey) {
            case BTN_FILTER:
                String selectScope = (String) this.getModel().getValue(SELECT_FILTER_TYPE);
                this.batchNewSetEntry(selectScope);
                // The confirm tip is refreshed after every filter click, whether or not the grid
                // changed.
                this.setConfirmTip();
                break;
        }
    }

    /**
     * 按筛选方式（1：按条件筛选，2：手工选择职位）填充分录
     */
    private void batchNewSetEntry(String selectScope) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        // In mode "1", an empty condition map leaves the existing grid untouched rather than
        // clearing it.
        if (StringUtils.equals("1", selectScope)) {
            LinkedHashMap<IDataEntityProperty, Object> propertyValueMap = getPropertyValueMap();
            if (!CollectionUtils.isEmpty(propertyValueMap)) {
                DynamicObject[] posInfoList = keyPositionService.getJobByFilter(propertyValueMap,
                        getView().getFormShowParameter().getCheckRightAppId());
                this.setEntryBatchNew(posInfoList, selectScope);
            }
        } else if (StringUtils.equals("2", selectScope)) {
            DynamicObjectCollection posCollection = this.getModel().getDataEntity().getDynamicObjectCollection(ADD_POSF7);
            this.setEntryBatchNew(posCollection.toArray(new DynamicObject[0]), selectScope);
        }
    }

    /**
     * 清空分录后按所选职位重新生成分录行
     *
     * @param posCollection 职位对象
     */
    private void setEntryBatchNew(DynamicObject[] posCollection, String selectScope) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        // The grid is always cleared first, so the new rows replace the old ones instead of being
        // appended.
        this.getModel().deleteEntryData("entryentity");
        if (HRArrayUtils.isNotEmpty(posCollection)) {
            // SELECT_ORG_ID must be a numeric string; Long.valueOf throws on null or non-numeric
            // text. Every new row gets this same org.
            Long orgId = (Long.valueOf((String) getView().getFormShowParameter().getCustomParam("SELECT_ORG_ID")));
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Rows are loaded between beginInit and endInit, and updateView runs afterwards so
            // that the client shows them.
            model.beginInit();
            TableValueSetter setter = new TableValueSetter();
            // The field order here must match the argument order of each addRow call: job, name,
            // incumbent, org.
            setter.addField("job", new Object[0]);
            setter.addField("name", new Object[0]);
            setter.addField("incumbent", new Object[0]);
            setter.addField("org", new Object[0]);
            List<Long> posIds = new ArrayList<>(posCollection.length);
            // Condition results are job objects read by id, while manual rows wrap the job, so
            // their ids come from fbasedataid_id.
            if (StringUtils.equals("1", selectScope)) {
                posIds = Arrays.stream(posCollection).map(o -> o.getLong("id")).collect(Collectors.toList());
            } else if (StringUtils.equals("2", selectScope)) {
                posIds = Arrays.stream(posCollection).map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
            }
            // One batch lookup returns incumbent text per job id; a job with no entry gets a null
            // incumbent.
            Map<Long, String> incumbentRpcInfos = keyPositionService.getIncText2("job", posIds);
            for (DynamicObject dy : posCollection) {
                if (StringUtils.equals("1", selectScope)) {
                    setter.addRow(dy.getLong("id"), dy.getString("name"), incumbentRpcInfos.get(dy.getLong("id")), orgId);
                } else if (StringUtils.equals("2", selectScope)) {
                    DynamicObject posDy = dy.getDynamicObject("fbasedataid");
                    setter.addRow(posDy.getLong("id"), posDy.getString("name"), incumbentRpcInfos.get(posDy.getLong("id")), orgId);
                }
            }
            model.batchCreateNewEntryRow("entryentity", setter);
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case CREATE_OP:
                DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
                if (CollectionUtils.isEmpty(dys)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("职位不能为空。", "BatchAddJobPlugin_0", "tdc-sucp-formplugin", new Object[0]));
                    // Cancels the create operation when the grid has no rows.
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        CreateKeyPosBatchFormService keyPosBatchService = new CreateKeyPosBatchFormService();
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (args.getOperateKey()) {
            case CREATE_OP:
                // The key-position checks and creation run only after a successful operation
                // result.
                if (args.getOperationResult().isSuccess()) {
                    DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
                    List<Long> ids = dys.stream().map(p -> p.getLong("job.id")).collect(Collectors.toList());
                    // 系统内启用的职位id
                    DynamicObject[] posInfos = ExternalDataService.queryEnableJobInfo(ids);
                    List<Long> enableIds = new ArrayList<>(10);
                    if (HRArrayUtils.isNotEmpty(posInfos)) {
                        enableIds = Arrays.stream(posInfos).map(p -> p.getLong("id")).collect(Collectors.toList());
                    }
                    // Matches current-version, non-group, enabled key positions whose muljob
                    // includes any job in the grid.
                    QFilter versionQFilter = new QFilter("iscurrentversion", "=", "1");
                    QFilter isgroupQFilter = new QFilter("isgroup", "=", "0");
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    QFilter mulposFilter = new QFilter("muljob.fbasedataid", "in", ids);
                    DynamicObject[] keyposdys = keyPositionService.qfilterKeyPosQuery("id,name,muljob.fbasedataid,jobentryentity",
                            new QFilter[]{versionQFilter, isgroupQFilter, enableFilter, mulposFilter});
                    // Each key position is keyed by every grid job in its muljob; when two key
                    // positions share a job, the first one found is kept.
                    Map<Long, DynamicObject> dyMap = new HashMap<>(16);
                    Arrays.stream(keyposdys).forEach(obj -> obj.getDynamicObjectCollection("muljob").stream()
                            .map(multiObject -> multiObject.getLong("fbasedataid.id")).filter(ids::contains)
                            .forEach(jobId -> dyMap.putIfAbsent(jobId, obj)));
                    List<Long> existIds = new ArrayList<>(dyMap.keySet());
                    // getSize receives the enabled ids and the ids that already have a key
                    // position; its map goes to the handler and to createSucess.
                    Map<String, Object> map = getSize(enableIds, existIds);
                    // A false result from the handler stops here without creating anything.
                    if (!keyPosBatchService.handleFormValidateResult(dys.size(), dyMap, map, formOperate, this)) {
                        return;
                    }
                    // Ids to exclude are read from the page cache as a Base64-serialized list;
                    // when nothing is cached, no key positions are created in this step.
                    String failPkIdString = this.getPageCache().get("failIds");
                    if (!HRStringUtils.isEmpty(failPkIdString)) {
                        List<Long> failPkIds = (List<Long>) SerializationUtils.deSerializeFromBase64(failPkIdString);
                        if (!CollectionUtils.isEmpty(failPkIds)) {
                            // Removes excluded rows from the grid's entry collection in place,
                            // before the rest are passed to batchCreate.
                            dys.removeIf(o -> failPkIds.contains(o.getLong("job.id")));
                        }
                        keyPositionService.batchCreate(dys, "1");
                        createSucess(map);
                    }
                }
            // The create case falls through to default, which only breaks.
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        String propertyName = args.getProperty().getName();
        if (propertyName.equals("adminorg")) {
            // Only the current grid row is updated, using that row's job and admin org to fetch and
            // format its incumbent text.
            int current = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dy = this.getModel().getEntryRowEntity("entryentity", current);
            Long jobId = dy.getLong("job.id");
            Map<Long, List<DynamicObject>> incumbentRpcInfos = ExternalDataService.queryEmpPosPrgRelBySignList("job",
                    Collections.singletonList(jobId));
            String incText = keyPositionService.getIncText2AdminOrg(dy.getLong("adminorg.id"), jobId, incumbentRpcInfos);
            this.getModel().setValue("incumbent", incText, current);
        } else if (propertyName.equals("joborg")) {
            // The job family is cleared so that a family picked under the previous job org does
            // not remain selected.
            this.getModel().setValue(JOBFAMILY, null);
        } else if (propertyName.equals(JOBSCM)) {
            // A change of job scheme clears the job family in the same way.
            this.getModel().setValue(JOBFAMILY, null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }
}
