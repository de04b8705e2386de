/*
 * Checks how the echelon page presents a key position: member counts per readiness column, the
 * future view that applies bills in status D, incumbents, blocked operations, the requirement and
 * history slides, and a group key position. Each case loads RECORDS and opens sucp_echelon for one
 * target; the page opens child views, which the helpers find by form id, and counts() reads the
 * latest echeloncount text of each column.
 */
package kd.tdc.sucp.formplugin.web.echelon;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Session;
import host.Store;

class EchelonShowTest {
    /**
     * Target 11 has members 51 and 52 at level 1 and 53 at level 2; target 13 maps only to
     * disabled position 44; target 12 is a group over 41 and 42. Bills 31 and 32 are in status D
     * and bill 33, a type 3 on member 21, is in status A.
     */
    private static final String RECORDS = "{\"user\": 1, \"records\": {"
            + "\"bos_user\": [{\"id\": 1, \"number\": \"admin\", \"name\": \"管理员\"}],"
            + "\"hr_diploma\": [{\"id\": 71, \"name\": \"本科\"}],"
            + "\"hr_position\": [{\"id\": 41, \"name\": \"销售总监\", \"enable\": \"1\"}, {\"id\": 42, \"name\": \"测试经理\", \"enable\": \"1\"},"
            + " {\"id\": 44, \"name\": \"旧岗位\", \"enable\": \"0\"}],"
            + "\"hrpi_employee\": [{\"id\": 51, \"name\": \"陈一\"}, {\"id\": 52, \"name\": \"周二\"}, {\"id\": 53, \"name\": \"吴三\"},"
            + " {\"id\": 54, \"name\": \"郑四\"}, {\"id\": 55, \"name\": \"孙五\"}, {\"id\": 56, \"name\": \"钱六\"}],"
            + "\"hrpi_perserlen\": [{\"id\": 91, \"employee\": 51, \"comserviceyear\": 3.5, \"socialworkage\": 6}],"
            + "\"hr_adminorg\": [{\"id\": 201, \"name\": \"研发中心\"}, {\"id\": 202, \"name\": \"销售中心\"}],"
            + "\"hr_job\": [{\"id\": 34, \"name\": \"销售经理\", \"enable\": \"1\"}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 61, \"employee\": 55, \"position\": 41}, {\"id\": 62, \"employee\": 56, \"position\": 42},"
            + " {\"id\": 63, \"employee\": 51, \"job\": 34, \"adminorg\": 202, \"joblevel\": \"M3\"},"
            + " {\"id\": 64, \"employee\": 53, \"job\": 34, \"adminorg\": 201}],"
            + "\"sucp_sucptarget\": [{\"id\": 11, \"name\": \"销售总监\", \"enable\": \"1\", \"mulpos\": [41], \"diplomareq\": 71,"
            + " \"muljob\": [34], \"adminorg\": 201,"
            + " \"experiencereq\": \"五年\"},"
            + " {\"id\": 12, \"name\": \"岗位群\", \"enable\": \"1\", \"isgroup\": true, \"mulpos\": [41, 42]},"
            + " {\"id\": 13, \"name\": \"华南总监\", \"enable\": \"1\", \"mulpos\": [44]}],"
            + "\"sucp_echelonmember\": [{\"id\": 21, \"sucptarget\": 11, \"employee\": 51, \"ready\": 1, \"createtime\": \"2025-01-10\"},"
            + " {\"id\": 22, \"sucptarget\": 11, \"employee\": 52, \"ready\": 1, \"createtime\": \"2025-02-10\"},"
            + " {\"id\": 23, \"sucptarget\": 11, \"employee\": 53, \"ready\": 2, \"createtime\": \"2025-03-10\"},"
            + " {\"id\": 24, \"sucptarget\": 13, \"employee\": 54, \"ready\": 1, \"createtime\": \"2025-03-10\"}],"
            + "\"sucp_echelonbill\": [{\"id\": 31, \"type\": \"2\", \"billstatus\": \"D\", \"target\": 11, \"employee\": 52, \"echelon\": 22,"
            + " \"fromready\": 1, \"toready\": 2, \"desc\": \"调整至1-2年就绪\"},"
            + " {\"id\": 32, \"type\": \"1\", \"billstatus\": \"D\", \"target\": 11, \"employee\": 54, \"toready\": 3},"
            + " {\"id\": 33, \"type\": \"3\", \"billstatus\": \"A\", \"target\": 11, \"employee\": 51, \"echelon\": 21, \"fromready\": 1}],"
            + "\"sucp_echelonhis\": [{\"id\": 82, \"sucptarget\": 11, \"changetype\": \"2\", \"description\": \"周二调整\","
            + " \"createtime\": \"2025-02-10 09:00:00\", \"creator\": 1},"
            + " {\"id\": 81, \"sucptarget\": 11, \"changetype\": \"1\", \"description\": \"陈一加入\", \"createtime\": \"2025-01-10 09:00:00\","
            + " \"creator\": 1}]}}";

    private FormView page;

    @BeforeEach
    void open() {
        Session.reset();
        Store.get().loadJson(RECORDS);
    }

