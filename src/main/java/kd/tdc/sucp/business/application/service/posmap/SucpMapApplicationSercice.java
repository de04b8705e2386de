/*
 * Supplies the data behind the succession map: the display-level settings from the app parameter
 * record, a breadth-first tree of admin orgs down to a capped depth, and, for each org, its
 * enabled current-version key positions with their incumbents and in-service successors.
 * loadKeyPositionBaseInfo attaches positions to nodes by org id, so it expects the node list that
 * getOrgNode returns as item2. loadKeyPositionDetail serves a single position together with its
 * requirements. Incumbents and successors are both filled by loadPersons. Every read goes to
 * storage and nothing is cached.
 */
package kd.tdc.sucp.business.application.service.posmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.common.entity.KeyPositionInfo;
import kd.tdc.sucp.common.entity.SucpMapOrgNode;
import kd.tdc.sucp.common.util.SucpObjectUtils;

/**
 * 继任地图应用服务：地图层级参数（sucp_appparam）、行政组织树（hr_adminorg）、组织内的关键岗位
 * （sucp_sucptarget）及其在任者与在职继任者（sucp_successor）
 */
public final class SucpMapApplicationSercice {
    /**
     * Eagerly created single instance; the private constructor prevents any other instance.
     */
    private static final SucpMapApplicationSercice INSTANCE = new SucpMapApplicationSercice();
    private static final String APP_PARAM = "sucp_appparam";
    private static final String ADMIN_ORG = "hr_adminorg";
    private static final String KEY_POSITION = "sucp_sucptarget";
    private static final String SUCCESSOR = "sucp_successor";
    /**
     * 继任者状态：在职
     */
    private static final String SUCCESSOR_IN_SERVICE = "10";

    private SucpMapApplicationSercice() {
    }

    public static SucpMapApplicationSercice getInstance() {
        return INSTANCE;
    }

    /**
     * 地图默认显示层级
     */
    public int getDefaultLevel() {
        // An empty or missing setting converts to 0, and text that is not a number throws
        // NumberFormatException.
        return SucpObjectUtils.getIntValOfObject(getAppParam().get("mapleveldefault"));
    }

    /**
     * 地图最大显示层级
     */
    public int getMaxLevel() {
        // getOrgNode caps the requested depth at this value; if the setting converts to 0, the
        // root is still built, because the depth floor is 1.
        return SucpObjectUtils.getIntValOfObject(getAppParam().get("maplevelmax"));
    }

    /**
     * 最后一层的显示方式
     */
    public Object getLastLevelShowType() {
        return getAppParam().getString("lastlevelshowtype");
    }

    /**
     * 是否显示继任者数量
     */
    public Object getIsShowSucCount() {
        return getAppParam().getBoolean("isshowsuccount");
    }

    private DynamicObject getAppParam() {
        // Loaded fresh with no filter on each call, so every getter costs one load and sees the
        // latest saved parameters.
        return BusinessDataServiceHelper.loadSingle(APP_PARAM,
                "maplevelmax,mapleveldefault,lastlevelshowtype,isshowsuccount", null);
    }

    /**
     * 以 orgId 为根（为 0 或不存在时取没有上级的第一个行政组织）向下构建 levelNum 层组织树，层数不超过最大层级；
     * item1 为根节点，item2 为树中全部节点
     */
    public Tuple<SucpMapOrgNode, List<SucpMapOrgNode>> getOrgNode(long orgId, int levelNum) {
        // Example: with levelNum 6 and a maximum of 4, the tree has 4 levels; with levelNum 0 or
        // less, only the root is built.
        int level = Math.max(1, Math.min(levelNum, getMaxLevel()));
        // An orgId of 0 skips the lookup and goes straight to the fallback, and so does a null
        // result from the lookup.
        DynamicObject rootOrg = orgId == 0L ? null : BusinessDataServiceHelper.loadSingle(orgId, ADMIN_ORG);
        if (rootOrg == null) {
            DynamicObject[] tops = BusinessDataServiceHelper.load(ADMIN_ORG, "id,name,parentorg",
                    new QFilter[]{new QFilter("parentorg", "=", 0L)}, "id");
            // Top-level orgs are those with parentorg 0, sorted by id, so the one with the
            // smallest id becomes the root; if there are none, the method returns a null root and
            // an empty list.
            rootOrg = tops.length == 0 ? null : tops[0];
        }
        if (rootOrg == null) {
            return Tuple.create(null, Collections.emptyList());
        }
        // The root is always level 1.
        SucpMapOrgNode root = toNode(rootOrg, 1);
        List<SucpMapOrgNode> nodes = new ArrayList<>();
        nodes.add(root);
        List<SucpMapOrgNode> current = Collections.singletonList(root);
        // Builds one level per pass, and each pass loads all children of the previous level in one
        // query, so a depth of d costs d-1 child queries plus one more for hasChildren. The loop
        // stops early when a level has no children.
        for (int depth = 2; depth <= level && !current.isEmpty(); depth++) {
            // Maps this level's org ids to their nodes so that each loaded child can be attached
            // to its parent; toMap throws IllegalStateException if an org id repeats within a
            // level.
            Map<Long, SucpMapOrgNode> parents = current.stream()
                    .collect(Collectors.toMap(SucpMapOrgNode::getOrgId, Function.identity()));
            List<SucpMapOrgNode> next = new ArrayList<>();
            for (DynamicObject org : loadChildren(parents.keySet())) {
                SucpMapOrgNode node = toNode(org, depth);
                // Each child was loaded by a parentorg in parents.keySet(), so the lookup finds
                // its parent, and siblings keep the number order of the query.
                parents.get(node.getParentOrgId()).getChildren().add(node);
                next.add(node);
            }
            nodes.addAll(next);
            current = next;
        }
        // 是否还有下级组织，供下钻
        Set<Long> withChildren = Arrays.stream(loadChildren(nodes.stream().map(SucpMapOrgNode::getOrgId)
                .collect(Collectors.toSet()))).map(org -> org.getLong("parentorg.id")).collect(Collectors.toSet());
        // One more query over all node ids marks every node that has any child, including nodes at
        // the last built level. Example: with a depth of 2, a level-2 org that has sub-orgs gets
        // hasChildren true but keeps an empty children list.
        nodes.forEach(node -> node.setHasChildren(withChildren.contains(node.getOrgId())));
        // item2 lists the nodes level by level with the root first.
        return Tuple.create(root, nodes);
    }

