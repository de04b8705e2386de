// Stand-in for the platform's ValidateResultCollection, written from this project's calls; not the real thing.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;

/** Validation errors of an operation, each with the index of the record it concerns. */
public class ValidateResultCollection {
    private final List<IOperateInfo> errors = new ArrayList<>();

    public void addError(OperateInfo info) {
        errors.add(info);
    }

    public List<IOperateInfo> getErrors() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public Set<Integer> getErrorDataIndexs() {
        Set<Integer> indexes = new LinkedHashSet<>();
        errors.forEach(e -> indexes.add(((OperateInfo) e).getDataEntityIndex()));
        return indexes;
    }
}
