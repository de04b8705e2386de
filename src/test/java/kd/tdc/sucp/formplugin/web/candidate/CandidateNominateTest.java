/*
 * Checks nominating candidates from the list: the single nominate form, updating a bill a
 * candidate already has, and the batch form with its skip-and-confirm step. Setup loads the shared
 * candidate seed plus BILLS, so bill 5951 and the saved bill 5952 exist before every case. Results
 * are read straight from the store through candidate() and bills().
 */
package kd.tdc.sucp.formplugin.web.candidate;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class CandidateNominateTest {
    /** A saved (not yet submitted) nominate bill of 何二 (5502) on key position 5201. */
    private static final String BILLS = "{\"records\": {\"sucp_echelonbill\": ["
            + "{\"id\": 5952, \"billno\": \"EB5952\", \"type\": \"1\", \"billstatus\": \"A\", \"target\": 5201, \"employee\": 5502,"
            + " \"toready\": 2, \"fromready\": 2, \"candidate\": 5302, \"nominateop\": \"旧意见\"}]}}";

    private FormView list;

    @BeforeEach
    void open() {
        Session.reset();
        Store.get().loadJson(CandidateListTest.RECORDS);
        Store.get().loadJson(BILLS);
        list = run("list sucp_candidate");
    }

    private static DynamicObject candidate(long id) {
        return Store.get().find("sucp_candidate", id);
    }

    private static List<DynamicObject> bills() {
        return Store.get().query("sucp_echelonbill");
    }

    @Test
    void singleNominatePrefillsFromTheCandidateAndSubmitsItsBill() {
        run("select 5301");
        // The single form is prefilled from candidate 5301: type 1, target 5201, a generated
        // description of the person and ready level, the candidate id, and recommend taken from
        // recommandop.
        FormView single = run("op nominate");
        assertEquals("sucp_singlesuccessor", single.meta().id);
        assertEquals("1 5201 林一被提名至随时就绪 5301", single.getModel().getValue("type") + " "
                + ((DynamicObject) single.getModel().getValue("target")).getLong("id") + " "
                + single.getModel().getValue("adddetail") + " " + single.getModel().getValue("candidateid"));
        assertEquals("业绩突出", single.getModel().getValue("recommend"));
        run("set result 接班人选");
        // Submitting stores a bill in status B for employee 5501 on 5201 at level 1, writes its id
        // and billno back onto the candidate, moves the candidate to 20 and adds an echelon member
        // for 5501.
        run("op submit_op");

        DynamicObject bill = Store.get().query("sucp_echelonbill", new QFilter("candidate", "=", 5301L)).get(0);
        assertEquals("B 1 5501 5201 1 业绩突出 接班人选", bill.getString("billstatus") + " " + bill.getString("type") + " "
                + bill.getLong("employee.id") + " " + bill.getLong("target.id") + " " + bill.getLong("toready.id") + " "
                + bill.getString("nominateop") + " " + bill.getString("nominateresult"));
        assertEquals(bill.getLong("id") + " " + bill.getString("billno") + " 20", candidate(5301L).getLong("bill") + " "
                + candidate(5301L).getString("billno") + " " + candidate(5301L).getString("nominatestatus"));
        assertEquals(1, Store.get().query("sucp_echelonmember", new QFilter("employee", "=", 5501L)).size());
        assertTrue(single.isClosed());
        assertTrue(list.effects().contains("[success] 已为1位继任候选人发起继任提名。"));
    }

    @Test
    void aCandidateWithASavedBillHasThatBillUpdatedAndSubmitted() {
        // Linking 5302 to the saved bill 5952 before nominating makes the submit update that bill
        // rather than create one.
        DynamicObject linked = candidate(5302L);
        linked.set("bill", 5952L);
        Store.get().save(linked);
        run("select 5302");
        run("op nominate");
        run("set recommend 可培养");
        run("set result 继续培养");
        run("op submit_op");

        // Still only bills 5951 and 5952 exist, so no new bill was made.
        assertEquals(List.of(5951L, 5952L), bills().stream().map(b -> b.getLong("id")).toList());
        DynamicObject bill = Store.get().find("sucp_echelonbill", 5952L);
        assertEquals("5952 B 可培养 继续培养", bill.getLong("id") + " " + bill.getString("billstatus") + " "
                + bill.getString("nominateop") + " " + bill.getString("nominateresult"));
        assertEquals("20", candidate(5302L).getString("nominatestatus"));
    }

    @Test
    void batchNominateSkipsTheRowsThatFailOnlyAfterConfirming() {
        run("select 5301 5302");
        FormView add = run("op batch_nominate");
        // Both pending candidates become rows, and row 0 takes its opinion from 5301's
        // recommandop.
        assertEquals(2, add.getModel().getEntryRowCount("entryentity"));
        assertEquals("业绩突出", add.getModel().getValue("opinion", 0));
        run("set result#0 接班人选");
        run("set result#1 继续培养");

        // 何二 (5302) already has an open bill on this key position, so his new bill fails
        FormView confirm = run("op submit_op");
        assertEquals("tdcs_batchconfirm", confirm.meta().id);
        // Only the row of 5301 passes, so the confirm page counts one fitting row and no bill is
        // stored yet.
        assertEquals("符合条件，可提交：1", confirm.getModel().getValue("fit"));
        assertEquals(2, bills().size());
        // Closing instead of confirming clears the failed-row cache and still stores nothing.
        run("close");
        assertNull(add.getPageCache().get("failpkid"));
        assertEquals(2, bills().size());

        // Answering btnok stores one new bill, for 5301, which moves to 20; 5302 stays at 10 with
        // no bill link.
        run("op submit_op");
        run("op btnok");
        assertEquals(3, bills().size());
        assertEquals("20 10", candidate(5301L).getString("nominatestatus") + " " + candidate(5302L).getString("nominatestatus"));
        assertEquals(0L, candidate(5302L).getLong("bill"));
        assertTrue(add.isClosed());
    }
}
