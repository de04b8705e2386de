/*
 * Drives the successor-map page through the shell runner against a store loaded from the JSON
 * fixture, and checks the JSON payloads the page pushes to its custom control. Each test starts
 * from a reset session with the same records and a freshly opened map. lastData reads the newest
 * "[data] customcontrolap" effect, so each assertion sees the reply to the event just run. depth
 * and names boil the returned org tree down to short strings, so one assertEquals checks several
 * facts. The tests cover the first load, level and root changes, the org filter dialog, the level
 * cap, key-position detail, card links and the permission check.
 */
package kd.tdc.sucp.formplugin.web.map;

import static kd.tdc.sucp.formplugin.web.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Session;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class SucpMapFormPluginTest {
    /**
     * Orgs nest four levels under 201 (201, 4001, 4003, 4005), and 202 stands beside it as a
     * second root. Target 4071 on org 4001 matches position 401, and target 4072 on org 201
     * matches job 301. Successor 4081 chose only 4071, while 4083 also chose 4071 but has status
     * "20". User 1 holds a sucp_map grant and user 2 holds none.
     */
    private static final String RECORDS = "{\"records\": {"
            + "\"hr_adminorg\": [{\"id\": 201, \"number\": \"RD\", \"name\": \"研发中心\"}, {\"id\": 202, \"number\": \"SALES\", \"name\": \"销售中心\"},"
            + " {\"id\": 4001, \"number\": \"RD-1\", \"name\": \"研发一部\", \"parentorg\": 201},"
            + " {\"id\": 4003, \"number\": \"RD-1-1\", \"name\": \"平台组\", \"parentorg\": 4001},"
            + " {\"id\": 4005, \"number\": \"RD-1-1-1\", \"name\": \"架构小组\", \"parentorg\": 4003}],"
            + "\"hr_position\": [{\"id\": 401, \"name\": \"研发一部经理\"}],"
            + "\"hr_job\": [{\"id\": 301, \"name\": \"研发经理\"}],"
            + "\"hrpi_employee\": [{\"id\": 501, \"name\": \"张三\"}, {\"id\": 502, \"name\": \"李四\"}, {\"id\": 503, \"name\": \"王五\"}],"
            + "\"hrpi_empposorgrel\": [{\"id\": 601, \"employee\": 501, \"position\": 401, \"job\": 301, \"adminorg\": 201},"
            + " {\"id\": 602, \"employee\": 503, \"job\": 301, \"adminorg\": 202}],"
            + "\"sucp_sucptarget\": [{\"id\": 4071, \"name\": \"研发一部负责人\", \"adminorg\": 4001, \"mulpos\": [401], \"enable\": \"1\","
            + " \"iscurrentversion\": true},"
            + " {\"id\": 4072, \"name\": \"研发中心技术总监\", \"adminorg\": 201, \"muljob\": [301], \"enable\": \"1\", \"iscurrentversion\": true}],"
            + "\"sucp_successor\": [{\"id\": 4081, \"employee\": 502, \"successorstatus\": \"10\", \"entryentity\": ["
            + " {\"targetpos\": 4071, \"ready\": 1, \"itemchoosed\": \"1\"}, {\"targetpos\": 4072, \"ready\": 1, \"itemchoosed\": \"0\"}]},"
            + " {\"id\": 4083, \"employee\": 503, \"successorstatus\": \"20\", \"entryentity\": [{\"targetpos\": 4071, \"ready\": 1, \"itemchoosed\": \"1\"}]}],"
            + "\"bos_user\": [{\"id\": 1, \"name\": \"管理员\"}, {\"id\": 2, \"name\": \"人事专员\"}],"
            + "\"perm_grant\": [{\"id\": 4095, \"user\": 1, \"app\": \"sucp\", \"entity\": \"sucp_map\", \"permitem\": \"47150e89000000ac\"}]}}";

    /**
     * Effects pile up on this view across events, which is why lastData takes the last matching
     * line rather than the only one.
     */
    private FormView map;

    @BeforeEach
    void open() {
        // The reset must come before the load, or records and views from an earlier test would
        // still be in the session.
        Session.reset();
        Store.get().loadJson(RECORDS);
        map = run("open sucp_map");
    }

    @Test
    void theMapIsSentAndRebuiltForADeeperLevelAndAnotherRoot() {
        JSONObject init = lastData();
        assertEquals("init", init.getString("eventName"));
        JSONObject root = init.getJSONObject("data");
        // The default load sends three levels (201, 4001, 4003), so 4005 on the fourth level is
        // left out until a deeper level is asked for.
        assertEquals("201 3", root.getLongValue("orgId") + " " + depth(root));
        JSONObject director = root.getJSONArray("keyPositions").getJSONObject(0);
        // Target 4072 matches job 301 in org 201. Relation 601 has job 301 in org 201 and becomes
        // the incumbent. Relation 602 also has job 301 but sits in org 202, so it is not listed.
        assertEquals("研发中心技术总监 [张三]", director.getString("name") + " " + names(director, "incumbents"));
        JSONObject head = root.getJSONArray("children").getJSONObject(0).getJSONArray("keyPositions").getJSONObject(0);
        // Both successors chose 4071, but only 4081 is listed and counted, giving sucCount 1; 4083
        // has status "20".
        assertEquals("[李四] 1", names(head, "successors") + " " + head.getIntValue("sucCount"));

        // With four levels the tree now reaches 4005, and the reply is a searchData event with
        // status update rather than init.
        run("event customcontrolap setLevelNum {\"levelNum\":4,\"rootId\":201}");
        assertEquals("searchData update 4", lastData().getString("eventName") + " " + lastData().getString("eventStatus")
                + " " + depth(lastData().getJSONObject("data")));
        // drillingIn re-roots the tree at 4001 with two levels, 4001 then 4003.
        run("event customcontrolap drillingIn {\"levelNum\":2,\"rootId\":4001}");
        assertEquals("drillingIn 4001 2", lastData().getString("eventName") + " "
                + lastData().getJSONObject("data").getLongValue("orgId") + " " + depth(lastData().getJSONObject("data")));
        // setRootOrg takes the parent id from currentOrgParentId and rebuilds the tree rooted
        // there.
        run("event customcontrolap setRootOrg {\"currentOrgParentId\":201}");
        assertEquals("setRootOrg 201", lastData().getString("eventName") + " " + lastData().getJSONObject("data").getLongValue("orgId"));
    }

    @Test
    void theOrgFilterReRootsTheMapAndCloses() {
        run("event customcontrolap openOrgFilter");
        FormView filter = Session.get().focus();
        // A query with no adminorg set leaves the dialog open. Only after an org is chosen does
        // query close it and push searchData rooted at 202.
        run("op query");
        assertFalse(filter.isClosed());
        run("set adminorg 202");
        run("op query");
        assertTrue(filter.isClosed());
        assertEquals("searchData 202", lastData().getString("eventName") + " " + lastData().getJSONObject("data").getLongValue("orgId"));
    }

    @Test
    void theLevelIsCappedByTheMaximumOfTheAppParameters() {
        DynamicObject param = Store.get().query("sucp_appparam").get(0);
        param.set("maplevelmax", "3");
        Store.get().save(param);
        // Five levels are asked for and the tree could give four, so a depth of 3 can only come
        // from maplevelmax.
        run("event customcontrolap setLevelNum {\"levelNum\":5,\"rootId\":201}");
        assertEquals(3, depth(lastData().getJSONObject("data")));
    }

    @Test
    void aKeyPositionDetailOrA404ForOneThatIsGone() {
        run("event customcontrolap loadPostDetail {\"keyPositionId\":4071}");
        // A found target answers code 200, with the names of its mulpos positions in
        // data.positions.
        assertEquals("200 研发一部经理", lastData().getString("code") + " " + lastData().getJSONObject("data").getJSONArray("positions").getString(0));
        // Once the target is deleted, the same request answers 404 with an error text in place of
        // data.
        Store.get().delete("sucp_sucptarget", 4071L);
        run("event customcontrolap loadPostDetail {\"keyPositionId\":4071}");
        assertEquals("404 关键岗位不存在", lastData().getString("code") + " " + lastData().getString("error"));
    }

    @Test
    void aCardOpensOnlyForARoleTheShowConfigAllows() {
        run("event customcontrolap showcard_iframe {\"type\":\"1\",\"employeeId\":502,\"talentFileId\":0}");
        // The card URL carries formId, employee, type and talentFileId as query parameters, taken
        // from the event payload.
        assertTrue(lastData().getJSONObject("data").getString("url").endsWith("?formId=sucp_talentcard&employee=502&type=1&talentFileId=0"));
        DynamicObject config = Store.get().query("sucp_showconfig").get(0);
        config.set("configrole", "0");
        Store.get().save(config);
        // The effect count is taken before the second request, so the check can show that this
        // request adds exactly one effect line.
        int before = map.effects().size();
        run("event customcontrolap showcard_iframe {\"type\":\"1\",\"employeeId\":502,\"talentFileId\":0}");
        assertEquals(before + 1, map.effects().size());
    }

    @Test
    void aUserWithoutTheMapPermissionGetsNoTree() {
        // User 2 has no sucp_map grant. The page still opens, but it logs an error both on open
        // and on each event, and pushes no data.
        run("user 2");
        FormView denied = run("open sucp_map");
        run("event customcontrolap drillingIn {\"levelNum\":2,\"rootId\":4001}");
        assertEquals(List.of("[open] sucp_map " + denied.getPageId(), "[error] 无查询继任地图的权限，请联系管理员。",
                "[event] customcontrolap drillingIn", "[error] 无查询继任地图的权限，请联系管理员。"), denied.effects());
    }

    /**
     * Keeps only custom-control data lines and parses the JSON after the prefix of the last one.
     * It throws if the page has sent none.
     */
    private JSONObject lastData() {
        String prefix = "[data] customcontrolap ";
        List<String> data = map.effects().stream().filter(line -> line.startsWith(prefix)).toList();
        return JSON.parseObject(data.get(data.size() - 1).substring(prefix.length()));
    }

    /**
     * A leaf has an empty children array, so max() is empty and orElse(0) makes it 1. A root with
     * one child that has one child gives 3.
     */
    private static int depth(JSONObject node) {
        return 1 + node.getJSONArray("children").stream().mapToInt(child -> depth((JSONObject) child)).max().orElse(0);
    }

    /**
     * Gives the "name" of each entry in the chosen array in List.toString form, e.g. "[a, b]".
     */
    private static String names(JSONObject keyPosition, String people) {
        return keyPosition.getJSONArray(people).stream().map(p -> ((JSONObject) p).getString("name")).toList().toString();
    }
}
