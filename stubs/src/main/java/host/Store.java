// Part of the stand-in host (not the platform): the in-memory record store.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Records per entity, loaded from data/sucp-preset.json and then from a data file
 * ({"user": 1, "records": {"entity": [ {...} ]}}). Loads hand out copies; only save writes back.
 */
public final class Store {
    private static Store current = new Store();

    private final Map<String, Map<Long, DynamicObject>> records = new LinkedHashMap<>();
    private long nextId = 1_000_000L;
    private long user = 1L;
    private long org = 0L;

    /** The store every service helper reads. */
    public static Store get() {
        return current;
    }

    /** Starts over with the preset records only. */
    public static Store reset() {
        current = new Store();
        current.loadJson(Meta.read("data/sucp-preset.json"));
        return current;
    }

    public void loadFile(String path) throws IOException {
        loadJson(Files.readString(Path.of(path), StandardCharsets.UTF_8));
    }

    public void loadJson(String text) {
        if (text == null) {
            return;
        }
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        if (json.containsKey("user")) {
            user = json.getLongValue("user");
        }
        if (json.containsKey("org")) {
            org = json.getLongValue("org");
        }
        JSONObject all = json.getJSONObject("records");
        if (all != null) {
            all.forEach((entity, rows) -> ((List<?>) rows).forEach(row -> put(Records.fromJson(Meta.entity(entity), (JSONObject) row))));
        }
    }

    private static String key(String entity) {
        return Meta.entity(entity).getName();
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public long getOrg() {
        return org;
    }

    public synchronized long nextId() {
        return nextId++;
    }

    /** A copy of the stored record, or null. */
    public DynamicObject find(String entity, long id) {
        DynamicObject record = table(entity).get(id);
        return record == null ? null : Records.copy(record);
    }

    /** Copies of the stored records that pass every filter, in store order. */
    public List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (Filters.match(record, filters)) {
                found.add(Records.copy(record));
            }
        }
        return found;
    }

    /** Writes a record (new ids for it and its entry rows where they have none); returns its id. */
    public long save(DynamicObject record) {
        assignIds(record);
        put(Records.copy(record));
        return Records.idOf(record.getPkValue());
    }

    public void delete(String entity, long id) {
        table(entity).remove(id);
    }

    private void put(DynamicObject record) {
        long id = Records.idOf(record.getPkValue());
        if (id == 0L) {
            id = nextId();
            record.set("id", id);
        }
        nextId = Math.max(nextId, id + 1);
        table(record.getDataEntityType().getName()).put(id, record);
    }

    private void assignIds(DynamicObject record) {
        if (Records.idOf(record.getPkValue()) == 0L) {
            record.set("id", nextId());
        }
        record.getDataEntityType().getFields().values().stream()
                .filter(f -> f.getEntryType() != null && !f.getType().startsWith("mulbasedata"))
                .forEach(f -> {
                    DynamicObjectCollection rows = record.getDynamicObjectCollection(f.getName());
                    rows.forEach(this::assignIds);
                });
    }

    private Map<Long, DynamicObject> table(String entity) {
        return records.computeIfAbsent(key(Objects.requireNonNull(entity)), k -> new LinkedHashMap<>());
    }

    /** The stored records of an entity, as JSON, for the shell's dump. */
    public List<JSONObject> dump(String entity) {
        List<JSONObject> rows = new ArrayList<>();
        table(entity).values().forEach(r -> rows.add(Records.toJson(r)));
        return rows;
    }
}
