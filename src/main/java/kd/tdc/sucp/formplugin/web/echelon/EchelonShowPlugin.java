/*
 * Builds the succession echelon page for one key-position target. beforeBindData reads the target
 * id from the custom parameters and caches it with the target name. It fills a header in either an
 * individual or a group variant and lays out one column per readiness level. It then embeds an
 * echelon-entry card form in each column. The page cache holds "target", "targetName" and two "1"
 * flags, so the dynamic layouts are built only once per page. Click, client-callback and
 * custom-event handlers switch between current and future views, refresh the unsubmitted count,
 * and open the target bill or slide forms.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.formservice.EcheHisSlideForm;
import kd.tdc.sucp.business.application.formservice.EcheUnSubmitSlideForm;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.application.service.ReadyApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.ISlideFormService;

/**
 * 梯队展示
 */
public final class EchelonShowPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, ClickListener {
    /**
     * The four label keys form two on/off pairs, one pair per view. Exactly one label of each pair
     * is visible at a time, and only the "off" labels get click listeners, so clicking the
     * inactive view's label switches to it.
     */
    private static final String CURRENT_ECHELON_ON = "currentechelonon";
    private static final String FUTURE_ECHELON_ON = "futureechelonon";
    private static final String CURRENT_ECHELON_OFF = "currentechelonoff";
    private static final String FUTURE_ECHELON_OFF = "futureechelonoff";

    /**
     * "0" means the current echelon and "1" the future echelon. Only the click handler sets it,
     * and the value is passed to every card form as isShowFuture.
     */
    private String isShowFuture = "0";

    public String getIsShowFuture() {
        return isShowFuture;
    }

    public void setIsShowFuture(String isShowFuture) {
        this.isShowFuture = isShowFuture;
    }

    private static final String TARGET_NAME = "posname";
    private static final String TARGET_GROUP_NAME = "groupname";

    /**
     * Page cache keys that are set to "1" once the readiness columns or the group incumbent panels
     * are built, so later beforeBindData calls skip the rebuild.
     */
    private static final String IS_INIT_FLEX = "inInitFlex";
    private static final String IS_INIT_GROUP_FLEX = "inInitGroupFlex";
    private static final String UNSUBMIT = "unsubmit";
    private static final String DOWN_SHOW_FLEX = "downshowflex";
    private static final String GROUP_POS_DETAIL_FLEX = "groupposdetailflex";

    /**
     * Vector icons that toggle the group header between its collapsed part (downshowflex) and its
     * expanded detail (groupposdetailflex).
     */
    private static final String RECOVER_ICON = "recovericon";
    private static final String SHOW_ICON = "showicon";

    /**
     * Each pair holds one label from the non-group header and one from the group header; click
     * treats both labels of a pair the same.
     */
    private static final String SUCP_HIS = "sucphis";
    private static final String SUCP_HIS_GROUP = "sucphisgroup";

    private static final String SUCP_POS_DEMAND = "sucpposdemand";
    private static final String SUCP_POS_DEMAND_GROUP = "sucpposdemandgroup";


