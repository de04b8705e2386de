/*
 * Checks the operations on a key position's succession echelon: adding successors, skipping rows
 * that fail, refusing a duplicate employee, adjusting readiness, removing a member, and adding
 * from a talent pool. Each case loads RECORDS and opens sucp_echelon for target 11, then column()
 * focuses the entry view of one readiness level before running an operation, and bills() reduces
 * bills of one type to a sorted summary. Target 11 starts with members 51 at level 1 and 52 at
 * level 2 and an open type 1 bill for employee 57, which is what makes 57's rows fail.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Session;
import host.Store;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.portal.util.SerializationUtils;

class EchelonBillTest {
    /**
     * Employee 56 has two talent files, 66 and 68, for the duplicate case; employee 52 has
     * successor record 81 listing target 11 at level 2; only member 21 links a talent file.
     */
    private static final String RECORDS = "{\"user\": 1, \"records\": {"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"管理员\"}],"
            + "\"bos_org\": [{\"id\": 100, \"name\": \"总部\"}],"
            + "\"hrpi_employee\": [{\"id\": 51, \"name\": \"陈一\"}, {\"id\": 52, \"name\": \"周二\"}, {\"id\": 55, \"name\": \"孙五\"},"
            + " {\"id\": 56, \"name\": \"钱六\"}, {\"id\": 57, \"name\": \"冯七\"}],"
            + "\"tlmg_talentfile\": [{\"id\": 65, \"name\": \"孙五\", \"org\": 100, \"employee\": 55},"
            + " {\"id\": 66, \"name\": \"钱六\", \"org\": 100, \"employee\": 56}, {\"id\": 68, \"name\": \"钱六B\", \"org\": 100, \"employee\": 56},"
            + " {\"id\": 67, \"name\": \"冯七\", \"org\": 100, \"employee\": 57}, {\"id\": 61, \"name\": \"陈一\", \"org\": 100, \"employee\": 51}],"
            + "\"sucp_sucptarget\": [{\"id\": 11, \"name\": \"销售总监\", \"org\": 100, \"enable\": \"1\"}],"
            + "\"sucp_echelonmember\": [{\"id\": 21, \"sucptarget\": 11, \"employee\": 51, \"talentfile\": 61, \"ready\": 1},"
            + " {\"id\": 22, \"sucptarget\": 11, \"employee\": 52, \"ready\": 2}],"
            + "\"sucp_successor\": [{\"id\": 81, \"employee\": 52, \"successorstatus\": \"10\","
            + " \"entryentity\": [{\"targetpos\": 11, \"ready\": 2, \"itemchoosed\": \"1\"}]}],"
            + "\"sucp_echelonbill\": [{\"id\": 31, \"type\": \"1\", \"billstatus\": \"A\", \"target\": 11, \"employee\": 57, \"toready\": 2}],"
            + "\"perm_grant\": [{\"id\": 91, \"user\": 1, \"app\": \"sucp\", \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\", \"org\": 0},"
            + " {\"id\": 92, \"user\": 1, \"app\": \"sucp\", \"entity\": \"sucp_echelon\", \"permitem\": \"47SUAIFKGUYI\", \"org\": 0},"
            + " {\"id\": 93, \"user\": 1, \"app\": \"250E313JJAPH\", \"entity\": \"tlmg_talentfile\", \"permitem\": \"47150e89000000ac\", \"org\": 0}]}}";

    private FormView page;

    @BeforeEach
    void open() {
        Session.reset();
        Store.get().loadJson(RECORDS);
        page = run("open sucp_echelon target=11");
    }

    @Test
    void twoAddedSuccessorsAreNominatedSubmittedAndJoinTheEchelon() {
        // Column 3 is level 3, so both picked files are added at that level.
        column(3);
        run("op add");
        run("op batchadd");
        run("pick 65,66");
        run("op submit");

        // Sorted by name: the existing bill stays A at level 2, and the two new bills are
        // submitted, status B, at level 3.
        assertEquals("[冯七 A 2, 孙五 B 3, 钱六 B 3]", bills("1"));
        assertTrue(page.effects().contains("[success] 操作成功。"));
        List<DynamicObject> members = Store.get().query("sucp_echelonmember");
        // The new member for employee 55 keeps level 3 and talent file 65, and its bill points
        // back to it through echelon.
        DynamicObject sun = members.stream().filter(m -> m.getLong("employee") == 55L).findFirst().orElseThrow();
        assertEquals(3L, sun.getLong("ready"));
        assertEquals(65L, sun.getLong("talentfile"));
        assertEquals(sun.getLong("id"), Store.get().query("sucp_echelonbill").stream()
                .filter(b -> b.getLong("employee") == 55L).findFirst().orElseThrow().getLong("echelon"));
        // The member links a successor record in status 10 whose first entry is target 11 at level
        // 3.
        DynamicObject successor = Store.get().find("sucp_successor", sun.getLong("successor"));
        assertEquals("10 11 3", successor.getString("successorstatus") + " " + successor.getDynamicObjectCollection("entryentity")
                .get(0).getLong("targetpos") + " " + successor.getDynamicObjectCollection("entryentity").get(0).getLong("ready"));
        // One history record per added member, and succount equals the member count of four after
        // the add.
        assertEquals(2, Store.get().query("sucp_echelonhis").size());
        assertEquals(members.size(), Store.get().find("sucp_sucptarget", 11L).getInt("succount"));
    }

    @Test
    void aRowWithAnOpenBillIsSkippedOnceTheConfirmPageIsAnsweredYes() {
        column(3);
        run("op add");
        run("op batchadd");
        // File 67 belongs to employee 57, who has open bill 31, so one of two rows fails and
        // saving opens the confirm page.
        run("pick 65,67");
        FormView confirm = run("op save");
        assertEquals("共存在2个候选人，其中： 符合条件，可保存：1 不符合条件，将为你跳过：1", confirm.getModel().getValue("allnum") + " "
                + confirm.getModel().getValue("fit") + " " + confirm.getModel().getValue("nofit"));
        assertTrue(confirm.getModel().getValue("sheet").toString().contains("冯七存在未完结的梯队单据，请先完成后再进行操作。"));
        // Nothing is stored while the confirm page is unanswered.
        assertEquals("[冯七 A 2]", bills("1"));

        // Answering yes saves the passing row as a bill in status A and, being a save rather than
        // a submit, adds no member.
        run("op btnok");
        assertEquals("[冯七 A 2, 孙五 A 3]", bills("1"));
        assertEquals(2, Store.get().query("sucp_echelonmember").size());
    }

    @Test
    void whenEveryRowFailsNothingIsStoredAndTheReasonsAreShown() {
        column(2);
        FormView add = run("op add");
        run("op batchadd");
        // With the only row failing, the reason shows as an error on the add form and no confirm
        // page opens.
        run("pick 67");
        run("op submit");
        assertTrue(add.effects().contains("[error] 冯七存在未完结的梯队单据，请先完成后再进行操作。"));
        assertEquals("[冯七 A 2]", bills("1"));
    }

    @Test
    void theSameEmployeeTwiceIsRefused() {
        column(2);
        run("op add");
        run("op batchadd");
        // Files 66 and 68 belong to the same employee 56, so the whole save is refused and no bill
        // is stored.
        run("pick 66,68");
        run("op save");
        assertTrue(page.effects().contains("[error] 钱六不能重复添加至同一关键岗位的继任梯队。"));
        assertEquals("[冯七 A 2]", bills("1"));
    }

    @Test
    void theTalentFileLookupLeavesOutTheEchelonsEmployees() {
        column(2);
        FormView add = run("op add");
        run("op batchadd");
        // The lookup lists the files of employees 55, 56 and 57 in seed order and leaves out file
        // 61, whose employee 51 is already a member of target 11.
        assertEquals("[f7] talentfilebasedata: 65 (孙五), 66 (钱六), 68 (钱六B), 67 (冯七)",
                add.effects().stream().filter(line -> line.startsWith("[f7]")).findFirst().orElseThrow());
    }

    @Test
    void anAdjustmentIsSavedFromTheMembersLevelToTheNewOne() {
        column(2);
        // Level 2 holds only member 22, employee 52, so row 0 is that member.
        run("row entryentity 0");
        FormView adjust = run("op edit");
        // Saving before a target level is filled is refused with a tip.
        run("op save");
        assertTrue(page.effects().contains("[tip] 未填写必录字段。"));
        run("f7 toready");
        // The lookup leaves out level 2, the member's current level.
        assertEquals("[f7] toready: 1 (随时就绪), 3 (3-5年就绪)",
                adjust.effects().stream().filter(line -> line.startsWith("[f7]")).findFirst().orElseThrow());
        run("pick 1");
        run("op save");
        // The adjustment is a type 2 bill saved in status A, from level 2 to 1, on member 22, with
        // a generated description; unsubmitcount becomes 2, this bill plus bill 31.
        DynamicObject bill = Store.get().query("sucp_echelonbill").stream().filter(b -> "2".equals(b.getString("type"))).findFirst().orElseThrow();
        assertEquals("A 2 1 22 调整准备度至随时就绪", bill.getString("billstatus") + " " + bill.getLong("fromready") + " "
                + bill.getLong("toready") + " " + bill.getLong("echelon") + " " + bill.getString("desc"));
        assertTrue(page.effects().contains("[success] 已为您暂存单据，请进入待提交候选人操作提交。"));
        assertTrue(page.effects().contains("[text] unsubmitcount = 2"));
    }

    @Test
    void aSubmittedRemovalTakesTheMemberOutAndEndsTheSuccessorsTarget() {
        column(2);
        run("row entryentity 0");
        // Removing member 22 needs a remove type; after picking 2 and submitting, the member is
        // deleted, successor 81 moves to status 20 and its target entry is unchosen.
        FormView remove = run("op delete");
        run("op submit");
        assertTrue(page.effects().contains("[tip] 未填写必录字段。"));
        run("f7 removetype");
        assertEquals("[f7] removetype: 1 (调动), 2 (淘汰)",
                remove.effects().stream().filter(line -> line.startsWith("[f7]")).findFirst().orElseThrow());
        run("pick 2");
        run("op submit");
        assertNull(Store.get().find("sucp_echelonmember", 22L));
        DynamicObject successor = Store.get().find("sucp_successor", 81L);
        assertEquals("20 0", successor.getString("successorstatus") + " "
                + successor.getDynamicObjectCollection("entryentity").get(0).getString("itemchoosed"));
        assertEquals("3 2", Store.get().query("sucp_echelonbill").stream().filter(b -> "3".equals(b.getString("type")))
                .map(b -> b.getString("type") + " " + b.getLong("removetype")).findFirst().orElseThrow());
    }

    @Test
    void fromATalentPoolTheGridHoldsThePassedFilesAndEachRowPicksItsTarget() {
        // A talent-pool source passes file ids as a Base64-serialized HashSet under talentFileIds;
        // names are sorted before comparing so the check does not depend on row order.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("sucp_addechelon");
        parameter.setCustomParam("source", "talentpool");
        parameter.setCustomParam("talentFileIds", SerializationUtils.serializeToBase64(new java.util.HashSet<>(Set.of(65L, 66L))));
        FormView add = Session.get().open(parameter);
        assertEquals("[孙五, 钱六]", add.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("name"))
                .sorted().collect(Collectors.toList()).toString());
        run("set target#0 11");
        run("set readylevel#0 2");
        // Row 0 is marked as not a candidate, and its target reads back as id 11.
        assertEquals("0", add.getModel().getValue("iscandidate", 0));
        assertEquals(11L, add.getModel().getEntryRowEntity("entryentity", 0).getLong("target"));
    }

    /** The echelon page's column of a readiness level (1-based), as the user would click into it. */
    private static void column(int ready) {
        // Entry views are taken in the order the session lists them, with the nth read as level n;
        // ready 0 gives index -1 and get throws.
        FormView column = Session.get().views().stream().filter(v -> v.meta().id.equals("sucp_echelon_entry")).collect(Collectors.toList()).get(ready - 1);
        run("view " + column.getPageId());
    }

    /** Bills of a type: employee, status and target level, by employee name. */
    private static String bills(String type) {
        // Sorting the formatted strings makes the summary independent of store order.
        return Store.get().query("sucp_echelonbill").stream().filter(b -> type.equals(b.getString("type")))
                .map(b -> b.getString("employee.name") + " " + b.getString("billstatus") + " " + b.getLong("toready"))
                .sorted().collect(Collectors.toList()).toString();
    }
}
