/*
 * Opens key position list and history forms directly through ListShowParameter and checks rows,
 * links and operations against a small version fixture. The list helper builds the show parameter,
 * and last returns the final view in the session, which the tests treat as the one an operation
 * just opened. Current versions 101 and 102 each have older versions sharing their boid; the tests
 * cover ordering by modify time, reuse of an open echelon tab, a link to a deleted row, the batch
 * bar and batch-new target form by enabled successor types, and the one-row rule of the history
 * operation.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.ListView;
import host.Session;
import host.Store;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;

class KeyPositionListTest {
    /**
     * Records 101 and 102 are current, 201 and 202 are older versions of 101, 203 is an older
     * version of 102, and 102 has the later modify time.
     */
    static final String RECORDS = "{\"org\": 7, \"records\": {\"sucp_sucptarget\": ["
            + "{\"id\": 101, \"name\": \"A\", \"iscurrentversion\": true, \"boid\": 101, \"hisversion\": \"3\", \"modifytime\": \"2024-05-01\"},"
            + "{\"id\": 102, \"name\": \"B\", \"iscurrentversion\": true, \"boid\": 102, \"hisversion\": \"1\", \"modifytime\": \"2024-06-01\"},"
            + "{\"id\": 201, \"name\": \"A1\", \"iscurrentversion\": false, \"boid\": 101, \"hisversion\": \"1\"},"
            + "{\"id\": 202, \"name\": \"A2\", \"iscurrentversion\": false, \"boid\": 101, \"hisversion\": \"2\"},"
            + "{\"id\": 203, \"name\": \"B0\", \"iscurrentversion\": false, \"boid\": 102, \"hisversion\": \"0\"}]}}";

    @BeforeEach
    void records() {
        Session.reset();
        Store.get().loadJson(RECORDS);
    }

    /**
     * A null param opens the list with no custom parameter.
     */
    static ListView list(String formId, String param, Object value) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        if (param != null) {
            parameter.setCustomParam(param, value);
        }
        return (ListView) FormView.open(parameter, null);
    }

    /**
     * Takes the final view of the session's list, used here as the most recently opened one.
     */
    static FormView last() {
        List<FormView> views = Session.get().views();
        return views.get(views.size() - 1);
    }

    /**
     * Enables the given successor types among ids 1 to 3 and disables the others, saving each one.
     */
    private static void enableTypes(long... ids) {
        for (long id = 1; id <= 3; id++) {
            DynamicObject type = Store.get().find("sucp_successortype", id);
            // Copied to a final local because the lambda cannot capture the changing loop
            // variable.
            final long current = id;
            type.set("enable", java.util.Arrays.stream(ids).anyMatch(i -> i == current) ? "1" : "0");
            Store.get().save(type);
        }
    }

    @Test
    void showsCurrentVersionsNewestModifiedFirstAndReusesTheEchelonTab() {
        ListView list = list("sucp_sucptarget", null, null);
        // Only current versions are listed, 102 first as the more recently modified.
        assertEquals(List.of(102L, 101L), list.rows().stream().map(r -> r.getLong("id")).toList());

        // Linking succount opens the echelon page with target 101; a second link opens no new view
        // and activates the existing one instead.
        list.link("succount", 101L);
        FormView echelon = Session.get().views().stream().filter(v -> v.meta().id.equals("sucp_echelon")).findFirst().orElseThrow();
        assertEquals(101L, echelon.getFormShowParameter().getCustomParam("target"));
        int open = Session.get().views().size();
        list.link("succount", 101L);
        assertEquals(open, Session.get().views().size());
        assertTrue(echelon.effects().contains("[activate] sucp_echelon " + echelon.getPageId()));
    }

    @Test
    void aDeletedRowIsNotOpened() {
        ListView list = list("sucp_sucptarget", null, null);
        // The row is deleted after the list loaded, so the link gives the missing-data tip and
        // opens nothing.
        Store.get().delete("sucp_sucptarget", 101L);
        list.link("succount", 101L);
        assertTrue(list.effects().contains("[tip] 数据已不存在，请刷新页面。"));
        assertEquals(list, last());
    }

    @Test
    void batchBarHidesWithoutUsableSuccessorTypes() {
        // With the default types the bar item's visibility is never set (null); with only type 3
        // enabled it is hidden.
        assertNull(list("sucp_sucptarget", null, null).isVisible("baritemap1"));
        enableTypes(3L);
        assertFalse(list("sucp_sucptarget", null, null).isVisible("baritemap1"));
    }

    @Test
    void batchNewOpensTheFormOfTheConfiguredTypes() {
        ListView list = list("sucp_sucptarget", null, null);
        // Default types open the batch create chooser with the list's org 7; types 1 and 3 open
        // the position dialog directly with ischoose 0; type 3 alone still opens it and also shows
        // the preset-successor-types tip.
        list.invokeOperation("batchnew");
        assertEquals("sucp_batchcreatekeypos", last().meta().id);
        assertEquals("7", last().getFormShowParameter().getCustomParam("SELECT_ORG_ID"));

        enableTypes(1L, 3L);
        list.invokeOperation("batchnew");
        assertEquals("sucp_batchaddpos", last().meta().id);
        assertEquals("0", last().getFormShowParameter().getCustomParam("ischoose"));

        enableTypes(3L);
        list.invokeOperation("batchnew");
        assertEquals("sucp_batchaddpos", last().meta().id);
        assertTrue(list.effects().contains("[tip] 请先预置继任类型，再维护关键岗位。"));
    }

    @Test
    void historyNeedsExactlyOneRow() {
        ListView list = list("sucp_sucptarget", null, null);
        // Two selected rows give the single-row tip and open nothing.
        list.select(101L, 102L);
        list.invokeOperation("hisversioninfo");
        assertTrue(list.effects().contains("[tip] 请只选择一条数据。"));
        assertEquals(list, last());

        list.select(101L);
        list.invokeOperation("hisversioninfo");
        assertEquals("sucp_sucptarget_his", last().meta().id);
        assertEquals(101L, last().getFormShowParameter().getCustomParam("posId"));
    }

    @Test
    void historyListsTheOlderVersionsOfOneKeyPositionReadOnly() {
        // posId limits the history list to the non-current versions of 101, highest hisversion
        // first, with hisversion as the first column.
        ListView history = list("sucp_sucptarget_his", "posId", 101L);
        assertEquals(List.of(202L, 201L), history.rows().stream().map(r -> r.getLong("id")).toList());
        assertEquals("hisversion", history.columns().get(0).getKey());

        // Linking the name opens version 202's bill with hisViewReadOnly set.
        history.link("name", 202L);
        FormView bill = last();
        assertEquals(202L, ((BaseShowParameter) bill.getFormShowParameter()).getPkId());
        assertEquals(Boolean.TRUE, bill.getFormShowParameter().getCustomParam("hisViewReadOnly"));
    }
}
