/*
 * Opens the talent card for one employee through the shell runner and checks what it shows. That
 * covers the texts it writes, its successor-target rows, the departure pickers that store
 * influence and risk, and the sections the show config allows. The fixture is built around today's
 * date, so the age and last-year performance checks hold in any year the tests run. Each test
 * resets the session and reloads the same records before opening its card.
 */
package kd.tdc.sucp.formplugin.web.map;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class TalentCardFormPluginTest {
    /**
     * Read once at class load. The performance result is dated in YEAR - 1 and created in YEAR, so
     * the card's year_1 column picks it up.
     */
    private static final int YEAR = LocalDate.now().getYear();
    /**
     * The birthday is set 30 years and one day ago, so the age is 30 just past a birthday and
     * cannot fall on the day itself. The service year 3.25 is meant to show as 3.3, and the score
     * 87.456 as 87.46.
     */
    private static final String RECORDS = "{\"records\": {"
            + "\"hr_gender\": [{\"id\": 1010, \"name\": \"男\"}],"
            + "\"hr_adminorg\": [{\"id\": 201, \"name\": \"研发中心\"}],"
            + "\"hr_position\": [{\"id\": 401, \"name\": \"研发一部经理\"}, {\"id\": 402, \"name\": \"研发二部经理\"}],"
            + "\"hrpi_employee\": [{\"id\": 501, \"name\": \"张三\"}, {\"id\": 502, \"name\": \"李四\", \"empnumber\": \"E002\","
            + " \"gender\": 1010, \"birthday\": \"" + LocalDate.now().minusYears(30).minusDays(1) + "\"}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 601, \"employee\": 501, \"position\": 401},"
            + " {\"id\": 602, \"employee\": 502, \"position\": 402, \"adminorg\": 201}],"
            + "\"hrpi_perserlen\": [{\"id\": 4031, \"employee\": 502, \"comserviceyear\": 3.25, \"socialworkage\": 5}],"
            + "\"hrpi_perfresult\": [{\"id\": 4051, \"employee\": 502, \"year\": \"" + (YEAR - 1) + "-01-01\", \"period\": \"Y\","
            + " \"score\": 87.456, \"assessleveltext\": \"A\", \"createtime\": \"" + YEAR + "-01-01\"}],"
            + "\"sucp_sucptarget\": [{\"id\": 4071, \"name\": \"研发一部负责人\", \"mulpos\": [401]}],"
            + "\"sucp_successor\": [{\"id\": 4081, \"employee\": 502, \"successorstatus\": \"10\","
            + " \"entryentity\": [{\"targetpos\": 4071, \"ready\": 1, \"itemchoosed\": \"1\"}]}]}}";

    @BeforeEach
    void load() {
        Session.reset();
        Store.get().loadJson(RECORDS);
    }

    @Test
    void theCardShowsTheEmployeeAndAChosenLevelIsStored() {
        FormView card = run("open sucp_talentcard employee=502 type=1 talentFileId=0");
        assertTrue(card.effects().containsAll(java.util.List.of("[text] name = 李四", "[text] number = E002",
                "[text] gender = 男", "[text] age = 30岁", "[text] companytenure = 3.3年司龄", "[text] position = 研发二部经理",
                "[text] year_1 = " + (YEAR - 1), "[text] score_1 = 87.46", "[text] level_1 = A")));
        // The row joins target name, readiness text and incumbent. The incumbent comes from
        // relation 601, whose position 401 is in the target's mulpos.
        assertEquals("研发一部负责人 随时就绪 在任者：张三", row(card));

        // affectleft opens the influence picker, and highaffect stores influence "3". lowrisk
        // stores risk "1", and once a choice is made the right-hand picker is hidden.
        run("click affectleft");
        run("click highaffect");
        run("click lowrisk");
        assertEquals(Boolean.FALSE, card.isVisible("affectright"));
        DynamicObject info = Store.get().query("sucp_departinfo").get(0);
        assertEquals("3 1", info.getString("influence") + " " + info.getString("risk"));

        // The card is reopened without talentFileId, and midaffect then updates the same
        // departinfo record: still one record, with influence "2".
        run("close");
        run("open sucp_talentcard employee=502 type=1");
        run("click midaffect");
        assertEquals(1, Store.get().query("sucp_departinfo").size());
        assertEquals("2", Store.get().query("sucp_departinfo").get(0).getString("influence"));
    }

    @Test
    void choosingNoDataCollapsesThePickerAgain() {
        FormView card = run("open sucp_talentcard employee=502 type=1");
        // Choosing no data closes the risk picker again and shows the left control once more.
        run("click riskleft");
        run("click noriskdata");
        assertEquals(Boolean.FALSE, card.isVisible("riskright"));
        assertEquals(Boolean.TRUE, card.isVisible("riskleft"));
    }

    @Test
    void onlyTheSectionsConfiguredForTheCardTypeShow() {
        // Only the type "1" row for item E06 is unchosen. So the successor card hides e06, while
        // the incumbent card (type 0) still shows the score.
        DynamicObject config = Store.get().query("sucp_showconfig").get(0);
        config.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> "1".equals(row.getString("type")) && "E06".equals(row.getString("itemnumber")))
                .forEach(row -> row.set("itemchoosed", false));
        Store.get().save(config);
        FormView successorCard = run("open sucp_talentcard employee=502 type=1");
        assertEquals(Boolean.FALSE, successorCard.isVisible("e06"));
        FormView incumbentCard = run("open sucp_talentcard employee=502 type=0");
        assertTrue(incumbentCard.effects().contains("[text] score_1 = 87.46"));

        // With no show config at all, the card hides scrollflex and writes no performance-year
        // text.
        Store.get().delete("sucp_showconfig", (Long) config.getPkValue());
        FormView bare = run("open sucp_talentcard employee=502 type=1");
        assertEquals(Boolean.FALSE, bare.isVisible("scrollflex"));
        assertFalse(bare.effects().stream().anyMatch(line -> line.startsWith("[text] year_1")));
    }

    /**
     * Reads the first entry row's target, readiness and incumbent as strings joined by spaces.
     */
    private static String row(FormView card) {
        DynamicObject row = card.getModel().getEntryRowEntity("entryentity", 0);
        return row.getString("targetpos") + " " + row.getString("ready") + " " + row.getString("incumbent");
    }
}