    private static DynamicObject[] loadChildren(Set<Long> parentIds) {
        // Loads the children of any of the given orgs, sorted by org number, with only id, name
        // and parent.
        return BusinessDataServiceHelper.load(ADMIN_ORG, "id,name,parentorg",
                new QFilter[]{new QFilter("parentorg", "in", parentIds)}, "number");
    }

    /**
     * The new node has no children and no positions; hasChildren stays false until the final pass
     * in getOrgNode sets it.
     */
    private static SucpMapOrgNode toNode(DynamicObject org, int level) {
        SucpMapOrgNode node = new SucpMapOrgNode();
        node.setOrgId(org.getLong("id"));
        node.setOrgName(org.getString("name"));
        node.setParentOrgId(org.getLong("parentorg.id"));
        node.setLevel(level);
        return node;
    }

    /**
     * 为各节点加载其组织下当前版本、已启用的关键岗位，及岗位的在任者与继任者
     */
    public void loadKeyPositionBaseInfo(List<SucpMapOrgNode> nodes) {
        // A repeated org id among the nodes makes toMap throw IllegalStateException.
        Map<Long, SucpMapOrgNode> nodeMap = nodes.stream()
                .collect(Collectors.toMap(SucpMapOrgNode::getOrgId, Function.identity()));
        // Sorted by number, so each node's keyPositions list keeps number order.
        DynamicObject[] targets = BusinessDataServiceHelper.load(KEY_POSITION, "id,number,name,adminorg,mulpos,muljob",
                new QFilter[]{new QFilter("adminorg", "in", nodeMap.keySet()), new QFilter("iscurrentversion", "=", "1"),
                    new QFilter("enable", "=", "1")}, "number");
        List<KeyPositionInfo> infos = Arrays.stream(targets).map(SucpMapApplicationSercice::toInfo).collect(Collectors.toList());
        // loadPersons pairs infos with targets by index, and the map over the same array keeps
        // them aligned.
        loadPersons(targets, infos);
        // Every loaded position's org is one of the filter's org ids, so the node lookup always
        // finds a node.
        infos.forEach(info -> nodeMap.get(info.getOrgId()).getKeyPositions().add(info));
    }

    /**
     * 关键岗位详情：基本信息、在任者、继任者、岗位、职位与任职要求；不存在时返回 null
     */
    public KeyPositionInfo loadKeyPositionDetail(long keyPositionId) {
        // Loads the requirement fields along with the base fields.
        DynamicObject target = BusinessDataServiceHelper.loadSingle(KEY_POSITION, "id,number,name,adminorg,mulpos,muljob,"
                + "diplomareq,agereq,knowledgereq,skillreq,abilityreq,experiencereq",
                new QFilter[]{new QFilter("id", "=", keyPositionId)});
        if (target == null) {
            return null;
        }
        KeyPositionInfo info = toInfo(target);
        // Wraps the one position in one-element array and list so that the index pairing
        // loadPersons relies on still holds.
        loadPersons(new DynamicObject[]{target}, Collections.singletonList(info));
        // mulpos and muljob are multi-select base data fields; each row's fbasedataid refers to
        // the selected position or job, and its name is read here.
        info.setPositions(target.getDynamicObjectCollection("mulpos").stream()
                .map(row -> row.getString("fbasedataid.name")).collect(Collectors.toList()));
        info.setJobs(target.getDynamicObjectCollection("muljob").stream()
                .map(row -> row.getString("fbasedataid.name")).collect(Collectors.toList()));
        // diplomareq is read through its referenced record's name; the other requirements are read
        // as plain text.
        info.setDiplomaReq(target.getString("diplomareq.name"));
        info.setAgeReq(target.getString("agereq"));
        info.setKnowledgeReq(target.getString("knowledgereq"));
        info.setSkillReq(target.getString("skillreq"));
        info.setAbilityReq(target.getString("abilityreq"));
        info.setExperienceReq(target.getString("experiencereq"));
        return info;
    }

