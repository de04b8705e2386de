/*
 * Checks the successor-candidate list: which rows it shows, the operations each row offers, the
 * bill-number link, and batch ignore and batch nominate. RECORDS is the shared seed that the other
 * candidate cases also load; it grants candidate and key-position rights on org 100 only, so
 * candidate 5304, whose target 5202 is in org 5001, stays hidden until a case reloads grant 5802
 * with org 0. Each case opens the list fresh and drives it with shell commands; status() reads
 * nominatestatus straight from the store.
 */
package kd.tdc.sucp.formplugin.web.candidate;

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
import host.ListView;
import host.Session;
import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;

class CandidateListTest {
    /**
     * Candidates 5301 and 5302 are pending (status 10), 5303 is ignored (30), and 5304 is on
     * target 5202 and linked to bill 5951; only employee 5502 has a service-length record.
     */
    static final String RECORDS = "{\"records\": {\"bos_user\": [{\"id\": 1}],"
            + "\"bos_org\": [{\"id\": 100, \"name\": \"总部\"}, {\"id\": 5001, \"name\": \"华南\"}],"
            + "\"hrpi_employee\": [{\"id\": 5501, \"empnumber\": \"E5501\", \"name\": \"林一\"}, {\"id\": 5502, \"empnumber\": \"E5502\", \"name\": \"何二\"},"
            + " {\"id\": 5503, \"empnumber\": \"E5503\", \"name\": \"高三\"}],"
            + "\"tlmg_talentfile\": [{\"id\": 5101, \"number\": \"E5501\", \"name\": \"林一\", \"org\": 100, \"employee\": 5501, \"datastatus\": \"1\"},"
            + " {\"id\": 5102, \"number\": \"E5502\", \"name\": \"何二\", \"org\": 100, \"employee\": 5502, \"datastatus\": \"1\"},"
            + " {\"id\": 5103, \"number\": \"E5503\", \"name\": \"高三\", \"org\": 100, \"employee\": 5503, \"datastatus\": \"1\"}],"
            + "\"hrpi_perserlen\": [{\"id\": 5601, \"employee\": 5502}],"
            + "\"sucp_sucptarget\": [{\"id\": 5201, \"name\": \"市场总监\", \"org\": 100, \"iscurrentversion\": true},"
            + " {\"id\": 5202, \"name\": \"华南区总经理\", \"org\": 5001, \"iscurrentversion\": true}],"
            + "\"sucp_candidate\": [{\"id\": 5301, \"name\": \"林一\", \"employee\": 5501, \"target\": 5201, \"ready\": 1, \"nominatestatus\": \"10\","
            + " \"recommandop\": \"业绩突出\"},"
            + " {\"id\": 5302, \"name\": \"何二\", \"employee\": 5502, \"target\": 5201, \"ready\": 2, \"nominatestatus\": \"10\"},"
            + " {\"id\": 5303, \"name\": \"林一\", \"employee\": 5501, \"target\": 5201, \"ready\": 3, \"nominatestatus\": \"30\"},"
            + " {\"id\": 5304, \"name\": \"何二\", \"employee\": 5502, \"target\": 5202, \"ready\": 1, \"nominatestatus\": \"10\","
            + " \"bill\": 5951, \"billno\": \"EB5951\"}],"
            + "\"sucp_echelonbill\": [{\"id\": 5951, \"billno\": \"EB5951\", \"candidate\": 5304}],"
            + "\"perm_grant\": [{\"id\": 5801, \"user\": 1, \"app\": \"sucp\", \"entity\": \"sucp_candidate\", \"permitem\": \"47150e89000000ac\", \"org\": 100},"
            + " {\"id\": 5802, \"user\": 1, \"app\": \"sucp\", \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\", \"org\": 100},"
            + " {\"id\": 5803, \"user\": 1, \"app\": \"250E313JJAPH\", \"entity\": \"tlmg_talentfile\", \"permitem\": \"47150e89000000ac\", \"org\": 0}]}}";

    private ListView list;

