/*
 * Drives the successor echelon page and its pending-bill panel through scripted commands against
 * an in-memory record set, then checks stored records and the effect lines each view keeps. Every
 * test resets the session and reloads the same fixture in open, so saves made by one test never
 * reach another. The first three tests follow one panel through editing, removing and submitting
 * bills, the stale-count guard and a partly failing submit; the last two check the bill detail
 * form and the bill list with its org-scoped grants and terminate confirmation.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.ListView;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class EchelonUnSubmitTest {
    /**
     * Bills 31, 32 and 33 are the open ones for target 11: 31 is a type 3 removal, 32 a type 2
     * readiness change at status G, and 33 a type 1 nomination linked to candidate 41. Bill 34 is
     * already at F and bill 35 belongs to target 12, so neither counts on target 11's page. User 2
     * is granted only org 300, which owns target 12.
     */
    private static final String RECORDS = "{\"user\": 1, \"records\": {"
            + "\"bos_user\": [{\"id\": 1, \"name\": \"管理员\"}, {\"id\": 2, \"name\": \"人事专员\"}],"
            + "\"bos_org\": [{\"id\": 100, \"name\": \"总部\"}, {\"id\": 300, \"name\": \"分部\"}],"
            + "\"hrpi_employee\": [{\"id\": 51, \"name\": \"陈一\"}, {\"id\": 52, \"name\": \"周二\"}, {\"id\": 57, \"name\": \"冯七\"}],"
            + "\"sucp_sucptarget\": [{\"id\": 11, \"name\": \"销售总监\", \"org\": 100, \"enable\": \"1\", \"iscurrentversion\": true},"
            + " {\"id\": 12, \"name\": \"分部总监\", \"org\": 300, \"enable\": \"1\", \"iscurrentversion\": true}],"
            + "\"sucp_echelonmember\": [{\"id\": 21, \"sucptarget\": 11, \"employee\": 51, \"ready\": 1},"
            + " {\"id\": 22, \"sucptarget\": 11, \"employee\": 52, \"ready\": 2}],"
            + "\"sucp_candidate\": [{\"id\": 41, \"employee\": 57, \"bill\": 33, \"billno\": \"EB3\"}],"
            + "\"sucp_echelonbill\": [{\"id\": 31, \"type\": \"3\", \"billstatus\": \"A\", \"target\": 11, \"employee\": 51, \"echelon\": 21,"
            + " \"fromready\": 1, \"desc\": \"移出继任梯队\", \"creator\": 1, \"createtime\": \"2025-04-01\"},"
            + " {\"id\": 32, \"type\": \"2\", \"billstatus\": \"G\", \"target\": 11, \"employee\": 52, \"echelon\": 22,"
            + " \"fromready\": 2, \"toready\": 1, \"desc\": \"调整准备度至随时就绪\", \"creator\": 1, \"createtime\": \"2025-04-02\"},"
            + " {\"id\": 33, \"type\": \"1\", \"billstatus\": \"A\", \"target\": 11, \"employee\": 57, \"toready\": 3, \"candidate\": 41,"
            + " \"desc\": \"提名至3-5年就绪\", \"creator\": 1, \"createtime\": \"2025-04-03\"},"
            + " {\"id\": 34, \"type\": \"1\", \"billstatus\": \"F\", \"target\": 11, \"employee\": 57, \"toready\": 2},"
            + " {\"id\": 35, \"type\": \"1\", \"billstatus\": \"D\", \"target\": 12, \"employee\": 57, \"toready\": 2}],"
            + "\"perm_grant\": [{\"id\": 91, \"user\": 1, \"app\": \"sucp\", \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\", \"org\": 0},"
            + " {\"id\": 92, \"user\": 2, \"app\": \"sucp\", \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\", \"org\": 300}]}}";

    @BeforeEach
    void open() {
        // Resetting before loading gives every test the same starting session and records, which
        // matters because the tests save changes to bills and members.
        Session.reset();
        Store.get().loadJson(RECORDS);
    }

    @Test
    void thePanelEditsRemovesAndSubmitsThePendingBills() {
        FormView page = run("open sucp_echelon target=11");
        // The count is 3 because bills 31, 32 and 33 are open for target 11, while bill 34 (status
        // F) and bill 35 (target 12) are left out.
        assertTrue(page.effects().contains("[text] unsubmitcount = 3"));
        FormView panel = run("click unsubmit");
        // Panel rows are indexed from 0 in the order of bills 31, 32 and 33, so row 1 is bill 32
        // and shows its own description text.
        assertTrue(panel.effects().contains("[data] entryentity#1 {\"desclabel\":{\"text\":\"调整准备度至随时就绪\"}}"));
        assertEquals("[陈一, 周二, 冯七]", names(panel));

        // Row 1 is bill 32; in its edit form, clearing toready must block the save with the
        // required-field tip until a readiness is picked again.
        run("row entryentity 1");
        run("op edit");
        run("set toready null");
        assertTrue(run("click save").effects().contains("[tip] 未填写必录字段。"));
        // Picking readiness 3 and saving rewrites both toready and the generated desc of bill 32,
        // and the open panel row is refreshed with the new text.
        run("f7 toready");
        run("pick 3");
        run("click save");
        assertEquals("3 调整准备度至3-5年就绪", Store.get().find("sucp_echelonbill", 32L).getLong("toready") + " "
                + Store.get().find("sucp_echelonbill", 32L).getString("desc"));
        assertTrue(panel.effects().contains("[data] entryentity#1 {\"desclabel\":{\"text\":\"调整准备度至3-5年就绪\"}}"));

        // The row and op commands that follow must act on the panel, so it is brought back into
        // view by its page id after the edit form.
        run("view " + panel.getPageId());
        // Row 2 is bill 33, the nomination; removing it deletes the bill and sets candidate 41's
        // bill link to 0 rather than leaving the old id behind.
        run("row entryentity 2");
        run("op remove");
        assertNull(Store.get().find("sucp_echelonbill", 33L));
        assertEquals(0L, Store.get().find("sucp_candidate", 41L).getLong("bill"));
        assertEquals("[陈一, 周二]", names(panel));

        // Submitting the two remaining bills moves both to status B; bill 31 is a removal, so
        // member 21 is deleted, and the panel closes.
        run("op submitall");
        assertTrue(page.effects().contains("[success] 全部提交成功。"));
        // Earlier count values stay in the effect list, so reduce keeps only the most recent
        // unsubmitcount line, which must read 0.
        assertEquals("[text] unsubmitcount = 0", page.effects().stream().filter(l -> l.startsWith("[text] unsubmitcount"))
                .reduce((a, b) -> b).orElseThrow());
        assertTrue(panel.isClosed());
        assertEquals("B B", Store.get().find("sucp_echelonbill", 31L).getString("billstatus") + " "
                + Store.get().find("sucp_echelonbill", 32L).getString("billstatus"));
        assertNull(Store.get().find("sucp_echelonmember", 21L));
    }

    @Test
    void whenTheCountChangedMeanwhileThePanelWarnsAndClosesWithoutActing() {
        FormView page = run("open sucp_echelon target=11");
        FormView panel = run("click unsubmit");
        // Bill 33 is saved as submitted outside the panel, so the panel's count of 3 no longer
        // matches the store.
        DynamicObject elsewhere = Store.get().find("sucp_echelonbill", 33L);
        elsewhere.set("billstatus", "B");
        Store.get().save(elsewhere);
        run("row entryentity 0");
        // The remove on bill 31 must be refused: the page shows the data-changed tip, the panel
        // closes, and bill 31 stays at status A.
        run("op remove");
        assertTrue(page.effects().contains("[tip] 待提交单据数据状态发生变化，请重新进入。"));
        assertTrue(panel.isClosed());
        assertEquals("A", Store.get().find("sucp_echelonbill", 31L).getString("billstatus"));
    }

    @Test
    void submitAllSubmitsTheBillsThatPassAndReportsTheOthers() {
        FormView page = run("open sucp_echelon target=11");
        run("click unsubmit");
        // Storing employee 57 as a member of target 11 makes bill 33's nomination fail at submit,
        // while bills 31 and 32 still pass.
        DynamicObject member = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("sucp_echelonmember");
        member.set("sucptarget", 11L);
        member.set("employee", 57L);
        member.set("ready", 3L);
        Store.get().save(member);
        run("op submitall");
        // A partial failure opens an operation result view that reports 3 bills with 2 passed and
        // 1 failed, plus one error line naming the employee already in the echelon.
        FormView result = Session.get().views().stream().filter(v -> v.meta().id.equals("bos_operationresult")).findFirst().orElseThrow();
        assertTrue(result.effects().contains("[data] 提交: 共3条数据，提交成功2条，失败1条。"));
        assertTrue(result.effects().contains("[error] 冯七已在该关键岗位的继任梯队中。"));
        assertEquals("B B A", Store.get().find("sucp_echelonbill", 31L).getString("billstatus") + " "
                + Store.get().find("sucp_echelonbill", 32L).getString("billstatus") + " "
                + Store.get().find("sucp_echelonbill", 33L).getString("billstatus"));
        // The count drops to 1, the failed bill left unsubmitted.
        assertTrue(page.effects().contains("[text] unsubmitcount = 1"));
    }

    @Test
    void theBillDetailShowsOnlyThePanelOfItsTypeAndItsStatus() {
        // Bill 32 is type 2, so the adjustment panel shows and the add panel hides; its target 11
        // sits in a disabled field, status G gives the resubmit label in warning style, and a
        // successor head view opens alongside.
        FormView bill = run("open sucp_echelonbill pk=32");
        assertEquals(Boolean.TRUE, bill.isVisible("adjustbaseinfo"));
        assertEquals(Boolean.FALSE, bill.isVisible("addbaseinfo"));
        assertEquals(Boolean.FALSE, bill.isEnabled("showadjusttarget"));
        assertEquals(11L, bill.getModel().getDataEntity().getLong("showadjusttarget"));
        assertTrue(bill.effects().contains("[text] statuslabelflexpanelap = 待重新提交 (warning)"));
        assertTrue(Session.get().views().stream().anyMatch(v -> v.meta().id.equals("sucp_successorhead")));
    }

    @Test
    void theListShowsOpenBillsOfPermittedUnitsAndAsksBeforeTerminating() {
        // User 1 sees bills 31, 32, 33 and 35 from both orgs, while bill 34, already at F, is not
        // listed.
        ListView list = (ListView) run("list sucp_echelonbill");
        assertEquals("[31, 32, 33, 35]", ids(list));
        run("select 31");
        run("op terminate");
        // Answering no leaves bill 31 at A; answering yes terminates it to F and removes it from
        // the list.
        run("confirm no");
        assertEquals("A", Store.get().find("sucp_echelonbill", 31L).getString("billstatus"));
        run("op terminate");
        run("confirm yes");
        assertEquals("F", Store.get().find("sucp_echelonbill", 31L).getString("billstatus"));
        assertEquals("[32, 33, 35]", ids(list));
        // After the list refresh, terminate still raises a confirmation prompt before acting.
        run("op terminate");
        assertTrue(list.confirmMessage() != null);

        // User 2, granted only org 300, sees just bill 35 of target 12, and the target name F7
        // offers only target 12.
        run("user 2");
        ListView other = (ListView) run("list sucp_echelonbill");
        assertEquals("[35]", ids(other));
        run("f7 target.name");
        assertTrue(other.effects().contains("[f7] target.name: 12 (分部总监)"));
    }

    /**
     * Employee names of the panel rows in row order, rendered with List.toString so one string
     * compare checks both content and order.
     */
    private static String names(FormView panel) {
        return panel.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("name")).collect(Collectors.toList()).toString();
    }

    /**
     * Ids of the rows the list currently shows, in display order.
     */
    private static String ids(ListView list) {
        return list.rows().stream().map(r -> String.valueOf(r.getLong("id"))).collect(Collectors.toList()).toString();
    }
}