    private static KeyPositionInfo toInfo(DynamicObject target) {
        KeyPositionInfo info = new KeyPositionInfo();
        info.setKeyPositionId(target.getLong("id"));
        info.setNumber(target.getString("number"));
        info.setName(target.getString("name"));
        // loadKeyPositionBaseInfo uses orgId to place the info on a node, and loadPersons uses it
        // to keep only job relations within the same org.
        info.setOrgId(target.getLong("adminorg.id"));
        info.setOrgName(target.getString("adminorg.name"));
        return info;
    }

    /**
     * 在任者：关键岗位的岗位任职者，及其职位在该岗位行政组织内的任职者；继任者：在职继任者记录中选中该岗位的行
     */
    private static void loadPersons(DynamicObject[] targets, List<KeyPositionInfo> infos) {
        // Position ids and job ids are collected across all targets without duplicates, so each
        // kind of relation is fetched in one external call for the whole batch.
        List<Long> posIds = ids(targets, "mulpos");
        List<Long> jobIds = ids(targets, "muljob");
        // The maps are keyed by position id or job id, and an id with no relations is absent from
        // them, so the lookups below use getOrDefault.
        Map<Long, List<DynamicObject>> posRels = ExternalDataService.queryEmpPosPrgRelBySignList("position", posIds);
        Map<Long, List<DynamicObject>> jobRels = ExternalDataService.queryEmpPosPrgRelBySignList("job", jobIds);
        Map<Long, KeyPositionInfo> infoMap = new LinkedHashMap<>();
        // targets and infos are walked by index, so infos.get(i) has to describe targets[i].
        for (int i = 0; i < targets.length; i++) {
            DynamicObject target = targets[i];
            KeyPositionInfo info = infos.get(i);
            infoMap.put(info.getKeyPositionId(), info);
            List<DynamicObject> rels = new ArrayList<>();
            // A holder of any of the target's positions counts whatever their org; a holder of one
            // of its jobs counts only when the relation's admin org equals the key position's org.
            ids(new DynamicObject[]{target}, "mulpos").forEach(id -> rels.addAll(posRels.getOrDefault(id, Collections.emptyList())));
            ids(new DynamicObject[]{target}, "muljob").forEach(id -> jobRels.getOrDefault(id, Collections.emptyList()).stream()
                    .filter(rel -> rel.getLong("adminorg.id") == info.getOrgId()).forEach(rels::add));
            // Drops relations with no employee and keeps each employee once, using the first
            // relation found and position relations before job relations. Example: an employee who
            // holds both a listed position and a listed job in the org is added once. Incumbents
            // get talent file 0, type 0 and no readiness.
            rels.stream().filter(rel -> rel.getLong("employee.id") != 0L)
                    .collect(Collectors.toMap(rel -> rel.getLong("employee.id"), Function.identity(), (a, b) -> a, LinkedHashMap::new))
                    .forEach((empId, rel) -> info.getIncumbents().add(
                            new KeyPositionInfo.Person(empId, 0L, rel.getString("employee.name"), "0", null)));
        }
        // With no targets there are no position ids to look up successors for, so the query is
        // skipped and sucCount stays at its default of 0.
        if (infoMap.isEmpty()) {
            return;
        }
        // Finds in-service successor records that have at least one entry row for one of these
        // positions; the same records can also have rows for other positions, hence the row filter
        // below.
        DynamicObject[] successors = BusinessDataServiceHelper.load(SUCCESSOR, "employee,talentfile,entryentity",
                new QFilter[]{new QFilter("successorstatus", "=", SUCCESSOR_IN_SERVICE),
                    new QFilter("entryentity.targetpos", "in", infoMap.keySet())});
        for (DynamicObject successor : successors) {
            // A row counts only when it is chosen and targets a position in this batch. One record
            // adds a Person for each such row, so its employee can succeed several positions, and
            // two chosen rows for the same position add the employee twice.
            successor.getDynamicObjectCollection("entryentity").stream()
                    .filter(row -> row.getBoolean("itemchoosed") && infoMap.containsKey(row.getLong("targetpos.id")))
                    .forEach(row -> infoMap.get(row.getLong("targetpos.id")).getSuccessors().add(new KeyPositionInfo.Person(
                            successor.getLong("employee.id"), successor.getLong("talentfile.id"),
                            successor.getString("employee.name"), "1", row.getString("ready.name"))));
        }
        // sucCount is the number of successor rows added, duplicates included.
        infos.forEach(info -> info.setSucCount(info.getSuccessors().size()));
    }

    private static List<Long> ids(DynamicObject[] targets, String field) {
        // Flattens the multi-select rows of all the given targets into distinct selected ids, in
        // first-seen order.
        return Arrays.stream(targets).flatMap(target -> target.getDynamicObjectCollection(field).stream())
                .map(row -> row.getLong("fbasedataid.id")).distinct().collect(Collectors.toList());
    }
}
