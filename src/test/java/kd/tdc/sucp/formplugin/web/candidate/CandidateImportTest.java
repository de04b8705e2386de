/*
 * Checks the candidate import plugin and its person checks against seeded records. Setup loads the
 * shared list seed, this file's RECORDS, and then target 5201 again with position 5401 in its
 * mulpos, so that employee 5503, who holds 5401 through relation 5701, counts as an incumbent of
 * 5201. row() builds one import row as JSON; one case runs five rows through Import.run and reads
 * the row log and the store, the other runs single rows through CandidateImportFun.personVerify
 * via check().
 */
package kd.tdc.sucp.formplugin.web.candidate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Import;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;

class CandidateImportTest {
    private static final String RECORDS = "{\"records\": {"
            + "\"hr_position\": [{\"id\": 5401, \"name\": \"市场部经理\"}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 5701, \"employee\": 5503, \"position\": 5401}],"
            + "\"sucp_sucptarget\": [{\"id\": 5203, \"name\": \"品牌总监\", \"org\": 100, \"mulpos\": [5401]}],"
            + "\"sucp_candidate\": [{\"id\": 5305, \"employee\": 5503, \"target\": 5203, \"ready\": 1, \"nominatestatus\": \"10\"}],"
            + "\"perm_grant\": [{\"id\": 5801, \"user\": 1, \"app\": \"sucp\", \"entity\": \"sucp_candidate\", \"permitem\": \"47150e89000000ac\", \"org\": 0}],"
            + "\"sucp_echelonmember\": [{\"id\": 5901, \"employee\": 5502, \"sucptarget\": 5201, \"ready\": 3}]}}";

    @BeforeEach
    void records() {
        Session.reset();
        Store.get().loadJson(CandidateListTest.RECORDS);
        Store.get().loadJson(RECORDS);
        Store.get().loadJson("{\"records\": {\"sucp_sucptarget\": [{\"id\": 5201, \"name\": \"市场总监\", \"org\": 100, \"mulpos\": [5401]}]}}");
    }

    /**
     * Builds {"sucp_candidate": {...}} with cells in insertion order (the true flag makes the
     * fastjson object ordered); name becomes a zh_CN map, references become {"id": n} maps, and a
     * null target or ready leaves that key out instead of writing null.
     */
    private static String row(String number, String name, long org, Long target, Long ready) {
        JSONObject cells = new JSONObject(true);
        cells.put("number", number);
        cells.put("name", name == null ? null : Map.of("zh_CN", name));
        cells.put("org", Map.of("id", org));
        if (target != null) {
            cells.put("target", Map.of("id", target));
        }
        if (ready != null) {
            cells.put("ready", Map.of("id", ready));
        }
        return JSON.toJSONString(Map.of("sucp_candidate", cells));
    }

    @Test
    void importSavesTheGoodRowsAndLogsTheOthers() {
        // Rows 1 and 5 get an employee reference spliced in ahead of number by a string replace,
        // since row() has no employee cell; expected outcomes are: row 1 saves, row 2 has an
        // unknown number, row 3's employee 5501 is already candidate 5301 on 5201, row 4's
        // employee 5503 holds position 5401, row 5 lacks ready.
        String rows = "[" + String.join(",",
                row("E5502", "何二", 100, 5201L, 1L).replace("\"number\"", "\"employee\": {\"id\": 5502}, \"number\""),
                row("E9999", "无名", 100, 5201L, 1L),
                row("E5501", "林一", 100, 5201L, 1L),
                row("E5503", "高三", 100, 5201L, 2L),
                row("E5501", "林一", 100, 5201L, null).replace("\"number\"", "\"employee\": {\"id\": 5501}, \"number\"")) + "]";
        ImportLog log = Import.run("sucp_candidate", new CandidateImportPlugin(), JSON.parseArray(rows));

        // Log indexes are the 1-based positions of the rows in the input, and the saved row 1 has
        // no entry.
        assertEquals(List.of("2 该员工工号的人才档案不存在。", "3 候选人已存在，无需重复添加。", "4 已是对应关键岗位在任者，无需添加。",
                "5 ready 不能为空"),
                log.getRowLogs().stream().map(l -> l.getStartIndex() + " " + l.getMessage()).toList());
        // Seeded candidates end at id 5305, so higher ids are the ones this import created.
        List<DynamicObject> saved = Store.get().query("sucp_candidate").stream().filter(c -> c.getLong("id") > 5305L).toList();
        assertEquals(1, saved.size());
        assertEquals("E5502 5502 5201 1 10", saved.get(0).getString("number") + " " + saved.get(0).getLong("employee.id") + " "
                + saved.get(0).getLong("target.id") + " " + saved.get(0).getLong("ready.id") + " " + saved.get(0).getString("nominatestatus"));
    }

    /**
     * Builds the verification object from one row plus every talent file, adds the lookup maps the
     * check reads, and returns the error message, or null when the row passes; 5501 is given
     * existing candidate 5301, target 5201 lists 5501 and 5503 as holders, and 5502 has echelon
     * member 5901.
     */
    private static String check(String row, Set<Long> adminOrgs, Set<Long> departs) {
        CandidateImportFun.CandidateImportFunBO bo = new CandidateImportFun.CandidateImportFunBO(
                JSON.parseObject(row).getJSONObject("sucp_candidate"), Store.get().query("tlmg_talentfile").toArray(new DynamicObject[0]));
        bo.addOthParam("existAdminOrgSet", adminOrgs);
        bo.addOthParam("existCandidateMap", Map.of(5501L, Store.get().query("sucp_candidate").stream().filter(c -> c.getLong("id") == 5301L).toList()));
        bo.addOthParam("existTargetMap", Map.of(5201L, List.of(5501L, 5503L)));
        bo.addOthParam("existDepartIds", departs);
        bo.addOthParam("existSucMap", Map.of(5502L, Store.get().query("sucp_echelonmember")));
        return CandidateImportFun.personVerify().execute(bo).getErrorMsg();
    }

    @Test
    void personChecksStopAtTheFirstFailure() {
        // A missing name fails before any lookup; with org 5001 no talent file of number E5502 is
        // found, since all three files are in org 100.
        assertEquals("工号或姓名数据为空。", check(row("E5502", null, 100, 5201L, 3L), Set.of(), Set.of()));
        assertEquals("该人才管理组织下不存在此工号的人才档案。", check(row("E5502", "何二", 5001, 5201L, 3L), Set.of(), Set.of()));
        // Passing 202 in existAdminOrgSet makes the permission check fail for this file.
        assertEquals("您没有该员工的人才档案权限。", check(row("E5502", "何二", 100, 5201L, 3L), Set.of(202L), Set.of()));
        assertEquals("已是对应关键岗位继任者，无需重复添加。", check(row("E5502", "何二", 100, 5201L, 3L), Set.of(), Set.of()));
        // This case differs from the one before only in departs: with 5502 in it the resigned
        // message wins over the successor one, so the departure check runs first.
        assertEquals("该候选人已离职。", check(row("E5502", "何二", 100, 5201L, 3L), Set.of(), Set.of(5502L)));
        // without a key position or a readiness nothing more is checked
        assertNull(check(row("E5501", "林一", 100, null, 1L), Set.of(), Set.of()));
        // 5501 would otherwise match existCandidateMap and existTargetMap, so a null result shows
        // those checks are skipped when target or ready is missing.
        assertNull(check(row("E5501", "林一", 100, 5201L, null), Set.of(), Set.of()));
    }
}
