package kd.tdc.sucp.business.application.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.common.util.SucpObjectUtils;

/**
 * 关键岗位应用服务实现
 */
public final class KeyPositionApplicationServiceImpl implements IKeyPositionApplicationService {
    static final KeyPositionApplicationServiceImpl INSTANCE = new KeyPositionApplicationServiceImpl();
    private static final String KEY_POSITION = "sucp_sucptarget";
    private static final String SUCCESSOR_TYPE = "sucp_successortype";
    private static final String ADD_POSITION = "sucp_addnewpos";
    /**
     * 关键岗位的查询权限项
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    private KeyPositionApplicationServiceImpl() {
    }

    @Override
    public DynamicObject[] getSucpTypes() {
        return BusinessDataServiceHelper.load(SUCCESSOR_TYPE, "id,name", new QFilter[]{new QFilter("enable", "=", "1")}, "id");
    }

    @Override
    public boolean isExists(Object pk) {
        return QueryServiceHelper.exists(KEY_POSITION, new QFilter[]{new QFilter("id", "=", pk)});
    }

    @Override
    public DynamicObject queryPkId(Object pk) {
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
    public Map<Long, String> getIncText2(String sign, List<Long> ids) {
        Map<Long, List<DynamicObject>> rels = ExternalDataService.queryEmpPosPrgRelBySignList(sign, ids);
        return rels.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> names(entry.getValue().stream())));
    }

    @Override
    public String getIncText2(String sign, long id) {
        return getIncText2(sign, Collections.singletonList(id)).get(id);
    }

    @Override
    public String getIncText2(String sign, long jobId, Long adminOrgId) {
        return getIncText2AdminOrg(adminOrgId, jobId,
                ExternalDataService.queryEmpPosPrgRelBySignList(sign, Collections.singletonList(jobId)));
    }

    @Override
    public String getIncText2AdminOrg(Long adminOrgId, Long jobId, Map<Long, List<DynamicObject>> jobIncumbentRels) {
        List<DynamicObject> rels = jobIncumbentRels.getOrDefault(jobId, Collections.emptyList());
        boolean anyOrg = adminOrgId == null || adminOrgId == 0L;
        return names(rels.stream().filter(rel -> anyOrg || Objects.equals(rel.getLong("adminorg.id"), adminOrgId)));
    }

    /**
     * 任职记录中员工姓名以 ";" 连接，没有时为 null
     */
    private static String names(Stream<DynamicObject> rels) {
        String text = rels.map(rel -> rel.getString("employee.name")).distinct().collect(Collectors.joining(";"));
        return text.isEmpty() ? null : text;
    }

    @Override
    public DynamicObject cloneDynamicObject(DynamicObject dataEntity) {
        return (DynamicObject) new CloneUtils(false, false).clone(dataEntity);
    }

    @Override
    public void setPermCustomParam(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        parameter.setCustomParam("customHREntityNumber", KEY_POSITION);
        parameter.setCustomParam("custom_parent_f7_prop", "mulpos.adminorg");
        parameter.setCustomParam("customHRPermItemId", PERM_ITEM_VIEW);
        view.cacheFormShowParameter();
    }
}