    @Test
    void theColumnsShowTheMembersOfEachReadyLevelAndTheFutureView() {
        page = run("open sucp_echelon target=11");
        // Current view: two members at level 1, one at level 2, none at level 3.
        assertEquals("[2, 1, 0]", counts());
        assertEquals("[陈一, 周二]", names(columns().get(0)));
        // Row 0 of level 1 is employee 51, whose service-length record gives company age 3.5 and
        // whose relation gives job level M3.
        assertEquals("3.5 M3", columns().get(0).getModel().getValue("companyage", 0) + " " + columns().get(0).getModel().getValue("level", 0));
        // The count matches the single bill in status A, bill 33.
        assertTrue(page.effects().contains("[text] unsubmitcount = 1"));
        // a job's holders count in the key position's admin org only
        assertEquals("[孙五, 吴三]", names(incumbents()));

        run("view " + page.getPageId());
        // The future view applies the D bills: bill 31 moves 52 from level 1 to 2 and bill 32 adds
        // 54 at level 3, giving [1, 2, 1], with 52's row flagged in process and carrying bill 31's
        // description.
        run("click futureechelonoff");
        assertEquals("[1, 2, 1]", counts());
        assertEquals("[周二, 吴三]", names(columns().get(1)));
        assertEquals("1", columns().get(1).getModel().getValue("isinprocess", 0));
        assertEquals("调整至1-2年就绪", columns().get(1).getModel().getValue("processdescadjust", 0));
        // Switching back restores the current counts.
        run("click currentechelonoff");
        assertEquals("[2, 1, 0]", counts());
    }

    @Test
    void anAbnormalKeyPositionBlocksEveryOperation() {
        // Target 13 maps only to position 44, which has enable 0; add is refused with a tip.
        page = run("open sucp_echelon target=13");
        run("view " + columns().get(0).getPageId());
        run("op add");
        assertTrue(page.effects().contains("[tip] 关键岗位异常，暂无法操作。"));
        // Five open views here means the refused operation opened no form; the member case that
        // refuses both its operations expects the same count.
        assertEquals(5, Session.get().views().size());
    }

    @Test
    void aMemberInProcessOrWithAPendingBillCannotBeChanged() {
        page = run("open sucp_echelon target=11");
        run("view " + columns().get(0).getPageId());
        // Row 1 of level 1 is employee 52 with D bill 31 (in process) and row 0 is 51 with A bill
        // 33 (pending), so delete and edit each get their own tip, in that order.
        run("row entryentity 1");
        run("op delete");
        run("row entryentity 0");
        run("op edit");
        assertEquals("[[tip] 当前继任者处于梯队流程中，暂无法操作。, [tip] 当前继任者存在待提交的单据，请先完成后再进行操作。]",
                page.effects().stream().filter(line -> line.startsWith("[tip]")).collect(Collectors.toList()).toString());
        assertEquals(5, Session.get().views().size());
    }

    @Test
    void theSlidesShowTheRequirementsAndTheHistoryNewestLast() {
        page = run("open sucp_echelon target=11");
        // Diploma comes from hr_diploma 71, the unset age requirement shows as "-", and experience
        // is the target's text.
        FormView requirements = run("click sucpposdemand");
        assertEquals("本科 - 五年", requirements.getModel().getValue("diplomareq") + " " + requirements.getModel().getValue("agereq")
                + " " + requirements.getModel().getValue("experiencereq"));
        run("view " + page.getPageId());
        // Opening the history slide closes the requirement slide; rows run oldest first, with the
        // axis flag 1 on the first row and 0 on the last.
        FormView history = run("click sucphis");
        assertTrue(requirements.isClosed());
        assertEquals("陈一加入 加入梯队 1, 周二调整 调整准备度 0", history.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.get("name") + " " + row.get("type") + " " + row.get("isshowtimeaxis")).collect(Collectors.joining(", ")));
    }

    @Test
    void aGroupKeyPositionShowsTheIncumbentsOfEachPosition() {
        // A group target opens one incumbent card per position in its mulpos, each showing the
        // position name and its holder.
        page = run("open sucp_echelon target=12");
        assertEquals("[销售总监 孙五, 测试经理 钱六]", Session.get().views().stream()
                .filter(v -> v.meta().id.equals("sucp_incumbentcardgup"))
                .map(v -> v.getModel().getValue("posjob") + " " + v.getModel().getValue("name", 0)).collect(Collectors.toList()).toString());
    }

    /**
     * Entry views in the order the session lists them, read as levels 1 to 3.
     */
    private static List<FormView> columns() {
        return Session.get().views().stream().filter(v -> v.meta().id.equals("sucp_echelon_entry")).collect(Collectors.toList());
    }

    private static FormView incumbents() {
        return Session.get().views().stream().filter(v -> v.meta().id.equals("sucp_incumbentcard")).findFirst().orElseThrow();
    }

    /**
     * For each column the last echeloncount line is kept, since switching views appends a new one;
     * a column with none yields an empty string.
     */
    private static String counts() {
        return columns().stream().map(v -> v.effects().stream().filter(line -> line.startsWith("[text] echeloncount"))
                .reduce((a, b) -> b).orElse("").replace("[text] echeloncount = ", "")).collect(Collectors.toList()).toString();
    }

    /**
     * Names of the column's grid rows, in grid order.
     */
    private static String names(FormView column) {
        return column.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("name"))
                .collect(Collectors.toList()).toString();
    }
}
