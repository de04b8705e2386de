/*
 * Key-position application service built on the platform's business-data and query helpers. It
 * loads successor types, key positions and add-new-position records, and finds positions and jobs
 * for the batch-add page, narrowed by the user's key-position view permission. It also builds and
 * saves key positions in bulk and turns incumbent relations into ';'-joined employee names. The
 * position and job searches share toFilters, which maps page filter fields through
 * POS_FILTER_PATHS or JOB_FILTER_PATHS. The three getIncText2 overloads all end in names, and the
 * class holds no per-call state beyond the shared INSTANCE.
 */
package kd.tdc.sucp.business.application.service;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.google.common.collect.ImmutableMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.common.enums.PositionTypeEnum;
import kd.tdc.sucp.common.util.SucpObjectUtils;

/**
 * 关键岗位应用服务实现
 */
public final class KeyPositionApplicationServiceImpl implements IKeyPositionApplicationService {
    /**
     * Shared instance; with the constructor private, this is the only instance the class creates,
     * and it is reached from code in the same package.
     */
    static final KeyPositionApplicationServiceImpl INSTANCE = new KeyPositionApplicationServiceImpl();
    /**
     * Entity numbers passed to the service helpers. KEY_POSITION is also the entity whose
     * permission item is checked and whose form receives the custom permission parameters.
     */
    private static final String KEY_POSITION = "sucp_sucptarget";
    private static final String SUCCESSOR_TYPE = "sucp_successortype";
    private static final String ADD_POSITION = "sucp_addnewpos";
    private static final String POSITION = "hr_position";
    private static final String JOB = "hr_job";
    /**
     * 批量新增页面的岗位筛选字段对应的岗位属性
     */
    private static final Map<String, String> POS_FILTER_PATHS = ImmutableMap.of("adminorg", "adminorg",
            "positiontype", "positiontype", "job", "job", "jobseq", "job.jobseq", "jobfamily", "job.jobfamily");
    /**
     * 批量新增页面的职位筛选字段对应的职位属性
     */
    private static final Map<String, String> JOB_FILTER_PATHS = ImmutableMap.of("joborg", "org",
            "jobscm", "jobscm", "jobseq", "jobseq", "jobfamily", "jobfamily");
    /**
     * 关键岗位的查询权限项
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";
    /**
     * 业务单元视图
     */
    private static final String BU_VIEW = "34";

    private KeyPositionApplicationServiceImpl() {
    }

    @Override
    public DynamicObject[] getSucpTypes() {
        // Only enabled types (enable = "1") are loaded, with id and name, ordered by id.
        return BusinessDataServiceHelper.load(SUCCESSOR_TYPE, "id,name", new QFilter[]{new QFilter("enable", "=", "1")}, "id");
    }

    @Override
    public boolean isExists(Object pk) {
        // Checks existence by primary key without loading the object.
        return QueryServiceHelper.exists(KEY_POSITION, new QFilter[]{new QFilter("id", "=", pk)});
    }

    @Override
    public DynamicObject queryPkId(Object pk) {
        // The key is first converted to a long by SucpObjectUtils, so the caller's pk may be of
        // another boxed form.
        return BusinessDataServiceHelper.loadSingle(SucpObjectUtils.getLongValOfObject(pk), KEY_POSITION);
    }

    @Override
    public DynamicObject[] qfilterKeyPosQuery(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(KEY_POSITION, selectProperties, filters);
    }

    @Override
    public DynamicObject qfilterAddPosQuery(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(ADD_POSITION, selectProperties, filters);
    }

