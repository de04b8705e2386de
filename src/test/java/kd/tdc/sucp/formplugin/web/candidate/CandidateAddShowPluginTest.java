/*
 * Drives the batch-add candidate form through shell commands against the shared seed and checks
 * what it stores. Each case opens the candidate list, renews into the add form kept in add, and
 * picks talent files 5102 and 5103, so the grid starts with one row per file. Cases then fill
 * target and readiness by row index and press btn_ok, reading the stored result back through
 * added().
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

class CandidateAddShowPluginTest {
    private FormView add;

    @BeforeEach
    void open() {
        Session.reset();
        Store.get().loadJson(CandidateListTest.RECORDS);
        run("list sucp_candidate");
        // The view focused after op renew is the add form; it is kept here because later commands
        // move the focus to lookups and confirm pages.
        add = run("op renew");
        run("op batchadd");
        run("pick 5102,5103");
    }

    /**
     * Seeded candidates end at id 5304, so any higher id was created during the case; index 0 of
     * the result is read as the row of file 5102.
     */
    private static List<DynamicObject> added() {
        return Store.get().query("sucp_candidate").stream().filter(c -> c.getLong("id") > 5304L).toList();
    }

    @Test
    void twoPickedFilesBecomeTwoPendingCandidates() {
        // Selecting row 0 makes the f7 lookup and the pick of 5201 fill row 0, while row 1 gets
        // its target by a direct set.
        run("row entryentity 0");
        run("f7 target");
        run("pick 5201");
        run("set ready#0 2");
        run("set target#1 5201");
        run("set ready#1 1");
        run("op btn_ok");

        List<DynamicObject> added = added();
        assertEquals(2, added.size());
        DynamicObject first = added.get(0);
        // Expected: number and name of file 5102, target 5201, readiness 2, status 10,
        // service-length record 5601 (the one for employee 5502) and the file 5102 itself.
        assertEquals("E5502 何二 5201 2 10 5601 5102", first.getString("number") + " " + first.getString("name") + " "
                + first.getLong("target.id") + " " + first.getLong("ready.id") + " " + first.getString("nominatestatus") + " "
                + first.getLong("perserlen.id") + " " + first.getLong("talentfile.id"));
        // Employee 5503 of file 5103 has no hrpi_perserlen record, so that link stays 0.
        assertEquals(0L, added.get(1).getLong("perserlen.id"));
        assertTrue(add.isClosed());
        assertTrue(Session.get().focus().effects().contains("[success] 已添加2位继任候选人。"));
    }

    @Test
    void aRowFailingValidationIsSkippedOnlyAfterConfirming() {
        run("set target#0 5201");
        run("set ready#0 2");
        run("set target#1 5201");
        // Row 1 has no readiness, so one of two rows fails and a confirm page opens instead of
        // saving.
        FormView confirm = run("op btn_ok");
        assertEquals("tdcs_batchconfirm", confirm.meta().id);
        assertEquals("不符合条件，将为你跳过：1", confirm.getModel().getValue("nofit"));
        assertTrue(added().isEmpty());

        // Closing the confirm page counts as declining: the failed-row cache is cleared and still
        // nothing is stored.
        run("close");
        assertNull(add.getPageCache().get("failpkid"));
        assertTrue(added().isEmpty());

        // Answering btnok stores only the row that passes, the one for employee 5502.
        run("op btn_ok");
        run("op btnok");
        assertEquals(List.of(5502L), added().stream().map(c -> c.getLong("employee.id")).toList());
        assertTrue(add.isClosed());
    }

    @Test
    void everyRowFailingShowsWhyAndSavesNothing() {
        // With no target on any row every row fails, so the error shows on the add form and no
        // confirm page opens.
        run("op btn_ok");
        assertTrue(add.effects().contains("[error] target 不能为空"));
        assertTrue(added().isEmpty());

        // An empty grid gets a prompt rather than a validation error.
        add.getModel().deleteEntryData("entryentity");
        run("op btn_ok");
        assertTrue(add.effects().contains("[tip] 请添加候选人。"));
    }
}
