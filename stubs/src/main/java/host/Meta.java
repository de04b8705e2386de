// Part of the stand-in host (not the platform): reads the forms' metadata from metadata/<id>.json.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/** One form or entity: its data entity, plugins, control types and operation types. */
public final class Meta {
    private static final Map<String, Meta> FORMS = new HashMap<>();
    private static final Map<String, EntityType> ENTITIES = new HashMap<>();

    public final String id;
    public final String entity;
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    public final Map<String, String> controls = new LinkedHashMap<>();
    public final Map<String, String> operations = new LinkedHashMap<>();
    public final List<String> required = new ArrayList<>();
    /** The columns a list shows (default: the header fields). */
    public final List<String> listColumns = new ArrayList<>();
    /** The operations of the list's operation column, shown on each row. */
    public final List<String> listOperations = new ArrayList<>();
    /** The common columns of a list's filter panel. */
    public final List<String> filterColumns = new ArrayList<>();
    /** A parameter form: opened without a pk it shows the entity's one stored record. */
    public final boolean single;
    /** Values a new record of the form starts with. */
    public final Map<String, Object> defaults = new LinkedHashMap<>();
    /** Operation plugins (class names) that run before a save or submit stores the records. */
    public final List<String> opPlugins = new ArrayList<>();
    private final JSONObject fields;

    private Meta(String id, JSONObject json) {
        this.id = id;
        this.entity = json.getString("entity") == null ? id : json.getString("entity");
        this.fields = json.getJSONObject("fields") == null ? new JSONObject() : json.getJSONObject("fields");
        this.single = json.getBooleanValue("single");
        addAll(plugins, json, "plugins");
        addAll(listPlugins, json, "listPlugins");
        addAll(required, json, "required");
        addAll(listColumns, json, "listColumns");
        addAll(listOperations, json, "listOperations");
        addAll(filterColumns, json, "filterColumns");
        addAll(opPlugins, json, "opPlugins");
        if (json.getJSONObject("defaults") != null) {
            defaults.putAll(json.getJSONObject("defaults"));
        }
        if (json.getJSONObject("controls") != null) {
            json.getJSONObject("controls").forEach((k, v) -> controls.put(k, v.toString()));
        }
        if (json.getJSONObject("operations") != null) {
            json.getJSONObject("operations").forEach((k, v) -> operations.put(k, v.toString()));
        }
    }

    private static void addAll(List<String> to, JSONObject json, String key) {
        if (json.getJSONArray(key) != null) {
            json.getJSONArray(key).forEach(v -> to.add(v.toString()));
        }
    }

    /** The form of this id, or null when no metadata file names it. */
    public static synchronized Meta form(String id) {
        if (!FORMS.containsKey(id)) {
            String text = read("metadata/" + id + ".json");
            FORMS.put(id, text == null ? null : new Meta(id, JSON.parseObject(text, Feature.OrderedField)));
        }
        return FORMS.get(id);
    }

    /** The data entity of a form or entity id; an id with no metadata gets a loose type. */
    public static synchronized EntityType entity(String id) {
        EntityType type = ENTITIES.get(id);
        if (type == null) {
            Meta meta = form(id);
            if (meta != null && !meta.entity.equals(id)) {
                type = entity(meta.entity);
                ENTITIES.put(id, type);
                return type;
            }
            type = new EntityType(id);
            ENTITIES.put(id, type);
            if (meta != null) {
                fill(type, meta.fields);
            }
        }
        return type;
    }

    private static void fill(EntityType type, JSONObject fields) {
        fields.forEach((key, spec) -> {
            if (spec instanceof JSONObject) {
                EntityType rows = new EntityType(key);
                fill(rows, (JSONObject) spec);
                rows.getFields().put("seq", new FieldProp("seq", "integer", null, null));
                type.getFields().put(key, new FieldProp(key, "entry", null, rows));
                return;
            }
            String kind = spec.toString();
            String ref = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
            if (kind.startsWith("mulbasedata")) {
                EntityType rows = new EntityType(key);
                rows.getFields().put("fbasedataid", new FieldProp("fbasedataid", "basedata:" + ref, ref, null));
                type.getFields().put(key, new MulBasedataProp(key, kind, ref, rows));
            } else if (kind.equals("combo") || kind.equals("mulcombo")) {
                type.getFields().put(key, new ComboProp(key, kind, null, null));
            } else {
                type.getFields().put(key, new FieldProp(key, kind, ref, null));
            }
        });
    }

    /** A classpath resource as text, or null. */
    public static String read(String path) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }
}
