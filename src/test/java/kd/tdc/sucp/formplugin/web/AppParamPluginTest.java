/*
 * Drives the app parameter form through an in-memory host session and store, to check how the
 * default map level combo follows the maximum level. Each test resets the session and opens a
 * fresh form, so values set in one test do not carry into the next.
 */
package kd.tdc.sucp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Session;
import host.Store;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

class AppParamPluginTest {
    private FormView view;

    @BeforeEach
    void open() {
        Session.reset();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("sucp_appparam");
        view = Session.get().open(parameter);
    }

    @Test
    void loweringTheMaximumPullsTheDefaultDownAndSaves() {
        ComboEdit combo = view.getControl("mapleveldefault");
        assertTrue(combo.isMustInput());
        // At the initial maximum, the default combo offers levels 2 to 5 and is required.
        assertEquals("2,3,4,5", items(combo));

        view.getModel().setValue("mapleveldefault", "4");
        // Lowering the maximum below the chosen default pulls the default down to the new maximum,
        // here from 4 to 3, and trims the options to 2 and 3.
        view.getModel().setValue("maplevelmax", "3");
        assertEquals("3", view.getModel().getValue("mapleveldefault"));
        assertEquals("2,3", items(combo));

        view.invokeOperation("save");
        // The saved parameter record has id 1 in the test store and holds both adjusted values.
        assertEquals("3", Store.get().find("sucp_appparam", 1L).getString("mapleveldefault"));
        assertEquals("3", Store.get().find("sucp_appparam", 1L).getString("maplevelmax"));
    }

    @Test
    void aDefaultAtOrBelowTheMaximumStays() {
        view.getModel().setValue("maplevelmax", "4");
        // A default of 3 fits within a maximum of 4, so it is kept, and the options become 2 to 4.
        assertEquals("3", view.getModel().getValue("mapleveldefault"));
        assertEquals("2,3,4", items(view.getControl("mapleveldefault")));
        // With the default cleared, lowering the maximum still trims the options to 2 and 3.
        view.getModel().setValue("mapleveldefault", null);
        view.getModel().setValue("maplevelmax", "3");
        assertEquals("2,3", items(view.getControl("mapleveldefault")));
    }

    private static String items(ComboEdit combo) {
        // Joins the option values with commas in display order, so a whole list can be compared as
        // one string.
        return String.join(",", combo.getComboItems().stream().map(ComboItem::getValue).toList());
    }
}
