/*
 * Opens a new key position form before each test and drives its position grid, change versioning
 * and proposed-position dialog through scripted commands, then checks the stored record. Positions
 * are added with the keypostoolbar button and an F7 pick, and on save the grid is written to
 * posentryentity, mulpos and isgroup, which the stored helper reads back as one string. Other
 * tests cover a confirmed change that keeps the old state as a history version, refusal of a
 * repeated or existing proposed number, linking of a saved proposal, the positions offered when a
 * row is edited, and the exceptional flag on a disabled position.
 */
package kd.tdc.sucp.formplugin.web.keyposition;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

class KeyPositionEditTest {
    /**
     * Position 404 is disabled; 401 and 402 each have one incumbent; proposed position NP900
     * already exists and is enabled.
     */
    private static final String RECORDS = "{\"records\": {"
            + "\"hr_position\": [{\"id\": 401, \"name\": \"研发一部经理\", \"enable\": \"1\"},"
            + " {\"id\": 402, \"name\": \"研发二部经理\", \"enable\": \"1\"}, {\"id\": 404, \"name\": \"研发九部经理\", \"enable\": \"0\"}],"
            + "\"hrpi_employee\": [{\"id\": 501, \"name\": \"张三\"}, {\"id\": 502, \"name\": \"李四\"}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 601, \"employee\": 501, \"position\": 401}, {\"id\": 602, \"employee\": 502, \"position\": 402}],"
            + "\"sucp_addnewpos\": [{\"id\": 901, \"number\": \"NP900\", \"name\": \"数据平台负责人\", \"enable\": \"1\"}]}}";

    private FormView view;

    @BeforeEach
    void open() {
        Session.reset();
        Store.get().loadJson(RECORDS);
        view = run("open sucp_sucptarget");
    }

    @Test
    void savedPositionsFollowTheGridAndARemovedOneIsRetired() {
        // Picking 401 in the entry editor fills the incumbent view with employee 501, the holder
        // of position 401.
        run("op editentry_position");
        run("f7 position");
        run("pick 401");
        run("view sucp_keyposinc");
        assertEquals(501L, Session.get().focus().getModel().getEntryRowEntity("entryentity", 0).getLong("employee.id"));
        run("view sucp_addposition");
        run("op saveandadd");
        // Picking 401 and 402 and saving stores two rows with status 1, lists both in mulpos and
        // sets isgroup true.
        run("click keypostoolbar btnpos");
        run("pick 401,402");
        run("op save");
        long id = (Long) view.getModel().getDataEntity().getPkValue();
        assertEquals("401:1,402:1 [401, 402] true", stored(id));

        run("close");
        FormView reopened = run("open sucp_sucptarget pk=" + id);
        // On reopen the history grid shows each row's incumbent, and row 1 holds position 402.
        assertEquals("张三", reopened.getModel().getValue("poshistoryincumbent", 0));
        assertEquals(402L, reopened.getModel().getEntryRowEntity("poshistoryentry", 1).getLong("poshistory.id"));
        // Re-picking only 401 keeps 402's stored row with status 2 rather than deleting it, while
        // mulpos drops 402 and isgroup turns false.
        run("click keypostoolbar btnpos");
        run("pick 401");
        run("op save");
        assertEquals("401:1,402:2 [401] false", stored(id));
        run("close");
        assertEquals("2", run("open sucp_sucptarget pk=" + id).getModel().getValue("poshistorystatus", 1));
    }

    @Test
    void aConfirmedChangeKeepsTheOldStateAsAHistoryVersion() {
        run("click keypostoolbar btnpos");
        run("pick 401");
        run("set name 研发经理");
        run("op save");
        long id = (Long) view.getModel().getDataEntity().getPkValue();
        // Confirming a renamed change keeps two records under the same boid: the current one keeps
        // the original id with hisversion 2, and the old name is stored as a non-current copy with
        // hisversion 1.
        run("op changenew");
        run("set name 研发总经理");
        run("op confirmchange");
        List<DynamicObject> versions = Store.get().query("sucp_sucptarget", new QFilter("boid", "=", id));
        assertEquals("研发总经理 true 2,研发经理 false 1", versions.stream().map(v -> v.getString("name") + " "
                + v.getBoolean("iscurrentversion") + " " + v.getString("hisversion")).collect(Collectors.joining(",")));
        assertEquals(id, versions.get(0).getLong("id"));

        FormView change = Session.get().focus();
        // Confirming again without changes gives the no-change tip and adds no third version.
        run("op confirmchange");
        assertTrue(change.effects().contains("[tip] 信息未发生变化，无法变更。"));
        assertEquals(2, Store.get().query("sucp_sucptarget", new QFilter("boid", "=", id)).size());
    }