    @Override
    public void beforeBindData(EventObject eventObject) {
        // The order matters here. The readiness columns must exist before showEchelonCardEntry
        // targets them by key, and the target id must be cached before getTargetName and the card
        // loader parse it.
        super.beforeBindData(eventObject);

        // The map is fetched on every bind but is used only while the layout flag is not yet "1".
        Map<Long, String> readyMap = getReadyInfo();
        if (!"1".equals(getPageCache().get(EchelonShowPlugin.IS_INIT_FLEX))) {
            // 初始化梯队内容区域
            initFlexAp(readyMap);
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object targetIdObj = formShowParameter.getCustomParam("target");
        // A missing parameter gives 0 and is cached as "0"; a query for id 0 then returns no
        // target, so showHeadFlex leaves the header unchanged.
        long targetId = targetIdObj == null ? 0 : Long.parseLong(targetIdObj.toString());
        this.getPageCache().put("target", targetId + "");
        // getTargetName returns "" when nothing matches. showHeadFlex overwrites this entry with
        // the same name whenever the target is found.
        this.getPageCache().put("targetName", getTargetName());
        showHeadFlex(targetId);
        // 页面基础布局加载 基础属性加载
        initEchelonButton();
        // 梯队卡片展示
        showEchelonCardEntry();
        // 待提交数量
        showUnSubmitCount(targetId);

    }

    /**
     * 非集团展示现任者
     *
     * @param targetId
     */
    private void showIncumbent(long targetId) {
        // Embeds the incumbent card form into the incumbentflex container and passes it the target
        // id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("target", targetId);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setFormId("sucp_incumbentcard");
        formShowParameter.getOpenStyle().setTargetKey("incumbentflex");
        formShowParameter.setSendToClient(false);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 行政集团展示现任者
     *
     * @param targetId
     */
    private void showIncumbentGroup(long targetId) {
        // For a group target, each referenced position in mulpos and each referenced job in muljob
        // gets its own incumbent card in its own container.
        IKeyPositionApplicationService positionService = IKeyPositionApplicationService.getInstance();
        DynamicObject target = positionService.queryPkId(targetId);

        // 将每个岗位视为一个个体
        List<DynamicObject> posIdList = getPosIdList(target);
        List<DynamicObject> jobIdList = getJobIdList(target);

        // The containers are created once per page; initIncumbentGroupFlexAp sets this flag when
        // it finishes.
        if (!"1".equals(getPageCache().get(EchelonShowPlugin.IS_INIT_GROUP_FLEX))) {
            // 初始化独立关键岗主内容区域
            initIncumbentGroupFlexAp(posIdList, jobIdList);
        }
        // The target key "sucp_incumbentgroup" plus the id must match the key built in
        // initIncumbentGroupFlexAp. The "type" parameter tells the card whether it shows a
        // position or a job, using PositionTypeEnum ids.
        posIdList.forEach(pos -> {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("type", PositionTypeEnum.POSITION.getId());
            formShowParameter.setCustomParam("pos", pos.getLong("id"));
            formShowParameter.setCustomParam("posName", pos.getString("name"));
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setFormId("sucp_incumbentcardgup");
            formShowParameter.getOpenStyle().setTargetKey("sucp_incumbentgroup" + pos.getLong("id"));
            formShowParameter.setSendToClient(false);
            this.getView().showForm(formShowParameter);
        });
        jobIdList.forEach(job -> {
            long jobId = job.getLong("id");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("type", PositionTypeEnum.JOB.getId());
            formShowParameter.setCustomParam("job", jobId);
            formShowParameter.setCustomParam("jobName", job.getString("name"));
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setFormId("sucp_incumbentcardgup");
            formShowParameter.getOpenStyle().setTargetKey("sucp_incumbentgroup" + jobId);
            formShowParameter.setSendToClient(false);
            this.getView().showForm(formShowParameter);
        });

    }

    /**
     * Each multi-basedata row holds the referenced object under "fbasedataid", and this method
     * unwraps it. It returns an empty list, never null, when the collection is absent or empty.
     */
    private List<DynamicObject> getPosIdList(DynamicObject target) {
        MulBasedataDynamicObjectCollection posMul = (MulBasedataDynamicObjectCollection) target.get("mulpos");
        if (posMul == null || posMul.isEmpty()) {
            return new ArrayList<>();
        }
        return posMul.stream().map(dynamicObject ->
                        (DynamicObject) dynamicObject.get("fbasedataid"))
                .collect(Collectors.toList());
    }

    /**
     * Unwraps muljob the same way getPosIdList unwraps mulpos, with the same empty-list result.
     */
    private List<DynamicObject> getJobIdList(DynamicObject target) {
        MulBasedataDynamicObjectCollection jobMul = (MulBasedataDynamicObjectCollection) target.get("muljob");
        if (jobMul == null || jobMul.isEmpty()) {
            return new ArrayList<>();
        }
        return jobMul.stream().map(dynamicObject ->
                        (DynamicObject) dynamicObject.get("fbasedataid"))
                .collect(Collectors.toList());
    }

    /**
     * 加载梯队待提交数量
     *
     * @param targetId
     */
    private void showUnSubmitCount(Long targetId) {
        // The label shows the count as text. The unsubmit label is enabled only when the count is
        // non-zero, so its slide form cannot be opened with nothing to show.
        EchelonApplicationService echelonService = new EchelonApplicationService();
        Label unSubmitCountLabel = this.getControl("unsubmitcount");
        int count = echelonService.countUnSubmitEchelon(targetId);
        unSubmitCountLabel.setText(count + "");
        this.getView().setEnable(count != 0, UNSUBMIT);
    }

    /**
     * 加载梯队布局
     *
     * @param readyMap 准备度id 准备度name
     */
    private void initFlexAp(Map<Long, String> readyMap) {
        // Builds a replacement contentflex row. With no readiness levels it returns before the
        // metadata update, so the designed contentflex stays and the flag stays unset, and the
        // next bind tries again.
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey("contentflex");
        flex.setGrow(1);
        flex.setShrink(1);
        flex.setWrap(false);
        flex.setDirection("row");
        flex.setAlignContent("stretch");
        int size = readyMap.size();
        if (size == 0) {
            return;
        }
        // Splits the width equally. For example, 4 levels give 25.0, written as "25.0%", and 3
        // levels give "33.333333333333336%".
        double percentage = 100.0 / size;
        readyMap.forEach((key, value) -> {
            FlexPanelAp columnFlex = new FlexPanelAp();
            // This key must equal the target key that showEchelonCardEntry uses for the same
            // readiness id, or the card has no container to open in.
            columnFlex.setKey("sucp_echelon_entry" + key);
            columnFlex.setGrow(1);
            columnFlex.setShrink(0);
            columnFlex.setWidth(new LocaleString(percentage + "%"));
            columnFlex.setWrap(false);
            Style style = new Style();
            Padding padding = new Padding();
            padding.setLeft("20px");
            style.setPadding(padding);
            columnFlex.setStyle(style);
            columnFlex.setDirection("column");
            columnFlex.setJustifyContent("flex-start");
            columnFlex.setAlignContent("center");
            flex.getItems().add(columnFlex);
        });
        // Pushes the generated row with its child columns to the client, and only then marks the
        // layout as built.
        this.getView().updateControlMetadata("contentflex", flex.createControl());
        getPageCache().put(IS_INIT_FLEX, "1");
    }

    /**
     * 加载梯队集团布局
     *
     * @param posIdList 岗位ids
     * @param jobIdList 职位ids
     */
    private void initIncumbentGroupFlexAp(List<DynamicObject> posIdList, List<DynamicObject> jobIdList) {

        // Each position and each job gets a flex panel keyed by its id. The panel is added to
        // incumbentflexgroup and its metadata is pushed. Job panels set only grow and shrink.
        Container flexPanel = this.getControl("incumbentflexgroup");
        flexPanel.deleteControls();
        posIdList.forEach(pos -> {
            String flexKey = "sucp_incumbentgroup" + pos.getLong("id");
            FlexPanelAp flex = new FlexPanelAp();
            flex.setKey(flexKey);
            flex.setGrow(0);
            flex.setShrink(0);
            flex.setDirection("row");
            flex.setJustifyContent("flex-start");
            flex.setAlignItems("center");
            flex.setWrap(false);
            flexPanel.addControls(Collections.singletonList(flex.createControl()));
            this.getView().updateControlMetadata(flexKey, flex.createControl());
        });
        jobIdList.forEach(job -> {
            String flexKey = "sucp_incumbentgroup" + job.getLong("id");
            FlexPanelAp flex = new FlexPanelAp();
            flex.setKey(flexKey);
            flex.setGrow(0);
            flex.setShrink(0);
            flexPanel.addControls(Collections.singletonList(flex.createControl()));
            this.getView().updateControlMetadata(flexKey, flex.createControl());
        });
        getPageCache().put(IS_INIT_GROUP_FLEX, "1");
    }

    /**
     * 初始化静态页面布局：空心标题
     */
    private void initEchelonButton() {
        // The initial state shows the current view as active: current-on and future-off are
        // visible.
        this.getView().setVisible(false, FUTURE_ECHELON_ON, CURRENT_ECHELON_OFF);
        this.getView().setVisible(true, FUTURE_ECHELON_OFF, CURRENT_ECHELON_ON);
    }

    /**
     * 头部布局
     *
     * @param targetId
     */
    private void showHeadFlex(long targetId) {

        // 查询评估目标
        IKeyPositionApplicationService positionService = IKeyPositionApplicationService.getInstance();
        // adminorg and org are selected so that their ".name" values can be read. isgroup is read
        // as a string and compared with "true".
        String selectProperties = "id,isgroup,adminorg,name,org";
        QFilter targetQFilter = new QFilter("id", "=", targetId);
        QFilter[] filters = {targetQFilter};
        DynamicObject[] targetArr = positionService.qfilterKeyPosQuery(selectProperties, filters);
        if (targetArr == null || targetArr.length == 0) {
            return;
        }

        DynamicObject target = targetArr[0];
        String isGroup = target.getString("isgroup");
        String targetName = target.getString("name");
        this.getPageCache().put("targetName", targetName);
        String adminOrg = target.getString("adminorg.name");
        String buName = target.getString("org.name");

        // Group variant: hides the individual header and the expanded detail, and shows the group
        // header in its collapsed state.
        if ("true".equals(isGroup)) {
            // 独立关键岗
            this.getView().setVisible(false, "posflex", GROUP_POS_DETAIL_FLEX);
            this.getView().setVisible(true, "posgroupflex");
            this.getView().setVisible(true, DOWN_SHOW_FLEX);
            // 独立关键岗名称
            Label nameLabel = this.getControl(TARGET_GROUP_NAME);
            nameLabel.setText(targetName);
            this.getView().getModel().setValue("groupdep", adminOrg);
            this.getView().getModel().setValue("groupbu", buName);

            showIncumbentGroup(targetId);
        } else {
            this.getView().setVisible(true, "posflex");
            this.getView().setVisible(false, "posgroupflex");
            //  非独立关键岗名称
            Label nameLabel = this.getControl(TARGET_NAME);
            nameLabel.setText(targetName);
            this.getView().getModel().setValue("posdep", adminOrg);
            this.getView().getModel().setValue("posbu", buName);

            this.showIncumbent(targetId);
        }
        // The setValue calls above only fill display fields, but they mark the model as changed,
        // so the flag is reset to keep the page clean.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Routes every clickable icon and label to click(), which dispatches on the control key.
        super.registerListener(eventObject);

        Vector recoverIcon = this.getControl(RECOVER_ICON);
        recoverIcon.addClickListener(this);

        Vector showIcon = this.getControl(SHOW_ICON);
        showIcon.addClickListener(this);

        Label hisLabel = this.getControl(SUCP_HIS);
        hisLabel.addClickListener(this);

        Label groupHisLabel = this.getControl(SUCP_HIS_GROUP);
        groupHisLabel.addClickListener(this);

        Label posReqLabel = this.getControl(SUCP_POS_DEMAND);
        posReqLabel.addClickListener(this);

        Label groupReqLabel = this.getControl(SUCP_POS_DEMAND_GROUP);
        groupReqLabel.addClickListener(this);


        // Only the "off" labels listen for clicks, because clicking the label of the view already
        // shown has no effect to trigger.
        Label futureEchelonLabel = this.getControl(FUTURE_ECHELON_OFF);
        futureEchelonLabel.addClickListener(this);

        Label currentEchelonLabel = this.getControl(CURRENT_ECHELON_OFF);
        currentEchelonLabel.addClickListener(this);

        Label unSubmitEchelonLabel = this.getControl(UNSUBMIT);
        unSubmitEchelonLabel.addClickListener(this);

        Label groupNameLabel = this.getControl(TARGET_GROUP_NAME);
        groupNameLabel.addClickListener(this);

        Label posNameLabel = this.getControl(TARGET_NAME);
        posNameLabel.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        // The branches are independent ifs, but each key matches at most one of them.
        Control source = (Control) evt.getSource();
        String clickKey = source.getKey();
        // Collapses the group detail: shows downshowflex and hides the detail panel.
        if (RECOVER_ICON.equals(clickKey)) {
            this.getView().setVisible(true, DOWN_SHOW_FLEX);
            this.getView().setVisible(false, GROUP_POS_DETAIL_FLEX);
        }

        if (SHOW_ICON.equals(clickKey)) {
            this.getView().setVisible(false, DOWN_SHOW_FLEX);
            this.getView().setVisible(true, GROUP_POS_DETAIL_FLEX);
        }
        if (SUCP_HIS.equals(clickKey) || SUCP_HIS_GROUP.equals(clickKey)) {
            this.showEchelonHisForm();
        }

        if (SUCP_POS_DEMAND.equals(clickKey) || SUCP_POS_DEMAND_GROUP.equals(clickKey)) {
            this.showEchelonRequireForm();
        }

        if (UNSUBMIT.equals(clickKey)) {
            this.showUnSubmitForm();
        }
        // Switches to the future view. It swaps which label of each pair is visible, sets "1",
        // then refreshes the count and re-embeds the cards into the same columns with the new
        // flag.
        if (FUTURE_ECHELON_OFF.equals(clickKey)) {
            this.getView().setVisible(true, FUTURE_ECHELON_ON, CURRENT_ECHELON_OFF);
            this.getView().setVisible(false, FUTURE_ECHELON_OFF, CURRENT_ECHELON_ON);
            this.setIsShowFuture("1");
            showUnSubmitCount(getTargetId());
            showEchelonCardEntry();
        }

        // Mirror of the future branch: restores the current view and sets "0".
        if (CURRENT_ECHELON_OFF.equals(clickKey)) {
            this.getView().setVisible(true, FUTURE_ECHELON_OFF, CURRENT_ECHELON_ON);
            this.getView().setVisible(false, FUTURE_ECHELON_ON, CURRENT_ECHELON_OFF);
            this.setIsShowFuture("0");
            showUnSubmitCount(getTargetId());
            showEchelonCardEntry();
        }

        // Clicking either header name opens the target's bill.
        if (TARGET_NAME.equals(clickKey) || TARGET_GROUP_NAME.equals(clickKey)) {
            // 跳转评估目标
            this.showTargetDetail(getTargetId());
        }

    }

    /**
     * Opens sucp_sucptarget in view mode in a new main tab, with the cached target name as the
     * caption.
     */
    private void showTargetDetail(long targetId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(targetId);
        billShowParameter.setBillStatus(BillOperationStatus.VIEW);
        billShowParameter.setStatus(OperationStatus.VIEW);

        billShowParameter.setFormId("sucp_sucptarget");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String targetName = this.getPageCache().get("targetName");

        billShowParameter.setCaption(targetName);
        this.getView().showForm(billShowParameter);
    }

    /**
     * The target and this page's id are passed to the unsubmitted slide. When a client callback
     * named "unsubmit" arrives, clientCallBack re-reads the count.
     */
    private void showUnSubmitForm() {
        Map<String, Object> params = new HashMap<>();
        params.put("target", this.getTargetId());
        params.put("pageId", this.getView().getPageId());

        // The parameters are registered under the same form key as the slide just shown.
        // customEvent clears them on "sideslippingFlex".
        ISlideFormService slideFormService = new EcheUnSubmitSlideForm();
        slideFormService.showSlideForm("sucp_unsubmitechelon", this.getView());

        slideFormService.setSlideFormCustomParam("sucp_unsubmitechelon", params);

    }

    private void showEchelonRequireForm() {
        Map<String, Object> params = new HashMap<String, Object>();

        long targetId = getTargetId();
        params.put("target", targetId);

        // The requirement slide and the history slide both use EcheHisSlideForm, each with its own
        // form key and the target id as its only parameter.
        ISlideFormService slideFormService = new EcheHisSlideForm();
        slideFormService.showSlideForm("sucp_echerequireshow", this.getView());

        slideFormService.setSlideFormCustomParam("sucp_echerequireshow", params);

    }

    private void showEchelonHisForm() {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("target", getTargetId());
        ISlideFormService slideFormService = new EcheHisSlideForm();
        slideFormService.showSlideForm("sucp_echehisshow", this.getView());

        slideFormService.setSlideFormCustomParam("sucp_echehisshow", params);

    }

    @Override
    public void clientCallBack(ClientCallBackEvent clientCallBackEvent) {
        // Only the "unsubmit" callback is handled; it refreshes the count label and the enabled
        // state.
        String key = clientCallBackEvent.getName();
        if (UNSUBMIT.equals(key)) {
            showUnSubmitCount(this.getTargetId());
        }
    }

    /**
     * 加载梯队卡片
     */
    private void showEchelonCardEntry() {
        IKeyPositionApplicationService positionService = IKeyPositionApplicationService.getInstance();
        // Parses the id cached by beforeBindData. Long.parseLong throws if the entry is absent.
        Long targetId = Long.parseLong(this.getPageCache().get("target"));
        DynamicObject targetDy = positionService.queryPkId(targetId);
        Map<Long, String> readyMap = getReadyInfo();
        // 填充卡片
        readyMap.forEach((key, value) -> {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("sucp_echelon_entry" + key);
            formShowParameter.setCustomParam("readyName", readyMap.get(key));
            formShowParameter.setCustomParam("readyId", key);
            formShowParameter.setCustomParam("targetId", targetId);
            formShowParameter.setCustomParam("targetName", this.getPageCache().get("targetName"));
            formShowParameter.setCustomParam("isShowFuture", getIsShowFuture());

            formShowParameter.setCustomParam("posenable", targetDy.getString("enable"));
            formShowParameter.setFormId("sucp_echelon_entry");
            this.getView().showForm(formShowParameter);
        });

    }

    /**
     * Returns a map from readiness id to name that keeps the order of listReady through a
     * LinkedHashMap; if two entries share an id, the first one is kept. With no readiness data the
     * map is empty, so no columns or cards are made.
     */
    private Map<Long, String> getReadyInfo() {
        ReadyApplicationService readyApplicationService = new ReadyApplicationService();
        // 展示所有准备度
        Map<Long, String> readyMap = new HashMap<>();
        DynamicObject[] readyDyArr = readyApplicationService.listReady();
        if (readyDyArr == null || readyDyArr.length == 0) {
            return readyMap;
        }
        return Arrays.stream(readyDyArr).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                dynamicObject -> dynamicObject.getString("name"),
                (existingValue, replacementValue) -> existingValue,
                LinkedHashMap::new));
    }

