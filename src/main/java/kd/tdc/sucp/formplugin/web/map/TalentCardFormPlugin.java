/*
 * Builds a talent card for one employee. It shows header facts (photo, name, age, tenure, post)
 * and a set of configurable sections: dismission impact and risk, the latest review grid, three
 * years of annual performance, highest education and key-position succession. The employee id,
 * talent file id and relationship type come in through custom params in afterCreateNewData.
 * beforeBindData then reads the show configuration into configMap, and every section loader checks
 * it before querying. Clicks on the impact or risk labels write the chosen level to a
 * sucp_departinfo record. That record's id is kept in the page cache so later clicks update the
 * same row.
 */
package kd.tdc.sucp.formplugin.web.map;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.application.service.ShowConfigApplicationService;
import kd.tdc.sucp.business.application.service.SuccessorApplicationService;
import kd.tdc.sucp.common.util.SucpObjectUtils;
import kd.tdc.tdcs.bussiness.domain.reviewresult.service.ReviewResultDomainService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.EmployeeAttachRepository;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.HRPIEmployeeRepository;

import org.apache.commons.lang.StringUtils;

/**
 * 人才九宫格人才卡片
 */
public final class TalentCardFormPlugin extends HRDynamicFormBasePlugin {
    private static final Log LOG = LogFactory.getLog(TalentCardFormPlugin.class);

    /**
     * Grid container for the review map; the first %d is the column count (xAxisScales, 30px each)
     * and the second the row count (yAxisScales, 16px each), so a 3 by 3 grid is 90px wide and
     * 48px high before margins.
     */
    private static final String START_OF_HTML = "<div style=\"display: grid; grid-template-columns: repeat(%d, 30px); " +
            "grid-template-rows: repeat(%d, 16px); margin: 8px;\">";
    private static final String END_OF_HTML = "</div>";
    /**
     * Cell for the block matching the reviewed position; %s receives the current user's theme
     * color, while DIV below is the plain white cell used for every other block.
     */
    private static final String SPECIAL_DIV = "<div style=\"background-color: %s; outline: 1px solid #D9D9D9\"></div>";
    private static final String DIV = "<div style=\"background-color: #FFFFFF; outline: 1px solid #D9D9D9\"></div>";

    /**
     * Level codes stored in the influence and risk fields of sucp_departinfo and compared by the
     * label-visibility handlers.
     */
    private static final String LOW = "1";
    private static final String MID = "2";
    private static final String HIGH = "3";

    // 区分影响数据、风险数据，不同控件字段
    private static final String NO_AFFECT_DATA = "noaffectdata";
    private static final String LOW_AFFECT = "lowaffect";
    private static final String MID_AFFECT = "midaffect";
    private static final String HIGH_AFFECT = "highaffect";

    private static final String NO_RISK_DATA = "noriskdata";
    private static final String LOW_RISK = "lowrisk";
    private static final String MID_RISK = "midrisk";
    private static final String HIGH_RISK = "highrisk";

    /**
     * Maps each clickable level label to the value saved when it is picked; the two no-data labels
     * map to a single space rather than to an empty string.
     */
    private static final Map<String, String> LABEL_VALUE_MAP = Collections.unmodifiableMap(new HashMap<String, String>(8) {{
        put(NO_AFFECT_DATA, " ");
        put(LOW_AFFECT, LOW);
        put(MID_AFFECT, MID);
        put(HIGH_AFFECT, HIGH);
        put(NO_RISK_DATA, " ");
        put(LOW_RISK, LOW);
        put(MID_RISK, MID);
        put(HIGH_RISK, HIGH);
    }});

    /**
     * Used by click to route a label click to the affect or risk branch; a key belongs to exactly
     * one set.
     */
    private static final Set<String> AFFECT_SOURCE_KEYS = ImmutableSet.of(NO_AFFECT_DATA, LOW_AFFECT, MID_AFFECT, HIGH_AFFECT);
    private static final Set<String> RISK_SOURCE_KEYS = ImmutableSet.of(NO_RISK_DATA, LOW_RISK, MID_RISK, HIGH_RISK);

    // 标识状态控件
    private static final String AFFECT_LEFT = "affectleft";
    private static final String AFFECT_RIGHT = "affectright";
    private static final String RISK_LEFT = "riskleft";
    private static final String RISK_RIGHT = "riskright";

    // 缓存
    private static final String LAST_CLICK_AFFECT = "last_click_affect";
    private static final String LAST_CLICK_RISK = "last_click_risk";
    /**
     * Page cache key holding the sucp_departinfo id for this employee, shared by the affect and
     * risk updates so both fields land on one record.
     */
    private static final String DISMISSINFO_ID = "dismissinfo_id";

    /**
     * Field names on sucp_departinfo read by the refresh methods and written by the update
     * methods.
     */
    private static final String RISK = "risk";
    private static final String INFLUENCE = "influence";

    /**
     * Prefixes of the performance labels; suffixes 1 to 3 run from the most recent shown year to
     * the oldest.
     */
    private static final String YEAR_LABEL_KEY_PRE = "year_";
    private static final String SCORE_LABEL_KEY_PRE = "score_";
    private static final String LEVEL_LABEL_KEY_PRE = "level_";

    private static final String TYPE = "type";
    private static final String SUCP_DEPARTINFO = "sucp_departinfo";