    @Test
    void aProposedNumberListedOrStoredAndEnabledIsRefused() {
        // Successor type 3 is picked before the proposed-position button is used.
        run("f7 typemul");
        run("pick 3");
        run("click keypostoolbar btnaddpos");
        run("set number NP001");
        run("op saveandnew");
        // The second dialog repeats NP001, already listed on this key position, then NP900,
        // already stored and enabled; each gets its own tip and neither adds a row, so one history
        // row remains.
        FormView dialog = run("click keypostoolbar btnaddpos");
        run("set number NP001");
        run("op saveandnew");
        run("set number NP900");
        run("op saveandnew");
        assertEquals("[tip] 该关键岗位已创建相同的拟增设岗位，无需重复添加。,[tip] 拟增设岗位编码不能重复。",
                dialog.effects().stream().filter(line -> line.startsWith("[tip]")).collect(Collectors.joining(",")));
        assertEquals(1, view.getModel().getEntryRowCount("addposhistoryentry"));
    }

    @Test
    void aNewProposalIsStoredAndLinkedAndTheKeyPositionListed() {
        run("f7 typemul");
        run("pick 3");
        run("click keypostoolbar btnaddpos");
        run("set number NP001");
        run("op saveandnew");
        // Saving stores proposal NP001 as a sucp_addnewpos record and links its id in both
        // addposentryentity and muladdpos.
        run("set name 关键岗位");
        run("op save");
        long id = (Long) view.getModel().getDataEntity().getPkValue();
        DynamicObject saved = Store.get().find("sucp_sucptarget", id);
        long addPos = saved.getDynamicObjectCollection("addposentryentity").get(0).getLong("addpos.id");
        assertEquals("NP001", Store.get().find("sucp_addnewpos", addPos).getString("number"));
        assertEquals(addPos, saved.getDynamicObjectCollection("muladdpos").get(0).getLong("fbasedataid_id"));
        // A list opened with no parameters includes the newly saved key position.
        ListView list = (ListView) run("list sucp_sucptarget");
        assertTrue(list.rows().stream().anyMatch(row -> row.getLong("id") == id));
    }

    @Test
    void editingARowOffersItsOwnPositionButNotTheOthers() {
        run("click keypostoolbar btnpos");
        run("pick 401,402");
        // Editing row 0 (position 401) offers 401 in the F7 but not 402, which another row already
        // holds; the last effect line is that F7 offer.
        FormView dialog = run("op editentry_position");
        run("f7 position");
        String offered = dialog.effects().get(dialog.effects().size() - 1);
        assertTrue(offered.contains("401 (") && !offered.contains("402 ("), offered);
    }

    @Test
    void aDisabledPositionIsFlaggedExceptional() {
        run("click keypostoolbar btnpos");
        // The flags follow the enable state, 0 for 401 and 1 for disabled 404, both before and
        // after save.
        run("pick 401,404");
        assertEquals("0,1", flags());
        run("op save");
        assertEquals("0,1", flags());
    }

    private String flags() {
        // Exceptional flags of the history grid rows, joined in row order.
        return view.getModel().getEntryEntity("poshistoryentry").stream()
                .map(row -> row.getString("poshistoryisexceptional")).collect(Collectors.joining(","));
    }

    /** Stored position rows (id:status), mulpos and isgroup. */
    private static String stored(long id) {
        // Reads the stored record, not the form, so the result shows what save wrote.
        DynamicObject saved = Store.get().find("sucp_sucptarget", id);
        return saved.getDynamicObjectCollection("posentryentity").stream()
                .map(row -> row.getLong("pos.id") + ":" + row.getString("posstatus")).collect(Collectors.joining(","))
                + " " + saved.getDynamicObjectCollection("mulpos").stream().map(row -> row.getLong("fbasedataid_id"))
                .collect(Collectors.toList()) + " " + saved.getBoolean("isgroup");
    }
}
