/*
 * Opens successor records from the list through the shell runner and checks the edit page. It
 * covers the header, the target rows filtered by org grants, the key-event entry and its dialog,
 * the echelon-history slide-in, the read-only cases and the event order after save. open goes
 * through list and link, so the page gets the show parameters a user's click would give. Commands
 * run without "user" act as user 1, whose grant uses org 0. User 2 holds grants for orgs 100 and
 * 202.
 */
package kd.tdc.sucp.formplugin.web.successor;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Session;
import host.Store;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class SuccessorEditTest {
    /**
     * The shared part of each sucp_sucptarget grant; the records differ only by user and org.
     */
    private static final String GRANT = "\"app\": \"sucp\", \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\"";
    /**
     * Successor 3201 chose both targets and has two key events. 3202 has status "20", and 3203 did
     * not choose its only target (itemchoosed "0"). Echelon history 3501 and 3503 belong to 3201's
     * employee, on targets 3101 and 3102.
     */
    private static final String RECORDS = "{\"records\": {"
            + "\"bos_user\": [{\"id\": 1}, {\"id\": 2}], \"bos_org\": [{\"id\": 100}],"
            + "\"hr_adminorg\": [{\"id\": 201}, {\"id\": 202}], \"hr_gender\": [{\"id\": 1020, \"name\": \"女\"}],"
            + "\"hr_position\": [{\"id\": 401}, {\"id\": 402}], \"hr_job\": [{\"id\": 302}],"
            + "\"hrpi_employee\": [{\"id\": 501, \"name\": \"张三\"}, {\"id\": 502, \"name\": \"李四\"}, {\"id\": 503, \"name\": \"王五\"},"
            + " {\"id\": 505, \"name\": \"孙七\", \"empnumber\": \"E005\", \"headsculpture\": \"/photo/e005.png\", \"gender\": 1020}],"
            + "\"hrpi_perserlen\": [{\"id\": 3301, \"employee\": 505, \"comserviceyear\": 3.47, \"socialworkage\": 0.04}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 601, \"employee\": 501, \"position\": 401, \"adminorg\": 201},"
            + " {\"id\": 602, \"employee\": 502, \"position\": 402, \"adminorg\": 201}, {\"id\": 603, \"employee\": 503, \"job\": 302, \"adminorg\": 202}],"
            + "\"sucp_sucptarget\": [{\"id\": 3101, \"org\": 100, \"adminorg\": 201, \"mulpos\": [401, 402]},"
            + " {\"id\": 3102, \"org\": 100, \"adminorg\": 202, \"muljob\": [302],"
            + " \"jobentryentity\": [{\"job\": 302, \"adminorgjob\": 202, \"jobstatus\": \"1\"}]}],"
            + "\"sucp_echelonhis\": [{\"id\": 3501, \"sucptarget\": 3101, \"employee\": 505, \"changetype\": \"1\","
            + " \"description\": \"孙七加入梯队\", \"createtime\": \"2024-03-01 09:00:00\", \"creator\": 1},"
            + " {\"id\": 3503, \"sucptarget\": 3102, \"employee\": 505, \"changetype\": \"1\", \"description\": \"孙七加入华东梯队\","
            + " \"createtime\": \"2024-06-01 09:00:00\", \"creator\": 1},"
            + " {\"id\": 3502, \"sucptarget\": 3101, \"employee\": 503, \"changetype\": \"1\", \"description\": \"王五加入梯队\"}],"
            + "\"perm_grant\": [{\"id\": 3401, \"user\": 1, " + GRANT + ", \"org\": 0},"
            + " {\"id\": 3402, \"user\": 2, " + GRANT + ", \"org\": 100}, {\"id\": 3403, \"user\": 2, " + GRANT + ", \"org\": 202}],"
            + "\"sucp_successor\": [{\"id\": 3201, \"employee\": 505, \"successorstatus\": \"10\", \"entryentity\": ["
            + "  {\"targetpos\": 3101, \"ready\": 1, \"itemchoosed\": \"1\", \"effectivetime\": \"2024-03-01\"},"
            + "  {\"targetpos\": 3102, \"ready\": 2, \"itemchoosed\": \"1\", \"effectivetime\": \"2024-06-01\"}],"
            + " \"keyevententity\": ["
            + "  {\"eventtime\": \"2023-11-15\", \"eventname\": \"培训\", \"eventmodify\": 1, \"eventmodifydate\": \"2023-11-16 09:00:00\"},"
            + "  {\"eventtime\": \"2024-05-01\", \"eventname\": \"轮岗\", \"eventdesc\": \"半年\", \"eventmodify\": 1,"
            + "   \"eventmodifydate\": \"2024-05-02 10:00:00\"}]},"
            + " {\"id\": 3202, \"employee\": 503, \"successorstatus\": \"20\", \"entryentity\": [{\"targetpos\": 3101, \"itemchoosed\": \"1\"}]},"
            + " {\"id\": 3203, \"employee\": 502, \"successorstatus\": \"10\", \"entryentity\": [{\"targetpos\": 3102, \"itemchoosed\": \"0\"}]}]}}";

    @BeforeEach
    void records() {
        Session.reset();
        Store.get().loadJson(RECORDS);
    }

    @Test
    void showsTheHeaderThePermittedTargetsWithTheirHoldersAndTheEventsNewestFirst() {
        run("user 2");
        FormView page = open(3201);
        // The caption is the form prefix joined to the employee's name.
        assertEquals("继任者-孙七", page.getFormShowParameter().getCaption());
        List<String> head = opened("sucp_successorhead").effects();
        // The relative headsculpture path is prefixed with the host URL, and gender 1020 turns on
        // the woman icon. A service year of 3.47 shows as 3.4, so the header keeps one decimal
        // without rounding up.
        assertTrue(head.containsAll(List.of("[text] name = 孙七", "[text] number = E005",
                "[text] personimg = http://localhost:8080/photo/e005.png", "[visible] iconwoman = true",
                "[text] entservicelen = 司龄3.4年", "[visible] servicelen = false")), head.toString());
        // The default header is hidden once the header sub-form has been filled.
        assertFalse(page.isVisible("headdefault"));
        DynamicObjectCollection shown = page.getModel().getEntryEntity("entryshow");
        // For user 2 only target 3102 is listed. Its holder comes from relation 603, with job 302
        // in adminorg 202.
        assertEquals("3102 王五", shown.stream().map(row -> row.getLong("targetposshow.id") + " " + row.getString("incumbentshow"))
                .collect(Collectors.joining(", ")));
        // The stored events are shown with the latest event time first.
        assertEquals("轮岗, 培训", events(page));
    }

    @Test
    void addsEditsAndDeletesEventsThroughTheDialog() {
        FormView page = open(3201);
        // keyevententrynew opens the dialog, and btnok copies its fields into a new row at the top
        // of the entry.
        run("op keyevententrynew");
        run("set eventtime 2024-08-01");
        run("set eventname 项目负责人");
        run("set eventdesc 华东渠道");
        run("op btnok");
        assertEquals("项目负责人, 轮岗, 培训", events(page));
        // The new row records the acting user, here the default user 1, as its modifier.
        assertEquals(1L, page.getModel().getEntryRowEntity("keyevententity", 0).getLong("eventmodify.id"));
        // After the insert, row 2 is the oldest stored event, and the edit dialog opens with its
        // current values.
        run("row keyevententity 2");
        FormView dialog = run("op keyevententryedit");
        assertEquals("培训", dialog.getModel().getValue("eventname"));
        run("set eventname 高级培训");
        run("op btnok");
        // Row 1 is the other stored event. Deleting it before save leaves only the new and the
        // edited event, in the store as on the page.
        run("row keyevententity 1");
        run("op keyevententrydel");
        run("op save");
        assertEquals("项目负责人, 高级培训", events(page));
        assertEquals("项目负责人,高级培训", Store.get().find("sucp_successor", 3201L).getDynamicObjectCollection("keyevententity")
                .stream().map(row -> row.getString("eventname")).collect(Collectors.joining(",")));
    }

    @Test
    void theHistoryLinkSlidesInTheEmployeesEchelonHistoryOfPermittedTargets() {
        run("user 2");
        open(3201);
        run("click showhis");
        // Only 3503 is shown: it is on target 3102, the target user 2 sees, and 3501 on 3101 is
        // filtered out like the target row. 3502 belongs to another employee.
        FormView slide = opened("sucp_echehisshow");
        assertEquals("孙七加入华东梯队", slide.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("name")).collect(Collectors.joining(", ")));
    }

    @Test
    void aRemovedSuccessorOrOneWithNoChosenTargetOpensReadOnlyAndIsNotSaved() {
        // Both successors open read-only with the new-event button hidden. Their save is cancelled
        // with an error, because 3202 has status "20" and 3203 has no chosen target.
        for (long id : new long[]{3202L, 3203L}) {
            FormView page = open(id);
            assertEquals(OperationStatus.VIEW, page.getFormShowParameter().getStatus());
            assertFalse(page.isVisible("keyeventnew"));
            run("op save");
            assertTrue(page.effects().containsAll(List.of("[error] 保存失败，该继任者被已提名的关键岗位移除继任。", "[op] save cancelled")));
            run("close");
        }
        // 3201 has chosen targets and a normal status, so it opens editable and saves.
        FormView chosen = open(3201);
        assertNotEquals(OperationStatus.VIEW, chosen.getFormShowParameter().getStatus());
        run("op save");
        assertTrue(chosen.effects().contains("[op] save done"));
    }

    @Test
    void aNewEventGoesOnTopAnEditedOneKeepsItsRowAndAReloadSortsByTimeThenModifyTime() {
        // Before save, each new event goes on top whatever its time, and the edited one keeps its
        // row. After save the entry is reloaded by event time, newest first. The last new event
        // shares its event time with a stored one and comes first because its modify time is
        // later.
        FormView page = open(3201);
        addEvent("2020-01-01", "入职");
        run("row keyevententity 2");
        run("op keyevententryedit");
        run("set eventname 高级培训");
        run("op btnok");
        addEvent("2024-05-01", "导师辅导");
        assertEquals("导师辅导, 入职, 轮岗, 高级培训", events(page));
        run("op save");
        assertEquals("导师辅导, 轮岗, 高级培训, 入职", events(page));
    }

    /** Opens a successor from the list, as a user would. */
    private static FormView open(long id) {
        run("list sucp_successor");
        return run("link employee " + id);
    }

    /**
     * Returns the first open view of the given form in the session and throws if there is none.
     */
    private static FormView opened(String formId) {
        return Session.get().views().stream().filter(v -> formId.equals(v.meta().id)).findFirst().orElseThrow();
    }

    private static void addEvent(String time, String name) {
        run("op keyevententrynew");
        run("set eventtime " + time);
        run("set eventname " + name);
        run("op btnok");
    }

    /**
     * Event names in the entry's current row order, which is where insertions and reload order
     * show.
     */
    private static String events(FormView page) {
        return page.getModel().getEntryEntity("keyevententity").stream().map(row -> row.getString("eventname"))
                .collect(Collectors.joining(", "));
    }
}