    /**
     * Item number (such as E01) to a pair of show flag and display name, filled by buildConfigMap
     * for the current relationship type only; a missing key means the section is hidden.
     */
    private Map<String, Tuple<Boolean, String>> configMap = new ConcurrentHashMap<>();

    /**
     * Registers this plugin for clicks on the four arrow vectors and the eight level labels, which
     * is what lets click receive those events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Vector affectLeft = this.getControl(AFFECT_LEFT);
        affectLeft.addClickListener(this);
        Vector affectRight = this.getControl(AFFECT_RIGHT);
        affectRight.addClickListener(this);
        Vector riskLeft = this.getControl(RISK_LEFT);
        riskLeft.addClickListener(this);
        Vector riskRight = this.getControl(RISK_RIGHT);
        riskRight.addClickListener(this);

        // 影响数据弹出图框注册监听
        Label noAffectData = this.getControl(NO_AFFECT_DATA);
        noAffectData.addClickListener(this);
        Label lowAffect = this.getControl(LOW_AFFECT);
        lowAffect.addClickListener(this);
        Label midAffect = this.getControl(MID_AFFECT);
        midAffect.addClickListener(this);
        Label highAffect = this.getControl(HIGH_AFFECT);
        highAffect.addClickListener(this);
        // 风险数据弹出图框注册监听
        Label noRiskData = this.getControl(NO_RISK_DATA);
        noRiskData.addClickListener(this);
        Label lowRisk = this.getControl(LOW_RISK);
        lowRisk.addClickListener(this);
        Label midRisk = this.getControl(MID_RISK);
        midRisk.addClickListener(this);
        Label highRisk = this.getControl(HIGH_RISK);
        highRisk.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        // 点击影响数据箭头处理
        if (AFFECT_LEFT.equals(sourceKey)) {
            // Left arrow expands the picker: all four levels and the right arrow show, the left
            // arrow hides.
            this.getView().setVisible(Boolean.TRUE, new String[]{NO_AFFECT_DATA, LOW_AFFECT, MID_AFFECT, HIGH_AFFECT, AFFECT_RIGHT});
            this.getView().setVisible(Boolean.FALSE, new String[]{AFFECT_LEFT});
        }
        // 点击风险数据箭头处理
        if (RISK_LEFT.equals(sourceKey)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{NO_RISK_DATA, LOW_RISK, MID_RISK, HIGH_RISK, RISK_RIGHT});
            this.getView().setVisible(Boolean.FALSE, new String[]{RISK_LEFT});
        }
        // 点击隐藏影响数据
        if (AFFECT_RIGHT.equals(sourceKey)) {
            // Right arrow collapses by re-reading the stored record, so the picker falls back to
            // showing only the saved level, or the no-data label when there is no record.
            this.refreshDimissionAffect();
        }
        // 点击隐藏风险数据
        if (RISK_RIGHT.equals(sourceKey)) {
            this.refreshDimissionRisk();
        }
        // 选择影响数据
        String lastClickAffect = this.getPageCache().get(LAST_CLICK_AFFECT);
        // The previous selection is read before the new key is cached, so the comparison below
        // sees the last click and not the current one.
        if (AFFECT_SOURCE_KEYS.contains(sourceKey)) {
            // A level label click maps to its stored value, e.g. midaffect gives "2", which then
            // drives both the visible labels and the saved value.
            String affect = LABEL_VALUE_MAP.get(sourceKey);
            this.handleAffectLabelsVisible(affect);
            this.getPageCache().put(LAST_CLICK_AFFECT, sourceKey);
            // Saves only when the clicked label differs from the last one in this page; the first
            // click of a page always saves because the cache starts empty.
            if (!sourceKey.equals(lastClickAffect)) {
                // 更新离职影响
                this.updateDimissionAffect(affect);
            }
        }
        // 选择风险数据
        String lastClickRisk = this.getPageCache().get(LAST_CLICK_RISK);
        if (RISK_SOURCE_KEYS.contains(sourceKey)) {
            String risk = LABEL_VALUE_MAP.get(sourceKey);
            this.handleRiskLabelsVisible(risk);
            this.getPageCache().put(LAST_CLICK_RISK, sourceKey);
            if (!sourceKey.equals(lastClickRisk)) {
                // 更新离职风险
                this.updateDimissionRisk(risk);
            }
        }
    }

    /**
     * Copies the caller's custom params into the model so later load steps can read them through
     * getModel.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Missing params default to employee id 0, talent file id 0 and an empty type; a
        // non-numeric value makes parseLong throw.
        long employeeId = Long.parseLong(Optional.ofNullable(params.get("employee")).map(String::valueOf).orElse("0"));
        // 员工
        this.getModel().setValue("employee", employeeId);
        // 拟任岗人员信息
        long talentFileId = Long.parseLong(Optional.ofNullable(params.get("talentFileId")).map(String::valueOf).orElse("0"));
        this.getModel().setValue("talentfile", talentFileId);
        // 与上级下属关系
        String type = Optional.ofNullable(params.get(TYPE)).map(String::valueOf).orElse("");
        this.getModel().setValue(TYPE, type);
    }

    /**
     * Fills the whole card before binding; each section loader hides its own container when config
     * or data is absent.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The header loads before the config check, so it still shows when no config exists and
        // the scrollable sections are hidden.
        this.loadHeadInfo();
        // 获取配置模型中的配置信息
        DynamicObject config = ShowConfigApplicationService.getInstance().selectConfig();
        // Without a config record the whole scroll area is hidden and no section loader runs.
        if (config == null) {
            LOG.info("config not found");
            this.getView().setVisible(Boolean.FALSE, new String[]{"scrollflex"});
            return;
        }
        // Must run before the loaders below, which all read configMap.
        this.buildConfigMap(config);
        // 加载离职影响
        this.loadDimissionAffect();
        // 加载离职风险
        this.loadDimissionRisk();
        // 加载人才盘点结果
        this.loadLatestReviewResult();
        // 加载年度绩效
        this.loadThePastThreeYearsPerformance();
        // 加载最高学历
        this.loadEduExp();
        // 加载关键岗位拟任情况
        this.loadKeyPosition();
        // 其余模块仅按配置设置显示名称或隐藏
        List<String> itemNumberList = Lists.newArrayList("E08", "E10", "E11", "E12");
        // These items only get a visibility check and an optional renamed title; container keys
        // are the lower-cased item numbers, e.g. E08 gives e08 and e08_name.
        itemNumberList.forEach(item -> {
            Tuple<Boolean, String> configItem = this.configMap.get(item);
            if (configItem == null || !configItem.item1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{item.toLowerCase()});
                return;
            }
            String showName = configItem.item2;
            if (StringUtils.isNotBlank(showName)) {
                this.setLabelVal(item.toLowerCase() + "_name", showName);
            }
        });
    }

    /**
     * Reads the config's entry rows into configMap, keeping only rows whose type equals the type
     * set on the model in afterCreateNewData.
     */
    private void buildConfigMap(DynamicObject config) {
        if (config == null) {
            config = ShowConfigApplicationService.getInstance().selectConfig();
        }
        DynamicObjectCollection entryEntity = config.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDy : entryEntity) {
            // 根据上下级类型过滤一下必显事项
            String cardType = (String) this.getModel().getValue("type");
            String type = entryDy.getString("type");
            // An empty type from afterCreateNewData matches only entries whose type is also empty.
            if (!cardType.equals(type)) {
                continue;
            }
            String itemNumber = entryDy.getString("itemnumber");
            boolean itemShow = entryDy.getBoolean("itemchoosed");
            String itemShowName = entryDy.getString("itemshowname");
            if (!itemShow) {
                LOG.info("Don't show this flex, type: {}, itemNumber: {}", type, itemNumber);
            }
            // Unchecked items are still stored with a false flag, so the loaders hide them exactly
            // as they would a missing item.
            this.configMap.put(itemNumber, Tuple.create(itemShow, itemShowName));
        }
    }

    /**
     * Shows the highest education school and level, or the no-data box when none exists or both
     * values are blank.
     */
    private void loadEduExp() {
        // 检查是否显示该项，没有配置信息默认不显示
        Tuple<Boolean, String> e07 = this.configMap.get("E07");
        if (e07 == null || !e07.item1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"e07"});
            return;
        }
        // 设置页面显示名称
        String showName = e07.item2;
        if (StringUtils.isNotBlank(showName)) {
            this.setLabelVal("e07_name", showName);
        }
        // 数据加载
        long employeeId = (long) this.getModel().getValue("employee");
        // Only the school and education names are requested, and they are the only fields read
        // below.
        DynamicObject highestEdu = EmployeeAttachRepository.queryPerHighestEduExpByEmpId("graduateschool.name,education.name", employeeId);
        if (highestEdu == null) {
            // 隐藏有数据框
            this.getView().setVisible(Boolean.FALSE, new String[]{"e07_data"});
        } else {
            // 隐藏暂无数据框
            this.getView().setVisible(Boolean.FALSE, new String[]{"e07_nodata"});
            String graduateSchool = Optional.ofNullable(highestEdu.getString("graduateschool.name")).map(Object::toString).orElse("");
            String education = Optional.ofNullable(highestEdu.getString("education.name")).map(Object::toString).orElse("");
            // 毕业院校
            this.setLabelValHideEmpty("graduateschool", graduateSchool);
            // 最高学历
            this.setLabelValHideEmpty("education", education);

            // 全为空则：显示暂无数据
            if (HRStringUtils.isBlank(graduateSchool) && HRStringUtils.isBlank(education)) {
                // A record with both names blank is treated like no record: the data box hides and
                // the no-data box shows again.
                this.getView().setVisible(Boolean.FALSE, new String[]{"e07_data"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"e07_nodata"});
            }
            // 一个为空则：隐藏‘|’
            else if (HRStringUtils.isBlank(graduateSchool) || HRStringUtils.isBlank(education)) {
                // When only one value exists, labelap22 is hidden, so no separator stands beside a
                // single value.
                this.getView().setVisible(Boolean.FALSE, new String[]{"labelap22"});
            }
        }
    }

    /**
     * Rebuilds the entryentity grid with one row per chosen target post of this employee's
     * in-service successor records, each with its readiness and current holders.
     */
    private void loadKeyPosition() {
        // 检查是否显示该项，没有配置信息默认不显示
        Tuple<Boolean, String> e03 = this.configMap.get("E03");
        if (e03 == null || !e03.item1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"e03"});
            return;
        }
        // 设置页面显示名称
        String showName = e03.item2;
        if (StringUtils.isNotBlank(showName)) {
            this.setLabelVal("e03_name", showName);
        }
        // 数据加载
        long employeeId = (long) this.getModel().getValue("employee");
        SuccessorApplicationService successorApplicationService = new SuccessorApplicationService();
        // The field list names the entry fields read below; targetpos, ready and itemchoosed come
        // from each entry row.
        DynamicObject[] successor = successorApplicationService.getInServiceSuccessor(employeeId, "employee,entryentity.targetpos,entryentity.ready,entryentity.itemchoosed");
        // No successor record leaves only the no-data box visible, and the entry grid is not
        // touched.
        if (successor == null || successor.length == 0) {
            LOG.info("successor is null, employeeId: {}", employeeId);
            this.getView().setVisible(Boolean.FALSE, new String[]{"e03_data"});
            return;
        }
        // 隐藏暂无数据
        this.getView().setVisible(Boolean.FALSE, new String[]{"e03_nodata"});
        // 处理行数据
        List<DynamicObject> allEntryRows = Arrays.stream(successor)
                .filter(Objects::nonNull)
                .map(dyn -> dyn.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .filter(dyn -> "1".equals(dyn.getString("itemchoosed")))
                .collect(Collectors.toList());
        // 获取在任者信息
        IKeyPositionApplicationService keyPositionService = IKeyPositionApplicationService.getInstance();
        // 获取关键岗位多岗id列表
        List<Long> jobIds = new ArrayList<>();
        // Job and position ids from all rows are gathered first so the holder text comes from two
        // batched getIncText2 calls rather than one call per row.
        List<Long> posIds = new ArrayList<>();
        allEntryRows.forEach(entryRow -> {
            DynamicObject target = entryRow.getDynamicObject("targetpos");
            if (Objects.isNull(target)) {
                return;
            }
            // 目标岗位多岗
            List<Long> addJobExistIds = target.getDynamicObjectCollection("muljob").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(addJobExistIds)) {
                jobIds.addAll(addJobExistIds);
            }
            List<Long> posExistIds = target.getDynamicObjectCollection("mulpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(posExistIds)) {
                posIds.addAll(posExistIds);
            }
        });
        // Each map goes from a job or position id to a holder text, which for positions may hold
        // several names separated by semicolons.
        Map<Long, String> incumbentJobInfoMap = keyPositionService.getIncText2("job", jobIds);
        Map<Long, String> incumbentPosInfoMap = keyPositionService.getIncText2("position", posIds);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 删除已有数据
        model.deleteEntryData("entryentity");
        // 录入模式
        model.beginInit();
        // Field order here must match the argument order of addRow below: target post name,
        // readiness name, holder text.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("targetpos");
        setter.addField("ready");
        setter.addField("incumbent");
        allEntryRows.forEach(entryRow -> {
            DynamicObject target = entryRow.getDynamicObject("targetpos");
            if (Objects.isNull(target)) {
                return;
            }
            // 在任者
            String incumbentInfos = "";
            // 目标岗位多岗
            List<Long> addJobExistIds = target.getDynamicObjectCollection("muljob").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            // The job path uses only the first job id of the target post as the holder text.
            if (!CollectionUtils.isEmpty(addJobExistIds) && !CollectionUtils.isEmpty(incumbentJobInfoMap)) {
                incumbentInfos = incumbentJobInfoMap.get(addJobExistIds.get(0));
            }
            // 获取岗位对应的在岗员工信息
            List<Long> posExistIds = target.getDynamicObjectCollection("mulpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            // When the target post has positions and the position map is not empty, the position
            // result replaces the job result, even when it comes out empty.
            if (!CollectionUtils.isEmpty(posExistIds) && !CollectionUtils.isEmpty(incumbentPosInfoMap)) {
                List<String> groupInc = new ArrayList<>(10);
                for (Long posId : posExistIds) {
                    String inc = incumbentPosInfoMap.get(posId);
                    if (HRStringUtils.isNotEmpty(inc)) {
                        // Holder strings are split and merged across all positions, e.g. A gives
                        // "X;Y" and B gives "Z", so the row reads "X;Y;Z".
                        groupInc.addAll(Arrays.asList(inc.split(";")));
                    }
                }
                incumbentInfos = CollectionUtils.isEmpty(groupInc) ? "" : StringUtils.join(groupInc.toArray(), ";");
            }
            // The holder text is wrapped in a localized prefix, so rows with no holder still show
            // the prefix with an empty value.
            incumbentInfos = ResManager.loadKDString("在任者：{0}", "TalentCardFormPlugin_0", "tdc-sucp-formplugin", new Object[]{incumbentInfos});
            // Rows are added in the order of allEntryRows, which follows successor record order
            // and then entry order.
            setter.addRow(target.getString("name"), entryRow.getString("ready.name"), incumbentInfos);
        });
        // Rows are created between beginInit and endInit; updateView then pushes the rebuilt grid
        // to the client.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Shows the title and grid of the latest review result, picked by activity finish date.
     */
    private void loadLatestReviewResult() {
        // 检查是否显示该项，没有配置信息默认不显示
        Tuple<Boolean, String> e04 = this.configMap.get("E04");
        if (e04 == null || !e04.item1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"e04"});
            return;
        }
        // 设置页面显示名称
        String showName = e04.item2;
        if (StringUtils.isNotBlank(showName)) {
            this.setLabelVal("e04_name", showName);
        }
        // 数据加载
        long employeeId = (long) this.getModel().getValue("employee");
        DynamicObject latestReviewResult = getLatestReviewResult(employeeId);
        if (latestReviewResult == null) {
            LOG.info("latestReviewResult is null, employeeId: {}", employeeId);
            this.getView().setVisible(Boolean.FALSE, new String[]{"e04_data"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"e04_nodata"});
            String activityName = latestReviewResult.getString("activityname");
            String reviewPosition = latestReviewResult.getString("reviewposition");
            // The title joins activity name and review position with a hyphen, e.g. "Q
            // review-Manager".
            this.setLabelVal("reviewresultlabel", activityName + "-" + reviewPosition);
            String latestReviewResultHtml = getLatestReviewResultHtml(latestReviewResult);
            Html html = this.getControl("reviewhtmlap");
            html.setConent(latestReviewResultHtml);
        }
    }

    /**
     * Shows the annual performance for three consecutive years, ending in the current year when a
     * result for it exists and otherwise in the previous year.
     */
    private void loadThePastThreeYearsPerformance() {
        // 检查是否显示该项，没有配置信息默认不显示
        Tuple<Boolean, String> e06 = this.configMap.get("E06");
        if (e06 == null || !e06.item1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"e06"});
            return;
        }
        // 设置页面显示名称
        String showName = e06.item2;
        if (StringUtils.isNotBlank(showName)) {
            this.setLabelVal("e06_name", showName);
        }
        // 数据加载
        long employeeId = (long) this.getModel().getValue("employee");
        /* 起止日期 */
        // 截止于明年初
        final LocalDateTime startOfNextYear = LocalDate.now().plusYears(1).withDayOfYear(1).atStartOfDay();
        // With current year Y the query window runs from January 1 of Y-3 up to but excluding
        // January 1 of Y+1, which is four years, because the shown range depends on whether Y has
        // a result.
        Date startOfNextYearDate = Date.from(startOfNextYear.atZone(ZoneId.systemDefault()).toInstant());
        // 起始于当年前三年初
        final LocalDateTime startOfThreeYearsAgo = LocalDate.now().minusYears(3).withDayOfYear(1).atStartOfDay();
        Date startOfThreeYearsAgoDate = Date.from(startOfThreeYearsAgo.atZone(ZoneId.systemDefault()).toInstant());
        /* 过滤条件 */
        QFilter employeeFilter = new QFilter("employee", "=", employeeId);
        QFilter startDateFilter = new QFilter("year", ">=", startOfThreeYearsAgoDate);
        QFilter endDateFilter = new QFilter("year", "<", startOfNextYearDate);
        QFilter periodFilter = new QFilter("period", "=", "Y");
        // Only yearly results (period Y) for this employee in the window are loaded; with none,
        // only the no-data box remains.
        DynamicObject[] perfResults = BusinessDataServiceHelper.load("hrpi_perfresult",
                "createtime,year,createtime,score,assessleveltext", new QFilter[]{employeeFilter, startDateFilter, endDateFilter, periodFilter});
        if (perfResults == null || perfResults.length == 0) {
            LOG.info("perfResults is null, employeeId: {}", employeeId);
            this.getView().setVisible(Boolean.FALSE, new String[]{"e06_data"});
            return;
        }
        // Results are keyed by year; when one year has several, the one with the later createtime
        // wins.
        Map<Integer, DynamicObject> perfResultMap = Arrays.stream(perfResults)
                .collect(Collectors.toMap(result -> HRDateTimeUtils.getYear(result.getDate("year")),
                        Function.identity(),
                        (v1, v2) -> v1.getDate("createtime").after(v2.getDate("createtime")) ? v1 : v2));
        int currentYear = LocalDate.now().getYear();
        // E.g. results for Y-1 and Y-2 but none for Y give maxYear Y-1, so the labels show Y-1,
        // Y-2 and Y-3.
        int maxYear = perfResultMap.containsKey(currentYear) ? currentYear : currentYear - 1;
        for (int i = 1; i <= 3; ++i) {
            // year_1 holds the most recent year; a year without a result keeps whatever score and
            // level text the labels already had.
            int year = maxYear - i + 1;
            // 年份label
            this.setLabelVal(YEAR_LABEL_KEY_PRE + i, String.valueOf(year));
            DynamicObject perfResult = perfResultMap.get(year);
            if (perfResult != null) {
                // Scores are rounded to two places half-up, so 87.456 shows 87.46; a missing score
                // or level shows a hyphen.
                String score = Optional.ofNullable(perfResult.getBigDecimal("score"))
                        .map(item -> item.setScale(2, RoundingMode.HALF_UP).toString())
                        .orElse("-");
                String level = Optional.ofNullable(perfResult.getString("assessleveltext"))
                        .orElse("-");
                this.setLabelVal(SCORE_LABEL_KEY_PRE + i, score);
                this.setLabelVal(LEVEL_LABEL_KEY_PRE + i, level);
            }
        }
    }

    /**
     * Applies the E01 config and then shows the stored impact level through
     * refreshDimissionAffect.
     */
    private void loadDimissionAffect() {
        // 检查是否显示该项，没有配置信息默认不显示
        Tuple<Boolean, String> e01 = this.configMap.get("E01");
        if (e01 == null || !e01.item1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"e01"});
            return;
        }
        // 设置页面显示名称
        String showName = e01.item2;
        if (StringUtils.isNotBlank(showName)) {
            this.setLabelVal("e01_name", showName);
        }
        // 刷新离职影响
        this.refreshDimissionAffect();
    }

    /**
     * Reads this employee's sucp_departinfo record and shows only its impact level; with no record
     * the picker is collapsed to the no-data label.
     */
    private void refreshDimissionAffect() {
        long employeeId = (long) this.getModel().getValue("employee");
        DynamicObject dismissInfo = QueryServiceHelper.queryOne(SUCP_DEPARTINFO, "id,influence,risk", new QFilter[]{new QFilter("employee", "=", employeeId)});
        // 无数据隐藏影响选项
        if (dismissInfo == null) {
            LOG.info("dismissInfo is null, employeeId: {}", employeeId);
            this.getView().setVisible(Boolean.FALSE, new String[]{LOW_AFFECT, MID_AFFECT, HIGH_AFFECT, AFFECT_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{NO_AFFECT_DATA, AFFECT_LEFT});
            return;
        }
        // Caching the id here makes later clicks update this record instead of creating a new one.
        this.getPageCache().put(DISMISSINFO_ID, dismissInfo.get("id").toString());
        // 处理影响
        String affect = dismissInfo.getString(INFLUENCE);
        this.handleAffectLabelsVisible(affect);
    }

    private void loadDimissionRisk() {
        // 检查是否显示该项，没有配置信息默认不显示
        Tuple<Boolean, String> e02 = this.configMap.get("E02");
        if (e02 == null || !e02.item1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"e02"});
            return;
        }
        // 设置页面显示名称
        String showName = e02.item2;
        if (StringUtils.isNotBlank(showName)) {
            this.setLabelVal("e02_name", showName);
        }
        // 刷新离职风险
        this.refreshDimissionRisk();
    }

    /**
     * Same as refreshDimissionAffect but for the risk field; it caches the same record id.
     */
    private void refreshDimissionRisk() {
        long employeeId = (long) this.getModel().getValue("employee");
        DynamicObject dismissInfo = QueryServiceHelper.queryOne(SUCP_DEPARTINFO, "id,influence,risk", new QFilter[]{new QFilter("employee", "=", employeeId)});
        // 无数据隐藏离职风险选项
        if (dismissInfo == null) {
            LOG.info("dismissInfo is null, employeeId: {}", employeeId);
            this.getView().setVisible(Boolean.FALSE, new String[]{LOW_RISK, MID_RISK, HIGH_RISK, RISK_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{NO_RISK_DATA, RISK_LEFT});
            return;
        }
        this.getPageCache().put(DISMISSINFO_ID, dismissInfo.get("id").toString());
        String risk = dismissInfo.getString(RISK);
        this.handleRiskLabelsVisible(risk);
    }

    /**
     * Shows exactly one risk label plus the left arrow for a stored level of 1, 2 or 3, and hides
     * the others and the right arrow; an empty or blank value (the no-data labels save " ") shows
     * the no-data label.
     */
    private void handleRiskLabelsVisible(String risk) {
        // 无数据隐藏离职风险选项
        if (HRStringUtils.isBlank(risk)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LOW_RISK, MID_RISK, HIGH_RISK, RISK_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{NO_RISK_DATA, RISK_LEFT});
            return;
        }
        // A value other than 1, 2 or 3 that is not blank matches none of these branches and leaves
        // visibility unchanged.
        if (HRStringUtils.equals(risk, LOW)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{NO_RISK_DATA, MID_RISK, HIGH_RISK, RISK_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{LOW_RISK, RISK_LEFT});
        }
        if (HRStringUtils.equals(risk, MID)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LOW_RISK, NO_RISK_DATA, HIGH_RISK, RISK_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{MID_RISK, RISK_LEFT});
        }
        if (HRStringUtils.equals(risk, HIGH)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LOW_RISK, MID_RISK, NO_RISK_DATA, RISK_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{HIGH_RISK, RISK_LEFT});
        }
    }

    /**
     * Mirror of handleRiskLabelsVisible for the impact labels and arrows.
     */
    private void handleAffectLabelsVisible(String affect) {
        // 无数据隐藏离职影响选项
        if (HRStringUtils.isBlank(affect)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LOW_AFFECT, MID_AFFECT, HIGH_AFFECT, AFFECT_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{NO_AFFECT_DATA, AFFECT_LEFT});
            return;
        }
        if (HRStringUtils.equals(affect, LOW)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{NO_AFFECT_DATA, MID_AFFECT, HIGH_AFFECT, AFFECT_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{LOW_AFFECT, AFFECT_LEFT});
        }
        if (HRStringUtils.equals(affect, MID)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LOW_AFFECT, NO_AFFECT_DATA, HIGH_AFFECT, AFFECT_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{MID_AFFECT, AFFECT_LEFT});
        }
        if (HRStringUtils.equals(affect, HIGH)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{LOW_AFFECT, MID_AFFECT, NO_AFFECT_DATA, AFFECT_RIGHT});
            this.getView().setVisible(Boolean.TRUE, new String[]{HIGH_AFFECT, AFFECT_LEFT});
        }
    }

    /**
     * Fills the header from three lookups keyed by employee id: basic data, service lengths and
     * the primary post relation; each part is skipped when its lookup has no entry.
     */
    private void loadHeadInfo() {
        long employeeId = (long) this.getModel().getValue("employee");
        Map<Long, DynamicObject> employeeMap = HRPIEmployeeRepository.queryEmployeesById(
                "id,name,empnumber,headsculpture,gender.name,age", Lists.newArrayList(employeeId));
        DynamicObject employeeDy = employeeMap.get(employeeId);
        if (employeeDy != null) {
            Image image = this.getControl("headimge");
            // The stored head picture value is turned into a full image URL before being set on
            // the image control.
            image.setUrl(HRImageUrlUtil.getImageFullUrl(employeeDy.getString("headsculpture")));
            this.setLabelVal("name", employeeDy.getString("name"));
            this.setLabelVal("number", employeeDy.getString("empnumber"));
            this.setLabelValHideEmpty("gender", employeeDy.getString("gender.name"));
            // Age is shown through a localized suffix; because the formatted text is never empty,
            // setLabelValHideEmpty keeps it visible.
            int age = SucpObjectUtils.getIntValOfObject(employeeDy.getInt("age"));
            this.setLabelValHideEmpty("age", ResManager.loadKDString("{0}岁", "TalentCardFormPlugin_1", "tdc-sucp-formplugin", new Object[]{age}));
        }

        Map<Long, DynamicObject> perserlenMap = ExternalDataService.getPerserlenMap(Lists.newArrayList(employeeId));
        DynamicObject perserlenDy = perserlenMap.get(employeeId);
        if (perserlenDy != null) {
            // Company and social service years are rounded to one place half-up, e.g. 3.25 shows
            // 3.3; a null value hides its label.
            BigDecimal entservicelen = perserlenDy.get("comserviceyear") == null ? null
                    : ((BigDecimal) perserlenDy.get("comserviceyear")).setScale(1, RoundingMode.HALF_UP);
            this.setLabelValHideEmpty("companytenure", entservicelen == null ? null : ResManager.loadKDString("{0}年司龄", "TalentCardFormPlugin_2", "tdc-sucp-formplugin", new Object[]{entservicelen}));
            BigDecimal servicelen = perserlenDy.get("socialworkage") == null ? null
                    : ((BigDecimal) perserlenDy.get("socialworkage")).setScale(1, RoundingMode.HALF_UP);
            this.setLabelValHideEmpty("lenofservice", servicelen == null ? null : ResManager.loadKDString("{0}年工龄", "TalentCardFormPlugin_3", "tdc-sucp-formplugin", new Object[]{servicelen}));
        }

        Map<Long, DynamicObject> primaryEmpPosOrgRelMap = ExternalDataService.queryEmpPosPrgRelByEmpIds(
                "employee,position,job,company,adminorg", Lists.newArrayList(employeeId));
        DynamicObject primaryEmpInfo = primaryEmpPosOrgRelMap.get(employeeId);
        if (primaryEmpInfo == null) {
            LOG.info("primaryEmpInfo==null, employeeId:{}", employeeId);
            this.setLabelValHideEmpty("position", null);
            this.setLabelValHideEmpty("adminorg", null);
        } else {
            // A non-standard position shows its name; with no position but a job, the job name
            // shows; a standard position leaves the position label untouched.
            DynamicObject pos = primaryEmpInfo.getDynamicObject("position");
            DynamicObject job = primaryEmpInfo.getDynamicObject("job");
            // 如果岗位对象存在且非标准岗位，直接显示其名称
            if (pos != null && !pos.getBoolean("isstandardpos")) {
                this.setLabelValHideEmpty("position", primaryEmpInfo.getString("position.name"));
            }
            // 如果岗位对象为空，岗位使用职务显示
            else if (pos == null && job != null) {
                this.setLabelValHideEmpty("position", primaryEmpInfo.getString("job.name"));
            }
            this.setLabelValHideEmpty("adminorg", primaryEmpInfo.getString("adminorg.name"));
        }
    }

    /**
     * Sets a label's text; it always fetches the control by key, so the key must exist on the
     * form.
     */
    private void setLabelVal(String labelKey, String val) {
        Label label = this.getControl(labelKey);
        label.setText(val);
    }

    /**
     * 设置label值，值为空时隐藏
     */
    private void setLabelValHideEmpty(String labelKey, String val) {
        // Text is set even when empty and the label is then hidden; it is never shown again here.
        Label label = this.getControl(labelKey);
        label.setText(val);
        if (HRStringUtils.isEmpty(val)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{labelKey});
        }
    }

    /**
     * Renders the review grid as HTML: one cell per grid block, with the block whose customNumber
     * equals the result's position number drawn in the user's theme color.
     */
    private String getLatestReviewResultHtml(DynamicObject latestResult) {
        if (latestResult == null) {
            return "";
        }
        String gridMapTag = latestResult.getString("gridmap_tag");
        if (HRStringUtils.isEmpty(gridMapTag)) {
            LOG.info("gridMapTag is empty, reviewResultId: {}", latestResult.getPkValue());
            return "";
        }
        String positionNumber = latestResult.getString("positionnumber");
        // gridmap_tag is JSON whose gridData holds the axis sizes and the flat block list; an
        // empty tag or empty gridData gives an empty string and a blank Html control.
        Map<String, Object> gridMap = SerializationUtils.fromJsonString(gridMapTag, Map.class);
        // 获取gridData
        Map<String, Object> gridDataMap = (Map<String, Object>) gridMap.get("gridData");
        if (gridDataMap == null || gridDataMap.isEmpty()) {
            LOG.info("gridData is empty, reviewResultId: {}", latestResult.getPkValue());
            return "";
        }
        // xAxisScales also sets the row length: every xAxisScales blocks form one row.
        int xAxisScales = (int) gridDataMap.get("xAxisScales");
        int yAxisScales = (int) gridDataMap.get("yAxisScales");
        StringBuilder htmlBuilder = new StringBuilder();
        StringBuilder divBuilder = new StringBuilder();
        String startOfHtml = String.format(START_OF_HTML, xAxisScales, yAxisScales);
        List<Map<String, Object>> gridBlocks = (List<Map<String, Object>>) gridDataMap.get("gridBlocks");
        // 遍历gridBlocks，每满一行插入到最前面
        int count = 0;
        // The theme color is fetched for the current user each time a block matches the position
        // number.
        for (Map<String, Object> gridBlock : gridBlocks) {
            String customNumber = (String) gridBlock.get("customNumber");
            if (HRStringUtils.equals(positionNumber, customNumber)) {
                Map<String, Object> userThemeNumAndVerNew = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId());
                String themeColor = (String) userThemeNumAndVerNew.get("color");
                divBuilder.append(String.format(SPECIAL_DIV, themeColor));
            } else {
                divBuilder.append(DIV);
            }
            count++;

            // Each full row is inserted at the front, so rows come out in reverse; e.g. nine
            // blocks with three columns give rows 7-9, 4-6, 1-3 from top to bottom.
            if (count == xAxisScales) {
                htmlBuilder.insert(0, divBuilder);
                divBuilder.setLength(0);
                count = 0;
            }
        }
        // The container opening goes in front only after all rows are placed, so it ends up ahead
        // of every row.
        htmlBuilder.insert(0, startOfHtml);
        htmlBuilder.append(END_OF_HTML);
        return htmlBuilder.toString();
    }

    /**
     * Returns the review result with the latest actfinishdate among this employee's results, or
     * null when there are none.
     */
    private static DynamicObject getLatestReviewResult(long employeeId) {
        ReviewResultDomainService reviewResultDomainService = new ReviewResultDomainService();
        DynamicObject[] reviewResults = reviewResultDomainService.getReviewResultByEmployeeId(employeeId,
                "actfinishdate,positionnumber,gridmap,gridmap_tag,activityname,reviewposition");
        if (HRArrayUtils.isEmpty(reviewResults)) {
            LOG.info("reviewResults is empty, employeeId: {}", employeeId);
            return null;
        }
        // max over a non-empty array always has a value, so the absence check below only guards an
        // empty stream.
        Optional<DynamicObject> latestResultOptional = Stream.of(reviewResults)
                .max(Comparator.comparing(o -> o.getDate("actfinishdate")));
        if (!latestResultOptional.isPresent()) {
            LOG.info("No latest review result found for employeeId: {}", employeeId);
            return null;
        }
        return latestResultOptional.get();
    }

    /**
     * Writes the chosen risk level: with no cached record id a new sucp_departinfo is created for
     * the employee and its id cached; otherwise the cached record is loaded and only the risk
     * field changed.
     */
    private void updateDimissionRisk(String risk) {
        String dismissInfoId = this.getPageCache().get(DISMISSINFO_ID);
        long employeeId = Long.parseLong(this.getModel().getValue("employee").toString());
        if (StringUtils.isEmpty(dismissInfoId)) {
            DynamicObject dismissinfo = BusinessDataServiceHelper.newDynamicObject(SUCP_DEPARTINFO);
            dismissinfo.set("employee", employeeId);
            dismissinfo.set(RISK, risk);
            Object[] pkIds = SaveServiceHelper.save(new DynamicObject[]{dismissinfo});
            // The first returned object is the saved record, whose id is cached so the next change
            // updates it.
            this.getPageCache().put(DISMISSINFO_ID, String.valueOf(((DynamicObject) pkIds[0]).getLong("id")));
        } else {
            DynamicObject dismissinfo = BusinessDataServiceHelper.loadSingle(Long.parseLong(dismissInfoId), SUCP_DEPARTINFO);
            dismissinfo.set(RISK, risk);
            SaveServiceHelper.save(new DynamicObject[]{dismissinfo});
        }
    }

    /**
     * Same create-or-update flow as updateDimissionRisk but for the influence field; both share
     * the cached id, so one record holds both values.
     */
    private void updateDimissionAffect(String affect) {
        String dismissInfoId = this.getPageCache().get(DISMISSINFO_ID);
        long employeeId = Long.parseLong(this.getModel().getValue("employee").toString());
        if (StringUtils.isEmpty(dismissInfoId)) {
            DynamicObject dismissinfo = BusinessDataServiceHelper.newDynamicObject(SUCP_DEPARTINFO);
            dismissinfo.set("employee", employeeId);
            dismissinfo.set(INFLUENCE, affect);
            Object[] pkIds = SaveServiceHelper.save(new DynamicObject[]{dismissinfo});
            this.getPageCache().put(DISMISSINFO_ID, String.valueOf(((DynamicObject) pkIds[0]).getLong("id")));
        } else {
            DynamicObject dismissinfo = BusinessDataServiceHelper.loadSingle(Long.parseLong(dismissInfoId), SUCP_DEPARTINFO);
            dismissinfo.set(INFLUENCE, affect);
            SaveServiceHelper.save(new DynamicObject[]{dismissinfo});
        }
    }

    /**
     * Before the form opens, sucp is set under checkRightAppId in its show parameter.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCustomParam("checkRightAppId", "sucp");
    }
}
