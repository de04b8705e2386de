/*
 * Exercises batch creation of key positions from a list opened for org 100: a chooser opens either
 * the position dialog or the job dialog, a filter fills candidate rows, and createop stores them
 * as new current key positions. Each test resets the session, loads the fixture and reopens the
 * list, so created records are checked against this fixture alone. The tests cover the fields a
 * created record gets, per-row admin org on the job path, grant-limited filtering for user 2, and
 * the skip reasons for disabled positions or jobs or ones already covered, each reported as an
 * error line after a total line.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.ListView;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class BatchCreateKeyPositionTest {
    /**
     * Key position 1161 is current and covers positions 405 and 401; 1162 is a non-current version
     * under the same boid covering 402; 1163 covers jobs 1134 and 1133. Position 404 and job 1132
     * are disabled, and user 2 is granted orgs 202 and 100 but not 201.
     */
    private static final String RECORDS = "{\"user\": 1, \"org\": 7, \"records\": {"
            + "\"bos_user\": [{\"id\": 1, \"name\": \"管理员\"}, {\"id\": 2}], \"bos_org\": [{\"id\": 100, \"name\": \"总部\"}],"
            + "\"hr_adminorg\": [{\"id\": 201, \"name\": \"研发中心\"}, {\"id\": 202, \"name\": \"销售中心\"}],"
            + "\"perm_grant\": [{\"id\": 1, \"user\": 1, \"app\": \"sucp\", \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\", \"org\": 0},"
            + " {\"id\": 2, \"user\": 2, \"app\": \"sucp\", \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\", \"org\": 202},"
            + " {\"id\": 3, \"user\": 2, \"app\": \"sucp\", \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\", \"org\": 100}],"
            + "\"hr_jobseq\": [{\"id\": 1111, \"name\": \"管理序列\"}],"
            + "\"hr_job\": [{\"id\": 1131, \"name\": \"研发经理\", \"jobseq\": 1111, \"enable\": \"1\", \"org\": 100},"
            + " {\"id\": 1132, \"name\": \"旧职位\", \"jobseq\": 1111, \"enable\": \"0\"}, {\"id\": 1133, \"name\": \"专员\", \"enable\": \"1\"},"
            + " {\"id\": 1134, \"name\": \"架构师\", \"enable\": \"1\"}],"
            + "\"hr_position\": [{\"id\": 401, \"name\": \"研发一部经理\", \"adminorg\": 201, \"job\": 1131, \"enable\": \"1\"},"
            + " {\"id\": 402, \"name\": \"研发二部经理\", \"adminorg\": 201, \"job\": 1131, \"enable\": \"1\"},"
            + " {\"id\": 403, \"name\": \"华东销售经理\", \"adminorg\": 202, \"job\": 1131, \"enable\": \"1\"},"
            + " {\"id\": 404, \"name\": \"研发九部经理\", \"adminorg\": 201, \"enable\": \"0\"},"
            + " {\"id\": 405, \"name\": \"研发一部副经理\", \"adminorg\": 201, \"enable\": \"1\"}],"
            + "\"hrpi_employee\": [{\"id\": 501, \"name\": \"张三\"}, {\"id\": 502, \"name\": \"李四\"}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 601, \"employee\": 501, \"position\": 401, \"job\": 1131, \"adminorg\": 201},"
            + " {\"id\": 602, \"employee\": 502, \"position\": 403, \"job\": 1131, \"adminorg\": 202}],"
            + "\"sucp_sucptarget\": [{\"id\": 1161, \"name\": \"研发一部关键岗\", \"mulpos\": [405, 401], \"isgroup\": false, \"enable\": \"1\","
            + " \"status\": \"C\", \"iscurrentversion\": true, \"boid\": 1161},"
            + " {\"id\": 1162, \"name\": \"研发二部旧版\", \"mulpos\": [402], \"isgroup\": false, \"enable\": \"1\","
            + " \"status\": \"C\", \"iscurrentversion\": false, \"boid\": 1161},"
            + " {\"id\": 1163, \"name\": \"专员关键岗\", \"muljob\": [1134, 1133], \"isgroup\": false, \"enable\": \"1\","
            + " \"status\": \"C\", \"iscurrentversion\": true, \"boid\": 1163}]}}";

    /**
     * List opened before each test; when a batch creates records, its success and error lines
     * appear in this list's effects.
     */
    private ListView list;

    @BeforeEach
    void open() {
        Session.reset();
        Store.get().loadJson(RECORDS);
        // The org=100 parameter reaches the dialog as SELECT_ORG_ID and becomes the org of every
        // created record.
        list = (ListView) run("list sucp_sucptarget org=100");
    }

    @Test
    void positionsFoundByConditionBecomeSavedCurrentKeyPositions() {
        // Without setting filtertype, the chooser takes the position path, so btncreate opens the
        // position dialog.
        FormView chooser = run("op batchnew");
        FormView dialog = run("op btncreate");
        assertEquals("sucp_batchaddpos", dialog.meta().id);
        assertEquals("100", dialog.getFormShowParameter().getCustomParam("SELECT_ORG_ID"));
        // Filtering on admin org 202 leaves one row, position 403, with its incumbent taken from
        // the position relations.
        run("set adminorg 202");
        run("click btnfilter");
        assertEquals("华东销售经理 李四", dialog.getModel().getValue("name", 0) + " " + dialog.getModel().getValue("incumbent", 0));
        run("op createop");

        // Expected: status C, enabled, current version, boid equal to its own id, org 100, admin
        // org 202 from the position, not a group, mulpos [403] and one position entry row with
        // status 1.
        DynamicObject created = created().get(0);
        assertEquals("C 1 true " + created.getPkValue() + " 100 202 false [403] 403:1",
                created.getString("status") + " " + created.getString("enable") + " " + created.getBoolean("iscurrentversion")
                + " " + created.getLong("boid") + " " + created.getLong("org.id") + " " + created.getLong("adminorg.id")
                + " " + created.getBoolean("isgroup") + " " + ids(created, "mulpos") + " " + rows(created, "posentryentity", "pos"));
        // The creator is the fixture's logged-in user 1.
        assertEquals(1L, created.getLong("creator.id"));
        // On full success both the chooser and the dialog close, and the list shows the new
        // record.
        assertTrue(chooser.isClosed() && dialog.isClosed());
        assertTrue(list.effects().contains("[success] 创建关键岗位成功。"));
        assertTrue(list.rows().stream().anyMatch(row -> row.getPkValue().equals(created.getPkValue())));
    }

    @Test
    void jobsFoundByConditionBecomeKeyPositionsWithTheRowsAdminOrg() {
        run("op batchnew");
        // Filtertype 2 switches the chooser to the job dialog.
        run("set filtertype 2");
        FormView dialog = run("op btncreate");
        assertEquals("sucp_batchaddjob", dialog.meta().id);
        run("set jobseq 1111");
        run("click btnfilter");
        // Row 0 is job 1131, whose incumbents in both orgs are joined with ';'; setting that row's
        // admin org to 202 narrows it to the one incumbent there.
        assertEquals("张三;李四", dialog.getModel().getValue("incumbent", 0));
        run("set adminorg#0 202");
        assertEquals("李四", dialog.getModel().getValue("incumbent", 0));
        run("op createop");

        // Of the two rows, disabled job 1132 fails, so one record is created, named after job 1131
        // and carrying the row's admin org 202.
        List<DynamicObject> created = created();
        assertEquals(1, created.size());
        assertEquals("研发经理 202 [1131] 1131:1", created.get(0).getString("name") + " " + created.get(0).getLong("adminorg.id")
                + " " + ids(created.get(0), "muljob") + " " + rows(created.get(0), "jobentryentity", "job"));
        // The first error line gives the totals; each failed row adds one line with its reason.
        assertEquals(List.of("[error] 共2条单据，创建成功1条，失败1条", "[error] “旧职位”已停用，不能设为关键岗位。"), errors(list));
    }

    @Test
    void theConditionFindsOnlyPositionsAndJobsOfGrantedOrgs() {
        // User 2 is not granted org 201, so filtering by job 1131 finds only position 403 of org
        // 202, and sequence 1111 finds only job 1131.
        run("user 2");
        run("list sucp_sucptarget org=100");
        run("op batchnew");
        FormView dialog = run("op btncreate");
        run("set job 1131");
        run("click btnfilter");
        assertEquals("[华东销售经理]", names(dialog));
        // Closing the dialog returns to the chooser, where the type is switched before reopening.
        run("close");
        run("set filtertype 2");
        dialog = run("op btncreate");
        run("set jobseq 1111");
        run("click btnfilter");
        assertEquals("[研发经理]", names(dialog));
    }

    private static String names(FormView dialog) {
        return dialog.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("name")).collect(Collectors.toList()).toString();
    }

    @Test
    void disabledPositionsAndCurrentKeyPositionsAreSkippedWithTheirReasons() {
        run("op batchnew");
        run("op btncreate");
        run("set filtertype 2");
        // The addposf7 pick adds positions 401, 402 and 404 as candidate rows.
        run("f7 addposf7");
        run("pick 401,402,404");
        run("click btnfilter");
        run("op createop");

        // Position 401 is already in current key position 1161 and 404 is disabled, so only 402 is
        // created; 402 counts as free because only the non-current version 1162 holds it.
        assertEquals("[402]", created().stream().map(row -> ids(row, "mulpos")).collect(Collectors.joining()));
        List<String> errors = errors(list);
        assertEquals("[error] 共3条单据，创建成功1条，失败2条", errors.get(0));
        // The reason lines are sorted so the compare does not depend on the order in which
        // failures are reported.
        assertEquals(List.of("[error] “研发一部经理”已是关键岗位“研发一部关键岗”。", "[error] “研发九部经理”已停用，不能设为关键岗位。"),
                errors.subList(1, 3).stream().sorted().collect(Collectors.toList()));

        // Second run on the job dialog: job 1133 fails because current key position 1163 already
        // covers it, and with nothing created the errors land on the dialog, not the list.
        run("list sucp_sucptarget org=100");
        run("op batchnew");
        run("set filtertype 2");
        FormView dialog = run("op btncreate");
        run("set filtertype 2");
        run("f7 addposf7");
        run("pick 1133");
        run("click btnfilter");
        run("op createop");
        assertEquals(List.of("[error] 共1条单据，创建成功0条，失败1条", "[error] “专员”已是关键岗位“专员关键岗”。"), errors(dialog));
    }

    @Test
    void withNothingToCreateTheDialogStaysAndSaysWhy() {
        run("op batchnew");
        FormView dialog = run("op btncreate");
        // Running createop with no rows gives the empty-positions tip and creates nothing.
        run("op createop");
        assertTrue(dialog.effects().contains("[tip] 岗位不能为空。"));

        run("set filtertype 2");
        run("f7 addposf7");
        run("pick 404");
        run("click btnfilter");
        // When every row fails, the dialog reports on itself and stays open, and no record is
        // stored.
        run("op createop");
        assertEquals(List.of("[error] 共1条单据，创建成功0条，失败1条", "[error] “研发九部经理”已停用，不能设为关键岗位。"), errors(dialog));
        assertFalse(dialog.isClosed());
        assertTrue(created().isEmpty());
    }

    /** Key positions the batch stored (the records above are not among them). */
    private static List<DynamicObject> created() {
        // Excluding the three fixture ids leaves only the records the batch stored.
        return Store.get().query("sucp_sucptarget", new QFilter[]{new QFilter("id", "not in", List.of(1161L, 1162L, 1163L))});
    }

    private static String ids(DynamicObject record, String field) {
        // Each row of a multi-valued base data field holds the referenced id in fbasedataid_id.
        return record.getDynamicObjectCollection(field).stream().map(row -> row.getLong("fbasedataid_id"))
                .collect(Collectors.toList()).toString();
    }

    /** Entry rows as id:status. */
    private static String rows(DynamicObject record, String entry, String field) {
        // The status field name is the field plus "status", for example posstatus for pos or
        // jobstatus for job.
        return record.getDynamicObjectCollection(entry).stream()
                .map(row -> row.getLong(field + ".id") + ":" + row.getString(field + "status")).collect(Collectors.joining(","));
    }

    private static List<String> errors(FormView view) {
        // Only error lines, in the order the view recorded them.
        return view.effects().stream().filter(line -> line.startsWith("[error]")).collect(Collectors.toList());
    }
}
