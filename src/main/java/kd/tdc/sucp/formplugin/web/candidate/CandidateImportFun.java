/*
 * Validates one imported candidate row against preloaded data and returns a pass or a single
 * localized failure. personVerify builds that check: the row's number and localized name must
 * match a loaded talent file, and the file must also belong to the row's org. The file's admin org
 * must be permitted. The pair of target and readiness must not already exist as a candidate or as
 * a successor, and the employee must be neither an incumbent of the target nor departed. The
 * caller fills CandidateImportFunBO with the row JSON, the loaded talent files and lookup sets or
 * maps under fixed othParam keys. Checks stop at the first failure.
 */
package kd.tdc.sucp.formplugin.web.candidate;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.sucp.common.entity.ValidateResult;

/**
 * 判断数据是否存在
 */
@FunctionalInterface
public interface CandidateImportFun {

    Log LOG = LogFactory.getLog(CandidateImportFun.class);



    /**
     * Runs the check for one row and returns a result whose message is null when it passes.
     */
    ValidateResult execute(CandidateImportFunBO candidateImportFunBO);


    /**
     * The returned check ends with success as soon as org, target or ready is missing, so the
     * checks that follow only run when those values are present.
     */
    static CandidateImportFun personVerify() {


        return candidateImportFunBO -> {

            JSONObject jsonObject = candidateImportFunBO.rowJson;
            String number = jsonObject.getString("number");
            // "name" is read here as plain text only for the empty test, and the comparison below
            // reads it as a JSON object keyed by locale.
            String name = jsonObject.getString("name");

            if (HRStringUtils.isEmpty(number) || HRStringUtils.isEmpty(name)) {
                String msg = ResManager.loadKDString("工号或姓名数据为空。", "CandidateImportFun_0", "tdc-sucp-formplugin", new Object[0]);
                return genResult(false, msg);
            }

            // Only the first talent file with the number is compared by name, so a second file
            // with the same number and a matching name is not found.
            Optional<DynamicObject> filterOp = Arrays.stream(candidateImportFunBO.dynamicObjects).filter(dy -> HRStringUtils.equals(number, dy.getString("number"))).findFirst();
            String localName = getName(jsonObject);
            boolean result = filterOp.filter(dynamicObject -> HRStringUtils.equals(localName, dynamicObject.getString("name"))).isPresent();
            //人员是否存在
            if (!result) {
                return genResult(false, ResManager.loadKDString("该员工工号的人才档案不存在。",
                        "CandidateImportFun_1", "tdc-sucp-formplugin", new Object[0]));
            }

            JSONObject orgObj = jsonObject.getJSONObject("org");
            if (orgObj == null || orgObj.getLong("id") == null) {
                return genSuccResult();
            }
            long orgId = jsonObject.getJSONObject("org").getLong("id");

            // Keeps every loaded file whose number and org id both match. The checks below use the
            // first one for admin org and employee.
            DynamicObjectCollection dys = getExistOrgs(candidateImportFunBO, number, orgId);
            if (CollectionUtils.isEmpty(dys)) {
                return genResult(false, ResManager.loadKDString("该人才管理组织下不存在此工号的人才档案。",
                        "CandidateImportFun_2", "tdc-sucp-formplugin", new Object[0]));
            }
            //导入人员的人才组织是否有权限
            Set<Long> adminOrgSet = (Set<Long>) candidateImportFunBO.othParam.get("existAdminOrgSet");
            // An empty or absent permission set skips the permission check entirely.
            if (!CollectionUtils.isEmpty(adminOrgSet)) {
                if (!adminOrgSet.contains(dys.get(0).getLong("affiliateadminorg.id"))) {
                    return genResult(false, ResManager.loadKDString("您没有该员工的人才档案权限。",
                            "CandidateImportFun_7", "tdc-sucp-formplugin", new Object[0]));
                }
            }


            JSONObject target = jsonObject.getJSONObject("target");
            if (target == null || target.getLong("id") == null) {
                return genSuccResult();
            }
            JSONObject ready = jsonObject.getJSONObject("ready");
            if (ready == null || ready.getLong("id") == null) {
                return genSuccResult();
            }

            // From here on, "existCandidateMap", "existTargetMap" and "existSucMap" must be
            // supplied, because their lookups are used without a null check on the map itself.
            Map<Long, List<DynamicObject>> existCandidateMap = (Map<Long, List<DynamicObject>>) candidateImportFunBO.othParam.get("existCandidateMap");


            // checkExist returns false when a duplicate is found, so false here means the
            // candidate already exists.
            boolean notExist = checkExist(dys, existCandidateMap, jsonObject);
            //是否已经是该岗位同一准备度的候选人
            if (!notExist) {
                return genResult(false, ResManager.loadKDString("候选人已存在，无需重复添加。",
                        "CandidateImportFun_3", "tdc-sucp-formplugin", new Object[0]));
            }
            //是否已经是该关键岗位的在任者
            Map<Long, List<Long>> targetMap = (Map<Long, List<Long>>) candidateImportFunBO.othParam.get("existTargetMap");
            long targetId = jsonObject.getJSONObject("target").getLong("id");
            long employeeId = dys.get(0).getLong("employee.id");
            // The map is keyed by target id and lists employee ids, and a hit means the person
            // already holds the key position.
            List<Long> empIds = targetMap.get(targetId);
            if (!CollectionUtils.isEmpty(empIds)) {
                if (empIds.contains(employeeId)) {
                    return genResult(false, ResManager.loadKDString("已是对应关键岗位在任者，无需添加。",
                            "CandidateImportFun_4", "tdc-sucp-formplugin", new Object[0]));
                }
            }

            //人才是否在离职人员集合中
            Set<Long> departIds = (Set<Long>) candidateImportFunBO.othParam.get("existDepartIds");
            if (!CollectionUtils.isEmpty(departIds)) {
                if (departIds.contains(employeeId)) {
                    return genResult(false, ResManager.loadKDString("该候选人已离职。",
                            "CandidateImportFun_5", "tdc-sucp-formplugin", new Object[0]));
                }
            }

            Map<Long, List<DynamicObject>> existSucMap = (Map<Long, List<DynamicObject>>) candidateImportFunBO.othParam.get("existSucMap");
            boolean notExistSuc = checkExistSuc(dys, existSucMap, jsonObject);

            if (!notExistSuc) {
                return genResult(false, ResManager.loadKDString("已是对应关键岗位继任者，无需重复添加。",
                        "CandidateImportFun_6", "tdc-sucp-formplugin", new Object[0]));
            }

            return genSuccResult();
        };
    }