    @BeforeEach
    void open() {
        Session.reset();
        Store.get().loadJson(RECORDS);
        list = (ListView) run("list sucp_candidate");
    }

    static String status(long id) {
        return Store.get().find("sucp_candidate", id).getString("nominatestatus");
    }

    @Test
    void showsPermittedUnitsWithNominateAndIgnoreOnPendingRowsOnly() {
        // Only the three candidates on target 5201 are listed, because 5304's target sits in org
        // 5001, outside the key-position grant.
        assertEquals(List.of(5301L, 5302L, 5303L), list.rows().stream().map(r -> r.getLong("id")).toList());
        List<String> rows = list.effects().stream().filter(e -> e.startsWith("[row]")).toList();
        // Row effects come in list order: pending 5301 offers nominate and ignore, while 5303 at
        // status 30 offers nothing.
        assertTrue(rows.get(0).endsWith("operations=[nominate, ignore]"));
        assertTrue(rows.get(2).endsWith("operations=[]"));

        // Reloading grant 5802 with org 0 widens the key-position right, so after a refresh
        // candidate 5304 is listed as well.
        Store.get().loadJson("{\"records\": {\"perm_grant\": [{\"id\": 5802, \"user\": 1, \"app\": \"sucp\","
                + " \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\", \"org\": 0}]}}");
        run("op refresh");
        assertEquals(4, list.rows().size());
    }

    @Test
    void billNumberOpensTheLinkedBillReadOnly() {
        // The same widening is needed here because the linked bill belongs to the hidden candidate
        // 5304.
        Store.get().loadJson("{\"records\": {\"perm_grant\": [{\"id\": 5802, \"user\": 1, \"app\": \"sucp\","
                + " \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\", \"org\": 0}]}}");
        // The link opens sucp_echelonbill 5951 from candidate 5304's billno, in view status.
        FormView bill = run("link billno 5304");
        assertEquals("sucp_echelonbill", bill.meta().id);
        assertEquals("EB5951", bill.getModel().getValue("billno"));
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
    }

    @Test
    void batchIgnoreAsksFirstAndTakesPendingRowsOnly() {
        // Including 5303, which is not pending, blocks the whole batch with an error and asks no
        // confirm question.
        run("select 5301 5303");
        run("op batch_ignore");
        assertTrue(list.effects().contains("[error] 仅支持忽略待提名的继任候选人，请刷新页面。"));
        assertNull(list.confirmMessage());

        run("select 5301 5302");
        // With only pending rows nothing changes until the question is answered: no keeps status
        // 10, while repeating and answering yes moves both rows to 30 and refreshes the list.
        run("op batch_ignore");
        assertEquals("10", status(5301L));
        run("confirm no");
        assertEquals("10", status(5301L));
        run("op batch_ignore");
        run("confirm yes");
        assertEquals("30", status(5301L));
        assertEquals("30", status(5302L));
        assertTrue(list.effects().get(list.effects().size() - 1).startsWith("[op] refresh"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchNominateOpensWithThePendingRowsOnly() {
        // 5303 is dropped with a tip and the form still opens for the other two.
        run("select 5301 5302 5303");
        FormView form = run("op batch_nominate");
        assertTrue(list.effects().contains("[tip] 仅支持对待提名的继任候选人发起继任提名。"));
        assertEquals("sucp_addsuccessor", form.meta().id);
        // The ids reach the form as a Base64-serialized set under candidateList; elements are
        // compared as numbers so the check does not depend on their boxed type.
        Set<Object> ids = (Set<Object>) SerializationUtils.deSerializeFromBase64((String) form.getFormShowParameter().getCustomParam("candidateList"));
        assertEquals(Set.of(5301L, 5302L), ids.stream().map(id -> ((Number) id).longValue()).collect(Collectors.toSet()));

        run("close");
        // When no selected row is pending only an error shows and the focus stays on the list.
        run("select 5303");
        run("op batch_nominate");
        assertTrue(list.effects().contains("[error] 所选人员的提名状态已发生变更，请刷新页面。"));
        assertEquals(list, Session.get().focus());
    }
}
