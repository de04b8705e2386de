/*
 * Lists successors through the shell runner. It checks which rows a user's org grants let through,
 * how company service years are shown, and that the filter panel's key-position lookup follows the
 * same grants. serviceYears opens the list and boils each "[row]" effect down to its id and
 * displayed comserviceyear value.
 */
package kd.tdc.sucp.formplugin.web.successor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ListView;
import host.Session;
import host.Shell;
import host.Store;

class SuccessorListTest {
    /**
     * User 1's grant uses org 0, and user 2's covers only org 3011, which holds just target 3102.
     * Successors 3201 and 3202 have a target in 3011; 3203 has only 3101, in org 100.
     */
    private static final String GRANT = "\"app\": \"sucp\", \"entity\": \"sucp_sucptarget\", \"permitem\": \"47150e89000000ac\"";
    private static final String RECORDS = "{\"records\": {"
            + "\"bos_user\": [{\"id\": 1}, {\"id\": 2}], \"bos_org\": [{\"id\": 100}, {\"id\": 3011}],"
            + "\"sucp_sucptarget\": [{\"id\": 3101, \"name\": \"研发总监\", \"org\": 100, \"iscurrentversion\": true},"
            + " {\"id\": 3102, \"name\": \"华东销售总监\", \"org\": 3011, \"iscurrentversion\": true}],"
            + "\"hrpi_perserlen\": [{\"id\": 3301, \"comserviceyear\": 3.41}, {\"id\": 3302, \"comserviceyear\": 2.00},"
            + " {\"id\": 3303, \"comserviceyear\": 10.00}],"
            + "\"perm_grant\": [{\"id\": 3401, \"user\": 1, " + GRANT + ", \"org\": 0},"
            + " {\"id\": 3402, \"user\": 2, " + GRANT + ", \"org\": 3011}],"
            + "\"sucp_successor\": [{\"id\": 3201, \"perserlen\": 3301, \"entryentity\": [{\"targetpos\": 3101}, {\"targetpos\": 3102}]},"
            + " {\"id\": 3202, \"perserlen\": 3302, \"entryentity\": [{\"targetpos\": 3102}]},"
            + " {\"id\": 3203, \"perserlen\": 3303, \"entryentity\": [{\"targetpos\": 3101}]}]}}";

    @BeforeEach
    void records() {
        Session.reset();
        Store.get().loadJson(RECORDS);
    }

    @Test
    void listsSuccessorsOfPermittedBusinessUnitsWithServiceYearsRoundedUp() {
        Shell.run("user 2");
        // 3.41 is rounded up to one decimal, 3.5, and 2.00 shows as 2 with no trailing zeros. 3203
        // is missing because none of its targets lies in org 3011.
        assertEquals("3201: 3.5, 3202: 2", serviceYears());
        // the filter panel's key-position lookup offers those of the same units
        Shell.run("f7 targetpos.name");
        assertTrue(Session.get().focus().effects().contains("[f7] targetpos.name: 3102 (华东销售总监)"));
    }

    @Test
    void anAllOrgGrantListsEveryone() {
        // With no user command the session acts as user 1, whose org 0 grant lets all three rows
        // through; 10.00 shows as 10.
        assertEquals("3201: 3.5, 3202: 2, 3203: 10", serviceYears());
    }

    /** The rows the list shows, with their company service years as shown. */
    private static String serviceYears() {
        // The regex keeps the row id and the comserviceyear value. A row line without that field
        // does not match, so it passes through whole and would show up in the joined result.
        Shell.run("list sucp_successor");
        ListView list = (ListView) Session.get().focus();
        return list.effects().stream().filter(line -> line.startsWith("[row]"))
                .map(line -> line.replaceAll("^\\[row\\] (\\d+):.*perserlen.comserviceyear=([^,]*),.*$", "$1: $2"))
                .collect(Collectors.joining(", "));
    }
}
