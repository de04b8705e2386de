// Part of the stand-in host (not the platform): operations run on records without a form.
package host;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/** The standard operations of an entity's metadata, run on records (OperationServiceHelper). */
public final class Operations {
    private Operations() {
    }

    /** A required field left without a value. */
    static boolean blank(Object value) {
        return value == null || value.toString().isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof LocaleString && value.toString().isEmpty();
    }

    /** Adds an error to the result for each required field left blank on the record at this index. */
    static void checkRequired(List<String> keys, Function<String, Object> valueOf, int index, OperationResult result) {
        for (String key : keys) {
            if (blank(valueOf.apply(key))) {
                result.getValidateResult().addError(new OperateErrorInfo(key + " 不能为空", index));
            }
        }
    }

    /**
     * A confirmed change of versioned data: the stored state is kept as a history version (a new
     * record with the same boid, not current, its hisversion) and the record goes on with the next hisversion.
     */
    static void keepVersion(DynamicObject record) {
        DynamicObject old = Store.get().find(record.getDataEntityType().getName(), record.getLong("id"));
        if (old == null) {
            return;
        }
        old.set("id", Store.get().nextId());
        old.set("iscurrentversion", Boolean.FALSE);
        Store.get().save(old);
        String version = old.getString("hisversion");
        record.set("hisversion", String.valueOf(version == null || version.isEmpty() ? 1 : Integer.parseInt(version) + 1));
    }

    /**
     * Before a save stores records: the audit fields (creator, createtime, modifier, modifytime)
     * where the entity has them, a versioned record's first version (boid = id, current, hisversion "1"), then
     * the operation plugins of the form.
     */
    static void beforeStore(Meta meta, DynamicObject[] records) {
        Date now = new Date();
        for (DynamicObject record : records) {
            EntityType type = record.getDataEntityType();
            if (type.getField("creator") != null && record.get("creator") == null) {
                record.set("creator", Store.get().getUser());
                record.set("createtime", now);
            }
            if (type.getField("modifier") != null) {
                record.set("modifier", Store.get().getUser());
                record.set("modifytime", now);
            }
            if (type.getField("boid") != null && record.getLong("boid") == 0L) {
                if (record.getLong("id") == 0L) {
                    record.set("id", Store.get().nextId());
                }
                record.set("boid", record.getLong("id"));
                record.set("iscurrentversion", Boolean.TRUE);
                if (type.getField("hisversion") != null) {
                    record.set("hisversion", "1");
                }
            }
            if (type.getField("boid") != null && type.getField("status") != null && Operations.blank(record.get("status"))) {
                // HR base data is saved without an audit flow: it stands audited.
                record.set("status", "C");
            }
        }
        BeforeOperationArgs args = new BeforeOperationArgs(records);
        for (String name : meta.opPlugins) {
            try {
                ((AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance())
                        .beforeExecuteOperationTransaction(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plugin " + name, e);
            }
        }
    }

    /**
     * A save or submit checks each record's required fields (errors carry the record's index) and
     * stores the records when all pass, unless the option says "isopcancel" = "1"; other types do nothing.
     */
    public static OperationResult execute(String key, String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        Meta meta = Meta.form(entity);
        String type = meta == null ? "donothing" : meta.operations.getOrDefault(key, "donothing");
        if (!"save".equals(type) && !"submit".equals(type) && !"confirmchange".equals(type)) {
            return result;
        }
        for (int i = 0; i < records.length; i++) {
            checkRequired(meta.required, records[i]::get, i, result);
        }
        if (result.isSuccess() && (option == null || !"1".equals(option.getVariableValue("isopcancel")))) {
            for (int i = 0; "confirmchange".equals(type) && i < records.length; i++) {
                keepVersion(records[i]);
            }
            beforeStore(meta, records);
            for (DynamicObject record : records) {
                result.getSuccessPkIds().add(Store.get().save(record));
            }
        }
        return result;
    }
}
