/*
 * Edits the talent card show config through its settings form and the item sub-view. It checks the
 * preview the item view pushes, what save stores, the rule that at least one item stays chosen,
 * and the reset button. settings holds the main form. The "view" command picks which open view
 * later set, click and op commands act on, so "view sucp_showconfig" comes back before saving.
 * lastPreview reads the newest data line from any open preview view.
 */
package kd.tdc.sucp.formplugin.web.showconfig;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Session;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.sucp.business.application.service.ShowConfigApplicationService;

class TalentCardConfigEditTest {
    private FormView settings;

    @BeforeEach
    void open() {
        Session.reset();
        settings = run("open sucp_showconfig");
    }

    @Test
    void theIncumbentItemsChosenAndRenamedAreWhatTheCardReads() {
        // Unchecking successor hides the successor tab, and the item view then works on the
        // incumbent items (custom param type "0").
        run("set checksuccessor false");
        assertEquals(Boolean.FALSE, settings.isVisible("tabpageap1"));
        FormView items = run("view sucp_showconfig_item");
        assertEquals("0", items.getFormShowParameter().getCustomParam("type"));
        // Rows 1 and 3 are unchosen and row 5 is renamed. The preview lists the items still chosen
        // in row order, with the new name in place.
        run("set itemchoosed#1 false");
        run("set itemchoosed#3 false");
        run("set itemshowname#5 年度绩效");
        assertEquals("[data] customcontrolap {\"data\":[{\"itemname\":\"离职影响\"},{\"itemname\":\"关键岗位拟任情况\"},"
                + "{\"itemname\":\"基本信息\"},{\"itemname\":\"年度绩效\"},{\"itemname\":\"最高学历\"}]}", lastPreview());
        run("view sucp_showconfig");
        run("op save");

        // Seven incumbent items E01 to E07 sit on rows 0 to 6. Dropping rows 1 and 3 removes E02
        // and E04, and renaming row 5 gives "E06" followed by the new name.
        DynamicObject config = ShowConfigApplicationService.getInstance().selectConfig();
        assertEquals("0", config.getString("configrole"));
        List<String> incumbentItems = config.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> "0".equals(row.getString("type")) && row.getBoolean("itemchoosed"))
                .map(row -> row.getString("itemnumber") + row.getString("itemshowname")).collect(Collectors.toList());
        assertEquals(List.of("E01", "E03", "E05", "E06年度绩效", "E07"), incumbentItems);
    }

    @Test
    void theLastChosenItemStaysChosenAndResetRestoresTheDefaults() {
        FormView items = run("view sucp_showconfig_item");
        // Row 0 of the item view writes through to row 12 of the settings entry, so the parent
        // model sees the new name at once.
        run("set itemshowname#0 影响");
        assertEquals("影响", settings.getModel().getEntryRowEntity("entryentity", 12).getString("itemshowname"));
        // Unchecking rows 0 to 6 one by one works until row 6, the last chosen one. That change is
        // refused, the row stays true and a tip is shown.
        for (int row = 0; row < 7; row++) {
            run("set itemchoosed#" + row + " false");
        }
        assertEquals(Boolean.TRUE, items.getModel().getValue("itemchoosed", 6));
        assertTrue(items.effects().contains("[tip] 请至少展示一个。"));

        // Reset chooses exactly the rows marked defaultchoosed (the first seven of twelve) and
        // clears custom show names in the settings entry.
        run("click advcontoolbarap resumeitemap");
        assertEquals("[true, true, true, true, true, true, true, false, false, false, false, false]",
                items.getModel().getEntryEntity("entryentity").stream().map(row -> row.getBoolean("itemchoosed")).toList().toString());
        assertEquals("", settings.getModel().getEntryRowEntity("entryentity", 12).getString("itemshowname"));
    }

    @Test
    void resetChoosesTheDefaultsWhenOnlyANonDefaultItemWasChosen() {
        FormView items = run("view sucp_showconfig_item");
        // Row 0 is made non-default and left as the only chosen row, so reset unchooses it and
        // chooses rows 1 to 6. The result is not empty, so no tip appears.
        items.getModel().getEntryEntity("entryentity").get(0).set("defaultchoosed", false);
        for (int row = 1; row < 7; row++) {
            run("set itemchoosed#" + row + " false");
        }
        run("click advcontoolbarap resumeitemap");
        assertEquals("[false, true, true, true, true, true, true, false, false, false, false, false]",
                items.getModel().getEntryEntity("entryentity").stream().map(row -> row.getBoolean("itemchoosed")).toList().toString());
        assertFalse(items.effects().contains("[tip] 请至少展示一个。"));
    }

    private static String lastPreview() {
        List<String> data = Session.get().views().stream().filter(v -> "sucp_configpreview".equals(v.meta().id))
                .flatMap(v -> v.effects().stream()).filter(line -> line.startsWith("[data]")).toList();
        return data.get(data.size() - 1);
    }
}