    /**
     * 检查继任关键岗位继任者是否存在
     */
    static boolean checkExistSuc(DynamicObjectCollection dys, Map<Long, List<DynamicObject>> existSucMap, JSONObject jsonObject) {
        // Returns true when no successor of any matched employee has the same target and
        // readiness, and false on the first match. Unlike checkExist, it reads the target from
        // "sucptarget".
        long targetId = jsonObject.getJSONObject("target").getLong("id");
        long readyId = jsonObject.getJSONObject("ready").getLong("id");

        for (DynamicObject dy : dys) {
            long id = dy.getLong("employee.id");
            List<DynamicObject> sucs = existSucMap.get(id);
            if (!CollectionUtils.isEmpty(sucs)) {
                for (DynamicObject suc : sucs) {
                    long extargetId = suc.getLong("sucptarget.id");
                    long exreadyId = suc.getLong("ready.id");
                    // Both ids must match. For example, target 5 with readiness 2 matches an
                    // existing pair of 5 and 2, but not 5 and 3.
                    if (targetId == extargetId && readyId == exreadyId) {
                        //继任者已经存在，校验不通过。
                        return false;
                    }

                }
            }
        }
        return true;
    }

    /**
     * 检查候选人是否存在
     */
    static boolean checkExist(DynamicObjectCollection dys, Map<Long, List<DynamicObject>> existCandidateMap, JSONObject jsonObject) {
        // Returns true when no existing candidate of any matched employee has the row's target and
        // readiness, and false on the first match. Employees missing from the map count as having
        // none.
        long targetId = jsonObject.getJSONObject("target").getLong("id");
        long readyId = jsonObject.getJSONObject("ready").getLong("id");


        for (DynamicObject dy : dys) {
            long id = dy.getLong("employee.id");
            List<DynamicObject> cans = existCandidateMap.get(id);
            if (!CollectionUtils.isEmpty(cans)) {
                for (DynamicObject can : cans) {
                    long extargetId = can.getLong("target.id");
                    long exreadyId = can.getLong("ready.id");
                    if (targetId == extargetId && readyId == exreadyId) {
                        //候选人已经存在，校验不通过。
                        return false;
                    }

                }
            }
        }
        return true;
    }

    /**
     * Filters the loaded files by exact number and org id and returns an empty collection when
     * none match.
     */
    static DynamicObjectCollection getExistOrgs(CandidateImportFunBO candidateImportFunBO, String number, long orgId) {
        DynamicObject[] talentFiles = candidateImportFunBO.dynamicObjects;

        DynamicObjectCollection dys = new DynamicObjectCollection();
        for (DynamicObject dy : talentFiles) {
            if (HRStringUtils.equals(number, dy.getString("number"))) {
                if (orgId == dy.getLong("org.id")) {
                    dys.add(dy);
                }

            }
        }
        return dys;
    }


    /**
     * Returns the name text for the current locale's string key, or null when the name object is
     * missing, empty or lacks that key. A null here never equals a stored name, so the person
     * check fails.
     */
    static String getName(JSONObject jsonObject) {
        JSONObject nameJsonObj = jsonObject.getJSONObject("name");
        String name = null;
        if (!CollectionUtils.isEmpty(nameJsonObj)) {

            name = nameJsonObj.getString(Lang.get().getLocale().toString());
        }
        return name;
    }

    /**
     * A passing result always carries a null message, whatever text is passed in.
     */
    static ValidateResult genResult(boolean result, String errorMsg) {
        if (result) {
            errorMsg = null;
        }
        return new ValidateResult(result, errorMsg);
    }

    static ValidateResult genSuccResult() {
        return genResult(true, null);
    }


    /**
     * As a member of an interface, this class is implicitly public and static. It carries one
     * row's input to the check.
     */
    class CandidateImportFunBO {

        JSONObject rowJson;

        DynamicObject[] dynamicObjects;

        /**
         * Lookup data for the check, keyed as "existAdminOrgSet", "existCandidateMap",
         * "existTargetMap", "existDepartIds" and "existSucMap". Because it is a ConcurrentHashMap,
         * addOthParam throws on a null key or value.
         */
        Map<String,Object> othParam=new ConcurrentHashMap<>(8);

        public CandidateImportFunBO(JSONObject rowJson, DynamicObject[] dynamicObjects) {
            this.rowJson = rowJson;
            this.dynamicObjects = dynamicObjects;
        }

        public CandidateImportFunBO() {
        }

        public void addOthParam(String key,Object value) {
            this.othParam.put(key,value);
        }

        public void setRowJson(JSONObject rowJson) {
            this.rowJson = rowJson;
        }

        public void setDynamicObjects(DynamicObject[] dynamicObjects) {
            this.dynamicObjects = dynamicObjects;
        }
    }
}
