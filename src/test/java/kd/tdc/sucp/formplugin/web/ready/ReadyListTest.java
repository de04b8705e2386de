/*
 * Checks the disable operation on the ready-level list. It asks for confirmation before changing
 * anything and acts only on a Yes answer. It also refuses a selection that would leave no level
 * enabled. No fixture is loaded, and the tests rely on records 1 to 3 being in the reset store and
 * enabled.
 */
package kd.tdc.sucp.formplugin.web.ready;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.ListView;
import host.Session;
import host.Store;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;

class ReadyListTest {
    private ListView list;

    @BeforeEach
    void open() {
        Session.reset();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("sucp_ready");
        list = (ListView) FormView.open(parameter, null);
    }

    /**
     * Reads the stored flag straight from the store, "1" for enabled and "0" for disabled, so it
     * reflects saved state rather than the list rows.
     */
    private static String enable(long id) {
        return Store.get().find("sucp_ready", id).getString("enable");
    }

    @Test
    void disablingAsksFirstAndKeepsOneLevel() {
        list.select(2L);
        list.invokeOperation("disable");
        // The operation only raised a prompt, so the record is unchanged until the answer arrives.
        assertEquals("1", enable(2L));
        list.answer(MessageBoxResult.Yes);
        assertEquals("0", enable(2L));

        // With 2 already disabled, disabling 1 and 3 would leave none enabled. The request is
        // rejected before any prompt, and both records stay enabled.
        list.select(1L, 3L);
        list.invokeOperation("disable");
        assertTrue(list.effects().contains("[error] 请至少保留一个继任者就绪程度"));
        assertNull(list.confirmMessage());
        assertEquals("1", enable(1L));
        assertEquals("1", enable(3L));
    }

    @Test
    void answeringNoLeavesTheLevelEnabled() {
        list.select(2L);
        list.invokeOperation("disable");
        list.answer(MessageBoxResult.No);
        assertEquals("1", enable(2L));
    }
}