    @Override
    public DynamicObject[] getPosByFilter(LinkedHashMap<IDataEntityProperty, Object> filterValues, String checkRightAppId) {
        // 只取有关键岗位查询权的行政组织下的岗位
        QFilter permFilter = new QFilter("adminorg", "in",
                ExternalDataService.getAdminOrgSetByPermItem(checkRightAppId, KEY_POSITION, PERM_ITEM_VIEW, "adminorg"));
        // toFilters puts the permission filter after the page filters. The rows returned hold only
        // id, name, adminorg and job, and the keys of filterValues must be fields listed in
        // POS_FILTER_PATHS.
        return QueryServiceHelper.query(POSITION, "id,name,adminorg,job", toFilters(filterValues, POS_FILTER_PATHS, permFilter))
                .toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject[] getJobByFilter(LinkedHashMap<IDataEntityProperty, Object> filterValues, String checkRightAppId) {
        // 只取有关键岗位查询权的业务单元的职位；有全部业务单元的权限时不限
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), BU_VIEW,
                checkRightAppId, KEY_POSITION, PERM_ITEM_VIEW, true);
        // When the user holds all business units, no org condition is built; toFilters then drops
        // the null through Stream.ofNullable. Otherwise jobs are limited to org in the permitted
        // org ids.
        QFilter permFilter = permOrgs.hasAllOrgPerm() ? null : new QFilter("org", "in", permOrgs.getHasPermOrgs());
        return QueryServiceHelper.query(JOB, "id,name", toFilters(filterValues, JOB_FILTER_PATHS, permFilter))
                .toArray(new DynamicObject[0]);
    }

    /**
     * 每个筛选字段一个条件：多选基础资料取所选 id，基础资料取其 id，其余（下拉）取值本身；再加上权限条件（可为 null）
     */
    private static QFilter[] toFilters(LinkedHashMap<IDataEntityProperty, Object> filterValues, Map<String, String> paths,
            QFilter permFilter) {
        // Builds one QFilter per entry in the map's insertion order, then the permission filter if
        // present. Example: jobseq set to base data with pk 5 and positiontype set to "1", using
        // the position paths, gives job.jobseq = 5, positiontype = "1", then adminorg in the
        // permitted orgs.
        return Stream.concat(filterValues.entrySet().stream().map(entry -> {
            // A property name missing from paths gives a null path, so callers may pass only the
            // fields listed in the chosen map.
            String path = paths.get(entry.getKey().getName());
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                // Multi-select base data rows carry the referenced id in fbasedataid_id. An empty
                // selection becomes an 'in' over an empty list.
                return new QFilter(path, "in", ((DynamicObjectCollection) value).stream()
                        .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList()));
            }
            return new QFilter(path, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }), Stream.ofNullable(permFilter)).toArray(QFilter[]::new);
    }

    @Override
    public void batchCreate(DynamicObjectCollection rows, String type) {
        // The user and time are read once, so every entry row created in this batch shares one
        // creator and one creation time.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // Builds one new key position per input row. Each is a non-group record with enable "1",
        // status "C" and the current-version flag, and its org is taken from the row's org.id.
        DynamicObject[] keyPositions = rows.stream().map(row -> {
            DynamicObject keyPosition = BusinessDataServiceHelper.newDynamicObject(KEY_POSITION);
            keyPosition.set("name", row.getString("name"));
            keyPosition.set("org", row.getLong("org.id"));
            keyPosition.set("isgroup", Boolean.FALSE);
            keyPosition.set("enable", "1");
            keyPosition.set("status", "C");
            keyPosition.set("iscurrentversion", Boolean.TRUE);
            // Type "0" builds a position-based key position: adminorg comes from entryadminorg,
            // the type is PositionTypeEnum.POSITION, the position goes into mulpos, and one
            // posentryentity row gets status "1". Any other type value takes the job branch.
            if ("0".equals(type)) {
                long posId = row.getLong("position.id");
                keyPosition.set("adminorg", row.getLong("entryadminorg.id"));
                keyPosition.set("typemul", new Object[]{PositionTypeEnum.POSITION.getId()});
                keyPosition.set("mulpos", new Object[]{posId});
                DynamicObject entryRow = keyPosition.getDynamicObjectCollection("posentryentity").addNew();
                entryRow.set("pos", posId);
                entryRow.set("poscreatetime", now);
                entryRow.set("poscreator", userId);
                entryRow.set("posstatus", "1");
            } else {
                // The job branch stores the admin org twice, on the header and on the job entry
                // row as adminorgjob.
                long jobId = row.getLong("job.id");
                long adminOrgId = row.getLong("adminorg.id");
                keyPosition.set("adminorg", adminOrgId);
                keyPosition.set("typemul", new Object[]{PositionTypeEnum.JOB.getId()});
                keyPosition.set("muljob", new Object[]{jobId});
                DynamicObject entryRow = keyPosition.getDynamicObjectCollection("jobentryentity").addNew();
                entryRow.set("job", jobId);
                entryRow.set("adminorgjob", adminOrgId);
                entryRow.set("jobcreatetime", now);
                entryRow.set("jobcreator", userId);
                entryRow.set("jobstatus", "1");
            }
            return keyPosition;
        }).toArray(DynamicObject[]::new);
        // 与关键岗位保存同一操作：审计字段、首个版本（boid）由保存补齐
        OperationServiceHelper.executeOperate("save", KEY_POSITION, keyPositions, OperateOption.create());
    }

    @Override
    public Map<Long, String> getIncText2(String sign, List<Long> ids) {
        // sign and ids are passed unchanged to the relation lookup. Each id's group of relations
        // is then turned into one name string by names.
        Map<Long, List<DynamicObject>> rels = ExternalDataService.queryEmpPosPrgRelBySignList(sign, ids);
        return rels.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> names(entry.getValue().stream())));
    }

    @Override
    public String getIncText2(String sign, long id) {
        // Single-id form; the result is null when the lookup returns nothing for this id.
        return getIncText2(sign, Collections.singletonList(id)).get(id);
    }

    @Override
    public String getIncText2(String sign, long jobId, Long adminOrgId) {
        // Looks up the relations of the one job, then narrows them by admin org in
        // getIncText2AdminOrg.
        return getIncText2AdminOrg(adminOrgId, jobId,
                ExternalDataService.queryEmpPosPrgRelBySignList(sign, Collections.singletonList(jobId)));
    }

    @Override
    public String getIncText2AdminOrg(Long adminOrgId, Long jobId, Map<Long, List<DynamicObject>> jobIncumbentRels) {
        // A job missing from the map gives an empty list, so the result is null.
        List<DynamicObject> rels = jobIncumbentRels.getOrDefault(jobId, Collections.emptyList());
        // A null or 0 admin org means no org restriction. Example: adminOrgId 0 keeps every
        // relation of the job, while 7 keeps only relations whose adminorg.id is 7.
        boolean anyOrg = adminOrgId == null || adminOrgId == 0L;
        return names(rels.stream().filter(rel -> anyOrg || Objects.equals(rel.getLong("adminorg.id"), adminOrgId)));
    }

    /**
     * 任职记录中员工姓名以 ";" 连接，没有时为 null
     */
    private static String names(Stream<DynamicObject> rels) {
        // Repeated names collapse while first-seen order is kept; for example, A, B, A gives
        // "A;B".
        String text = rels.map(rel -> rel.getString("employee.name")).distinct().collect(Collectors.joining(";"));
        // An empty stream joins to an empty string, which is reported as null.
        return text.isEmpty() ? null : text;
    }

    @Override
    public DynamicObject cloneDynamicObject(DynamicObject dataEntity) {
        // The cast is needed because CloneUtils.clone returns Object.
        return (DynamicObject) new CloneUtils(false, false).clone(dataEntity);
    }

    @Override
    public void setPermCustomParam(IFormView view) {
        // These custom parameters give the opened form the entity, the parent F7 property and the
        // permission item for HR permission checks. cacheFormShowParameter comes last so that the
        // changed show parameter is stored with the view.
        FormShowParameter parameter = view.getFormShowParameter();
        parameter.setCustomParam("customHREntityNumber", KEY_POSITION);
        parameter.setCustomParam("custom_parent_f7_prop", "mulpos.adminorg");
        parameter.setCustomParam("customHRPermItemId", PERM_ITEM_VIEW);
        view.cacheFormShowParameter();
    }
}