    /**
     * The id is cached as a decimal string by beforeBindData, for example "0" when the parameter
     * was missing.
     */
    private long getTargetId() {
        return Long.parseLong(this.getPageCache().get("target"));
    }

    /**
     * Queries only the id and name of the cached target and returns "" when no record matches.
     */
    private String getTargetName() {
        IKeyPositionApplicationService positionService = IKeyPositionApplicationService.getInstance();
        long targetId = Long.parseLong(this.getPageCache().get("target"));
        String selectProperties = "id,name";
        QFilter targetQFilter = new QFilter("id", "=", targetId);
        QFilter[] filters = {targetQFilter};
        DynamicObject[] targetArr = positionService.qfilterKeyPosQuery(selectProperties, filters);

        if (targetArr == null || targetArr.length == 0) {
            return "";
        }

        DynamicObject target = targetArr[0];


        return target.getString("name");
    }


    @Override
    public void customEvent(final CustomEventArgs args) {
        super.customEvent(args);
        // After a slide bill is shown, the page runs its refresh operation. When
        // "sideslippingFlex" arrives, the custom parameters stored for the unsubmitted slide are
        // removed.
        if ("afterShowSlideBill".equals(args.getKey())) {
            this.getView().invokeOperation("refresh");
        } else if ("sideslippingFlex".equals(args.getKey())) {
            ISlideFormService slideFormService = new EcheUnSubmitSlideForm();
            slideFormService.cleanSlideFormCustomParam("sucp_unsubmitechelon");
        }
    }


}
