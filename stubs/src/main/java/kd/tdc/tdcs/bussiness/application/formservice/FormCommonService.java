// Stand-in for the talent module's FormCommonService, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.application.formservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;

/** Form helpers shared by the talent apps. */
public class FormCommonService {
    /**
     * Forgets the changes made to these header fields and entries, so they no longer count as
     * unsaved data; keys that name no property are ignored.
     */
    public void setPropertyNotDataChanged(IDataModel model, String... keys) {
        DynamicObject data = model.getDataEntity();
        for (String key : keys) {
            FieldProp field = model.getDataEntityType().getField(key);
            if (field == null) {
                continue;
            }
            data.getDataEntityState().getBizChangedProperties().remove(field);
            if (field.getEntryType() != null && !field.getType().startsWith("mulbasedata")) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
                rows.forEach(row -> row.getDataEntityState().getBizChangedProperties().clear());
            }
        }
    }

    /** Shows on the view an operation result with this title and one line per message. */
    public void showBosDefaultOperationResult(String title, List<String> messages, IFormView view) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(title);
        for (int i = 0; i < messages.size(); i++) {
            result.getValidateResult().addError(new OperateErrorInfo(messages.get(i), i));
        }
        view.showOperationResult(result);
    }
}
