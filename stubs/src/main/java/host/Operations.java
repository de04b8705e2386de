// Part of the stand-in host (not the platform): operations run on records without a form.
package host;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/** The standard operations of an entity's metadata, run on records (OperationServiceHelper). */
public final class Operations {
    private Operations() {
    }

    /** A required field left without a value. */
    static boolean blank(Object value) {
        return value == null || value.toString().isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof LocaleString && value.toString().isEmpty();
    }

    /**
     * A save or submit checks each record's required fields (errors carry the record's index) and
     * stores the records when all pass, unless the option says "isopcancel" = "1"; other types do nothing.
     */
    public static OperationResult execute(String key, String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        Meta meta = Meta.form(entity);
        String type = meta == null ? "donothing" : meta.operations.getOrDefault(key, "donothing");
        if (!"save".equals(type) && !"submit".equals(type)) {
            return result;
        }
        for (int i = 0; i < records.length; i++) {
            for (String field : meta.required) {
                if (blank(records[i].get(field))) {
                    result.getValidateResult().addError(new OperateErrorInfo(field + " 不能为空", i));
                }
            }
        }
        if (result.isSuccess() && (option == null || !"1".equals(option.getVariableValue("isopcancel")))) {
            for (DynamicObject record : records) {
                result.getSuccessPkIds().add(Store.get().save(record));
            }
        }
        return result;
    }
}
