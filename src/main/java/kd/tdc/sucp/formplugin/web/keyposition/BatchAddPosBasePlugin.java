/*
 * Drives a two-step batch-add dialog: a filter tab where criteria come either from scope fields or
 * from a multi-select F7, then a confirm tab that lists the chosen positions or jobs in the
 * "entryentity" grid. The same plugin serves two forms. When the data entity is named
 * "sucp_batchaddpos" it works with positions and the position filter fields; otherwise it works
 * with jobs and the job filter fields. Listeners attached in registerListener send tab switches,
 * toolbar items and button clicks to methods that change tabs and show or hide buttons, while
 * property changes turn the filter button on or off and rebuild the grid. getSize and createSucess
 * are public helpers that build a result map and then report the outcome to the calling view.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * Also acts as tab-select and before-F7 listener, so registerListener can pass "this" to the
 * controls.
 */
public class BatchAddPosBasePlugin extends HRDynamicFormBasePlugin implements TabSelectListener, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(BatchAddPosBasePlugin.class);

    private static final String TAB_AP = "tabap";

    private static final String PERSON_FILTER_AP = "personfilter";

    private static final String CONFIRM_LIST_AP = "confirmlist";

    private static final String SELECT_FILTER_TYPE = "filtertype";

    private static final String FLEX_BY_SCOPE = "byscope";

    private static final String FLEX_BY_PERSON = "byperson";

    private static final String BTN_CANCEL = "btncancel";

    private static final String BTN_PRE = "btnpre";

    private static final String BTN_FILTER = "btnfilter";

    private static final String BTN_OK = "btnok";

    private static final String ADD_POSF7 = "addposf7";

    private static final String BTN_ENTRY_CREATE = "entrycreate";

    private static final String BTN_ENTRY_DELETE = "entrydelete";

    private static final String CONTINUE_ADDPOSF7 = "continueaddposf7";

    /**
     * Filter fields checked on the position form; getPropertyValueMap reads them in this order,
     * and propertyChanged uses them to recompute the filter button.
     */
    private static final List<String> POS_FILTER_FIELDS =
            Arrays.asList("adminorg", "positiontype", "job", "jobseq", "jobfamily");

    /**
     * Filter fields for the job form; jobseq and jobfamily appear in both lists, so those keys
     * exist on either form.
     */
    private static final List<String> JOB_FILTER_FIELDS =
        Arrays.asList("joborg", "jobscm", "jobseq", "jobfamily");


    /**
     * Only btnpre, btnfilter and btnok get click listeners, so click never sees btncancel. Item
     * clicks from both tab pages reach itemClick, and both F7 controls reach beforeF7Select, which
     * acts only for "org".
     */
    @Override
    public void registerListener(EventObject e) {

        Tab tabSteps = this.getControl(TAB_AP);
        tabSteps.addTabSelectListener(this);

        TabPage personFilterAp = this.getControl(PERSON_FILTER_AP);
        TabPage confirmListAp = this.getControl(CONFIRM_LIST_AP);
        personFilterAp.addItemClickListener(this);
        confirmListAp.addItemClickListener(this);

        Button btnPre = this.getControl(BTN_PRE);
        Button btnFilter = this.getControl(BTN_FILTER);
        Button btnCreate = this.getControl(BTN_OK);
        btnPre.addClickListener(this);
        btnCreate.addClickListener(this);
        btnFilter.addClickListener(this);

        BasedataEdit posBaseData =  this.getControl(CONTINUE_ADDPOSF7);
        posBaseData.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String tabKey = tabSelectEvent.getTabKey();

        // set button visible
        setBtnVisible(tabKey);

    }

    /**
     * Keeps only filter fields that actually hold a value, in field-list order: nulls, empty
     * multi-basedata collections and blank combo values are skipped. For example, adminorg with
     * two orgs and a blank positiontype gives a one-entry map. Whether the map is empty decides if
     * the filter button is enabled.
     */
    public LinkedHashMap<IDataEntityProperty, Object> getPropertyValueMap() {
        List <String> fieldList = getFieldList();
        LinkedHashMap<IDataEntityProperty, Object> propertyValueMap = Maps.newLinkedHashMap();
        Object value;
        for (String field : fieldList) {
            value = this.getModel().getValue(field);
            if (value != null) {
                IDataEntityProperty property = this.getModel().getProperty(field);
                if (property instanceof MulBasedataProp) {
                    // A multi-basedata value is read as a collection, and an empty one counts as
                    // unset.
                    DynamicObjectCollection collection = (DynamicObjectCollection)value;
                    if (CollectionUtils.isEmpty(collection)) {
                        continue;
                    }
                } else if (property instanceof ComboProp && StringUtils.isBlank((String)value)) {
                    continue;
                }
                propertyValueMap.put(property, value);
            }
        }
        return propertyValueMap;
    }

    /**
     * Picks the field list from the entity name, so the same plugin serves both forms.
     */
    private List<String> getFieldList() {
        DynamicObject dy = this.getModel().getDataEntity();
        List <String> fieldList;
        if (dy.getDataEntityType().getName().equals("sucp_batchaddpos")) {
            fieldList = POS_FILTER_FIELDS;
        } else {
            fieldList = JOB_FILTER_FIELDS;
        }
        return fieldList;
    }

    private String getName() {
        DynamicObject dy = this.getModel().getDataEntity();
        return dy.getDataEntityType().getName();
    }

    /**
     * Filter tab shows cancel and filter; confirm tab shows cancel, previous and OK. Any other tab
     * key leaves visibility unchanged.
     */
    private void setBtnVisible(String tabKey) {
        switch (tabKey) {
            case PERSON_FILTER_AP:
                this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, BTN_FILTER);
                this.getView().setVisible(Boolean.FALSE, BTN_PRE, BTN_OK);
                break;
            case CONFIRM_LIST_AP:
                this.getView().setVisible(Boolean.TRUE, BTN_CANCEL, BTN_PRE, BTN_OK);
                this.getView().setVisible(Boolean.FALSE, BTN_FILTER);
                break;
            default:
                break;
        }
    }

    /**
     * Failures are the union of both id lists with duplicates removed, e.g. enableIds [1,2] and
     * existIds [2,3] give failsize 3 and failIds holding 1, 2 and 3 in HashSet order. The two
     * source lists are also stored as separate copies.
     */
    public Map<String, Object> getSize(List<Long> enableIds, List<Long> existIds) {

        Map<String, Object> map = new HashMap<>(16);

        Set<Long> failSet = new HashSet<>(16);

        failSet.addAll(enableIds);
        failSet.addAll(existIds);

        map.put("failsize", failSet.size());
        map.put("failIds", new ArrayList<>(failSet));
        map.put("existIds", new ArrayList<>(existIds));
        map.put("enableIds", new ArrayList<>(enableIds));

        return map;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // tabSelected fires only on a switch, so the initial tab's buttons and the filter panels
        // are set here before first display.
        Tab tab = this.getControl(TAB_AP);
        setBtnVisible(tab.getCurrentTab());
        setFilterFlexVisible();

    }

    /**
     * filtertype "1" shows the scope panel and "2" shows the F7 panel; any other value leaves both
     * panels as they were. Each branch also recomputes the filter button for its own mode.
     */
    private void setFilterFlexVisible(){
        String selectScope = (String) this.getModel().getValue(SELECT_FILTER_TYPE);

        if (StringUtils.equals("1", selectScope)) {
            setFilterEnableWithScope();
            this.getView().setVisible(Boolean.TRUE, FLEX_BY_SCOPE);
            this.getView().setVisible(Boolean.FALSE, FLEX_BY_PERSON);
        } else if(StringUtils.equals("2", selectScope)){
            setFilterEnableWithF7();
            this.getView().setVisible(Boolean.TRUE, FLEX_BY_PERSON);
            this.getView().setVisible(Boolean.FALSE, FLEX_BY_SCOPE);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // click entrybar create
            case BTN_ENTRY_CREATE:
                openPositionF7();
                break;
            case BTN_ENTRY_DELETE:
                setConfirmTip();
                break;
            default:
                break;
        }
    }

    /**
     * Preselects in the continue-add F7 the ids of the rows already in the grid, then opens that
     * F7 by clicking it in code. The user's selection comes back through propertyChanged.
     */
    private void openPositionF7() {
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection entry = model.getEntryEntity("entryentity");
        // Collects the position id of each row on the position form, or the job id on the job
        // form.
        Object[] entryIds = getName().equals("sucp_batchaddpos") ?
                entry.stream().map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("position"))).toArray() :
                entry.stream().map(entryRow -> HRDyObjectPropUtil.getId(entryRow.getDynamicObject("job"))).toArray();

        // The preselection is set inside beginInit/endInit so that it should not fire
        // propertyChanged and rebuild the grid before the user picks.
        model.beginInit();
        model.setValue(CONTINUE_ADDPOSF7, entryIds);
        model.endInit();

        // Clicks on the continue-add basedata edit
        BasedataEdit posBaseData = this.getView().getControl(CONTINUE_ADDPOSF7);
        posBaseData.click();
    }

    /**
     * Checks run in a fixed order and return after the first match: filter type, the add F7, the
     * filter fields, then the continue-add F7, which is the only branch that rebuilds the grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        if (propertyName.equals(SELECT_FILTER_TYPE)) {
            setFilterFlexVisible();
            return;
        }

        if ( propertyName.equals(ADD_POSF7)) {
            setFilterEnableWithF7();
            return;
        }

        if (getFieldList().contains(propertyName)) {
            setFilterEnableWithScope();
            return;
        }
        if (CONTINUE_ADDPOSF7.equals(propertyName)) {
            // Each element of the multi-basedata collection holds the picked object under
            // "fbasedataid". An empty pick returns early and leaves the grid as it is.
            MulBasedataDynamicObjectCollection mulDyCollection = (MulBasedataDynamicObjectCollection)this.getModel().getDataEntity().get(CONTINUE_ADDPOSF7);
            if (CollectionUtils.isEmpty(mulDyCollection)) {
                return;
            }
            List<DynamicObject> pickedList = mulDyCollection.stream().map(dynamicObject -> (DynamicObject)dynamicObject.get("fbasedataid")).collect(Collectors.toList());
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
            if (getName().equals("sucp_batchaddpos")) {
                // Indexes the current rows by position id so reselected items keep their values.
                // If an id appears twice, the first row wins.
                Map<Long, DynamicObject> posmap = entry.stream().collect(Collectors.toMap(value -> value.getLong("position.id"), value -> value, (v1, v2) -> v1));
                showEntryEntity(pickedList, posmap);
            } else {
                Map<Long, DynamicObject> jobmap = entry.stream().collect(Collectors.toMap(value -> value.getLong("job.id"), value -> value, (v1, v2) -> v1));
                showJobEntryEntity(pickedList, jobmap);
            }
        }
    }

    /**
     * Clears the grid and rebuilds one row per picked job in pick order. A job already in the grid
     * keeps its old name, admin org and org. A new job takes its name from the picked record,
     * admin org 0 and the org from the SELECT_ORG_ID parameter.
     */
    private void showJobEntryEntity(List<DynamicObject> pickedList, Map<Long, DynamicObject> jobMap) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("entryentity");
        model.beginInit();
        TableValueSetter vsData = new TableValueSetter();
        vsData.addField("job");
        vsData.addField("name");
        vsData.addField("adminorg");
        vsData.addField("incumbent");
        vsData.addField("org");
        // Incumbent data is fetched once for all the job ids, not per row.
        List<Long> jobIds = pickedList.stream().map( o -> o.getLong("id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> incumbentRpcInfos = ExternalDataService.queryEmpPosPrgRelBySignList("job", jobIds);
        // SELECT_ORG_ID must be a numeric string; if it is absent or not a number, Long.valueOf
        // throws before any row is added.
        Long orgId = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("SELECT_ORG_ID"));
        for (DynamicObject row : pickedList) {
            Long itemId = row.getLong("id");
            DynamicObject dy = jobMap.get(itemId);
            // For example, a job with no earlier row gets adminorgId 0, and that 0 is passed to
            // getIncText2AdminOrg along with the job id.
            Long adminorgId = jobMap.get(itemId) == null ? 0L : jobMap.get(itemId).getLong("adminorg.id");
            String incText = keyPositionService.getIncText2AdminOrg(adminorgId, itemId, incumbentRpcInfos);
            if (Objects.isNull(dy)) {
                // Values must follow the addField order: job, name, adminorg, incumbent, org.
                vsData.addRow(new Object[] {itemId, row.getString("name"), adminorgId, incText, orgId});
            } else {
                vsData.addRow(new Object[]{itemId, dy.getString("name"), adminorgId, incText, dy.getLong("org.id")});
            }
        }
        // Rows are created in bulk inside the init block, then updateView redraws the grid because
        // the init block holds back the normal refresh.
        model.batchCreateNewEntryRow("entryentity", vsData);
        model.endInit();
        this.getView().updateView("entryentity");
        Label confirmTip = this.getControl("confirmtip");
        // The tip shows the number of picked items, e.g. three picks give "（3）".
        confirmTip.setText(ResManager.loadKDString("（{0}）", "BatchAddPosBasePlugin_0", "tdc-sucp-formplugin", new Object[]{Integer.valueOf(pickedList.size())}));
    }

    /**
     * Position version of the rebuild. A new row takes its name, admin org and job from the picked
     * position and its org from SELECT_ORG_ID. An existing row keeps its own name, entryadminorg,
     * jobentity and org.
     */
    private void showEntryEntity(List<DynamicObject> pickedList, Map<Long, DynamicObject> posMap) {
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("entryentity");
        model.beginInit();
        TableValueSetter vsData = new TableValueSetter();
        vsData.addField("position");
        vsData.addField("name");
        vsData.addField("entryadminorg");
        vsData.addField("incumbent");
        vsData.addField("jobentity");
        vsData.addField("org");
        List<Long> posIds = pickedList.stream().map( o -> o.getLong("id")).collect(Collectors.toList());
        // Incumbent text is keyed by position id; a position missing from the result gets a null
        // incumbent cell.
        Map<Long, String> incumbentRpcInfos = keyPositionService.getIncText2("position", posIds);
        Long orgId = Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("SELECT_ORG_ID"));
        for (DynamicObject row : pickedList) {
            Long itemId = row.getLong("id");
            DynamicObject dy = posMap.get(itemId);
            if (Objects.isNull(dy)) {
                // Row values follow the addField order: position, name, entryadminorg, incumbent,
                // jobentity, org.
                vsData.addRow(new Object[] {itemId, row.getString("name"), row.getLong("adminorg.id"), incumbentRpcInfos.get(itemId), row.getLong("job.id"), orgId});
            } else {
                vsData.addRow(new Object[]{itemId, dy.getString("name"), dy.getLong("entryadminorg.id"), incumbentRpcInfos.get(itemId), dy.getLong("jobentity.id"), dy.getLong("org.id")});
            }
        }
        model.batchCreateNewEntryRow("entryentity", vsData);
        model.endInit();
        this.getView().updateView("entryentity");
        Label confirmTip = this.getControl("confirmtip");
        confirmTip.setText(ResManager.loadKDString("（{0}）", "BatchAddPosBasePlugin_0", "tdc-sucp-formplugin", new Object[]{Integer.valueOf(pickedList.size())}));
    }

    /**
     * Recounts the grid rows after a toolbar delete, so the tip shows the rows that remain.
     */
    public void setConfirmTip() {
        DynamicObjectCollection posCollection = this.getModel().getEntryEntity("entryentity");
        Label confirmTip = this.getControl("confirmtip");
        confirmTip.setText(ResManager.loadKDString("（{0}）", "BatchAddPosBasePlugin_0", "tdc-sucp-formplugin", new Object[]{Integer.valueOf(posCollection.size())}));
    }

    /**
     * In F7 mode the filter button is enabled only while at least one item is picked in the add
     * F7.
     */
    private void setFilterEnableWithF7() {
        DynamicObjectCollection posCollection = this.getModel().getDataEntity().getDynamicObjectCollection(ADD_POSF7);
        if (CollectionUtils.isEmpty(posCollection)) {
            this.getView().setEnable(Boolean.FALSE, BTN_FILTER);
        } else {
            this.getView().setEnable(Boolean.TRUE, BTN_FILTER);
        }
    }

    /**
     * In scope mode the filter button is enabled only when at least one filter field holds a
     * value.
     */
    private void setFilterEnableWithScope() {
        LinkedHashMap<IDataEntityProperty, Object> propertyValueMap = getPropertyValueMap();
        if (CollectionUtils.isEmpty(propertyValueMap)) {
            this.getView().setEnable(Boolean.FALSE, BTN_FILTER);
        } else {
            this.getView().setEnable(Boolean.TRUE, BTN_FILTER);
        }
    }

    /**
     * Filter moves forward only from the filter tab, and previous moves back only from the confirm
     * tab. Other keys, including btnok, do nothing in this method.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();

        Tab tabSteps = this.getControl(TAB_AP);
        String currentTab = tabSteps.getCurrentTab();
        switch (controlKey) {
            // click filter btn
            case BTN_FILTER:
                if (StringUtils.equals(currentTab, PERSON_FILTER_AP)) {
                    tabSteps.activeTab(CONFIRM_LIST_AP);
                }
                break;
            case BTN_PRE:
                if (StringUtils.equals(currentTab, CONFIRM_LIST_AP)) {
                    tabSteps.activeTab(PERSON_FILTER_AP);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Acts only on the org F7. Unless the current user has permission on all orgs, the list is
     * limited to the orgs the permission query returns. Selection is always single.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    	String name = beforeF7SelectEvent.getProperty().getName();
    	if (name.equals("org")) {
    		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 创建人具有管理范围权限
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "34",
            		getView().getFormShowParameter().getCheckRightAppId(), "sucp_sucptarget", "47150e89000000ac", true);
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
            }
            showParameter.setMultiSelect(false);
    	}
    }
    
	/**
	 * Expects the map to hold "somefailend" only on partial failure, in which case it must also
	 * hold "failMsgList", "allRowsSize" and "successSize".
	 */
	public void createSucess(Map<String, Object> map) {
        FormCommonService formCommonService = new FormCommonService();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String ischoose = (String)parameter.getCustomParam("ischoose");
        IFormView parentView = this.getView().getParentView();
        // When ischoose is "1", results go to the grandparent view and the immediate parent is
        // closed first. sendFormAction then pushes that close to the parent.
        if (HRStringUtils.isNotEmpty(ischoose) && ischoose.equals("1")) {
            parentView = this.getView().getParentView().getParentView();
            this.getView().getParentView().close();
            this.getView().sendFormAction(this.getView().getParentView());
        }
        if (!map.containsKey("somefailend")) {
            //全部成功
            parentView.showSuccessNotification(ResManager.loadKDString("创建关键岗位成功。", "BatchAddPosBasePlugin_1",
                    "tdc-sucp-formplugin", new Object[0]));
        } else {

            List<String> failMsgList = (List<String>) map.get("failMsgList");
            // The count message is filled as total, succeeded and failed, e.g. allRowsSize 5,
            // successSize 3 and two messages give 5, 3, 2, with the messages listed below.
            formCommonService.showBosDefaultOperationResult(ResManager.loadKDString("共{0}条单据，创建成功{1}条，失败{2}条", "BatchAddPosBasePlugin_2", "tdc-sucp-formplugin", new Object[]{map.get("allRowsSize"), map.get("successSize"),
                    failMsgList.size()})
                    , failMsgList, parentView);
        }

        // The refresh is queued on the target view and sent with sendFormAction before this dialog
        // closes, so the list reloads even though this view goes away.
        parentView.invokeOperation("refresh");
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }
}
